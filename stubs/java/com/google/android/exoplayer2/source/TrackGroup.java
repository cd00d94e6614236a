// Stand-in for ExoPlayer's TrackGroup (a media renderer that is not rebuilt here): tracks of one type
// (1 audio, 3 text) that the player chooses between.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Format;

public final class TrackGroup {
    public final int type, length;
    private final Format[] formats;

    public TrackGroup(int type, Format... formats) { this.type = type; this.formats = formats; length = formats.length; }

    public Format getFormat(int index) { return formats[index]; }
}
