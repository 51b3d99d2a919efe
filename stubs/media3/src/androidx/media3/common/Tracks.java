// Stand-in for media3's Tracks: the tracks of the current item and which are selected.
package androidx.media3.common;

import java.util.List;

public final class Tracks {
    private final List<Group> groups;

    public Tracks(List<Group> groups) {
        this.groups = groups;
    }

    public List<Group> getGroups() {
        return groups;
    }

    public static final class Group {
        public final int length;
        private final TrackGroup mediaTrackGroup;
        private final boolean[] supported;
        private final boolean[] selected;

        /**
         * This stub takes one supported flag per track and checks nothing, while media3 takes
         * format support levels and rejects arrays that do not match the group's length.
         */
        public Group(TrackGroup mediaTrackGroup, boolean[] supported, boolean[] selected) {
            this.mediaTrackGroup = mediaTrackGroup;
            this.supported = supported;
            this.selected = selected;
            length = mediaTrackGroup.length;
        }

        public int getType() {
            return mediaTrackGroup.type;
        }

        public boolean isTrackSupported(int index) {
            return supported[index];
        }

        public boolean isTrackSelected(int index) {
            return selected[index];
        }

        public Format getTrackFormat(int index) {
            return mediaTrackGroup.getFormat(index);
        }

        public TrackGroup getMediaTrackGroup() {
            return mediaTrackGroup;
        }
    }
}
