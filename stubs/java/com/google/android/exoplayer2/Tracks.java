// Stand-in for ExoPlayer's Tracks (a media renderer that is not rebuilt here): the track groups of the
// current media with the track that is selected in each (-1: none).
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroup;

import java.util.List;

public final class Tracks {
    private final List<Group> groups;

    public Tracks(List<Group> groups) { this.groups = groups; }

    public List<Group> getGroups() { return groups; }

    public static final class Group {
        public final int length;
        private final TrackGroup group;
        private final int selected;

        public Group(TrackGroup group, int selected) { this.group = group; this.selected = selected; length = group.length; }

        public int getType() { return group.type; }
        public boolean isTrackSupported(int index) { return index >= 0 && index < length; }
        public Format getTrackFormat(int index) { return group.getFormat(index); }
        public TrackGroup getMediaTrackGroup() { return group; }
        public boolean isTrackSelected(int index) { return index == selected; }
    }
}
