// Stand-in for ExoPlayer's TrackSelectionOverride (a media renderer that is not rebuilt here): one
// chosen track of a track group.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroup;

public final class TrackSelectionOverride {
    public final TrackGroup mediaTrackGroup;
    public final int trackIndex;

    public TrackSelectionOverride(TrackGroup mediaTrackGroup, int trackIndex) { this.mediaTrackGroup = mediaTrackGroup; this.trackIndex = trackIndex; }
}
