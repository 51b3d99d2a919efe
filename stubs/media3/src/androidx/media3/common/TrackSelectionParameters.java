// Stand-in for media3's TrackSelectionParameters: preferred languages, disabled types, overrides.
package androidx.media3.common;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class TrackSelectionParameters {
    public static final TrackSelectionParameters DEFAULT = new Builder().build();

    /**
     * There is one language per kind here, while media3 keeps ordered lists,
     * preferredAudioLanguages and preferredTextLanguages, which the single-language setters fill.
     */
    public final String preferredAudioLanguage;
    public final String preferredTextLanguage;
    public final Set<Integer> disabledTrackTypes;
    public final Map<TrackGroup, TrackSelectionOverride> overrides;

    private TrackSelectionParameters(Builder builder) {
        preferredAudioLanguage = builder.audioLanguage;
        preferredTextLanguage = builder.textLanguage;
        // Both sets are copied into mutable collections here, while media3 exposes
        // disabledTrackTypes and overrides as immutable collections.
        disabledTrackTypes = new HashSet<>(builder.disabled);
        overrides = new LinkedHashMap<>(builder.overrides);
    }

    public Builder buildUpon() {
        Builder builder = new Builder();
        builder.audioLanguage = preferredAudioLanguage;
        builder.textLanguage = preferredTextLanguage;
        builder.disabled.addAll(disabledTrackTypes);
        builder.overrides.putAll(overrides);
        return builder;
    }

    /** Changes this builder and returns it. */
    public static class Builder {
        private String audioLanguage;
        private String textLanguage;
        private final Set<Integer> disabled = new HashSet<>();
        private final Map<TrackGroup, TrackSelectionOverride> overrides = new LinkedHashMap<>();

        public Builder setPreferredAudioLanguage(String language) {
            audioLanguage = language;
            return this;
        }

        public Builder setPreferredTextLanguage(String language) {
            textLanguage = language;
            return this;
        }

        public Builder setTrackTypeDisabled(int type, boolean value) {
            if (value) disabled.add(type);
            else disabled.remove(type);
            return this;
        }

        public Builder clearOverridesOfType(int type) {
            overrides.values().removeIf(override -> override.mediaTrackGroup.type == type);
            return this;
        }

        public Builder setOverrideForType(TrackSelectionOverride override) {
            clearOverridesOfType(override.mediaTrackGroup.type);
            return addOverride(override);
        }

        public Builder addOverride(TrackSelectionOverride override) {
            overrides.put(override.mediaTrackGroup, override);
            return this;
        }

        public TrackSelectionParameters build() {
            return new TrackSelectionParameters(this);
        }
    }
}
