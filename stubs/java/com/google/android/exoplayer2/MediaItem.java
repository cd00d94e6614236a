// Stand-in for ExoPlayer's MediaItem (a media renderer that is not rebuilt here): the item's URI.
package com.google.android.exoplayer2;

public final class MediaItem {
    public final String uri;

    private MediaItem(String uri) { this.uri = uri; }

    public static MediaItem fromUri(String uri) { return new MediaItem(uri); }
}
