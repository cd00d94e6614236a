// Stand-in for ExoPlayer's TrackSelectionParameters (a media renderer that is not rebuilt here): the
// disabled track types and one override per track type.
package com.google.android.exoplayer2.trackselection;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class TrackSelectionParameters {
    public final Set<Integer> disabledTrackTypes;
    /**
     * This stub keys overrides by track type, so each type keeps one override; ExoPlayer keys them
     * by track group.
     */
    public final Map<Integer, TrackSelectionOverride> overrides;

    private TrackSelectionParameters(Builder builder) {
        disabledTrackTypes = new HashSet<>(builder.disabled);
        overrides = new HashMap<>(builder.overrides);
    }

    public Builder buildUpon() {
        Builder builder = new Builder();
        builder.disabled.addAll(disabledTrackTypes);
        builder.overrides.putAll(overrides);
        return builder;
    }

    public static final class Builder {
        private final Set<Integer> disabled = new HashSet<>();
        private final Map<Integer, TrackSelectionOverride> overrides = new HashMap<>();

        public Builder clearOverridesOfType(int type) { overrides.remove(type); return this; }

        public Builder setTrackTypeDisabled(int type, boolean disabled) {
            if (disabled) this.disabled.add(type); else this.disabled.remove(type);
            return this;
        }

        public Builder setOverrideForType(TrackSelectionOverride override) { overrides.put(override.mediaTrackGroup.type, override); return this; }

        public TrackSelectionParameters build() { return new TrackSelectionParameters(this); }
    }
}
