// Stand-in for ExoPlayer's Player interface (com.google.android.exoplayer2), a media renderer that is
// not rebuilt here: only the members that the app reaches by reflection. ExoPlayer does the work.
package com.google.android.exoplayer2;

import android.view.TextureView;

import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;

public interface Player {
    /** Called on the main looper. */
    interface Listener {
        void onPlayerError(Exception error);
        void onRenderedFirstFrame();
    }

    void addListener(Listener listener);
    void setMediaItem(MediaItem mediaItem);
    void setVideoTextureView(TextureView textureView);
    void prepare();
    void play();
    void pause();
    boolean isPlaying();
    void seekTo(long positionMs);
    long getCurrentPosition();
    long getDuration();
    Tracks getCurrentTracks();
    TrackSelectionParameters getTrackSelectionParameters();
    void setTrackSelectionParameters(TrackSelectionParameters parameters);
    void release();
}
