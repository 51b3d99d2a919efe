/*
 * Reconciles player settings and skip segments between a local edit, a remote copy and their
 * common base. Settings maps are compared key by key, with numbers compared by value across boxed
 * types, to find keys both sides changed differently. Segment lists are handled per kind (intro,
 * recap, credits, preview) by comparing the sets of segment keys each list holds for that kind,
 * taking the side that changed. The remaining methods decide whether an incoming revision is
 * accepted and which segments form the next base from reference, local, remote and successful
 * lists.
 */
package tv.selnofen.launcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class PlayerCloudPolicy {
    static boolean sameBinding(String expected, String actual) {
        return expected != null && !expected.isEmpty() && expected.equals(actual);
    }

    static boolean equal(Object current, Object base) {
        // Integer 1, Long 1 and Double 1.0 are equal here; anything else, including null, falls
        // back to Objects.equals.
        if (current instanceof Number && base instanceof Number)
            return Double.compare(((Number) current).doubleValue(), ((Number) base).doubleValue()) == 0;
        return java.util.Objects.equals(current, base);
    }

    static java.util.Set<String> conflicts(Map<String, Object> base, Map<String, Object> local, Map<String, Object> remote) {
        java.util.Set<String> result = new java.util.HashSet<>();
        for (String key : local.keySet()) {
            // A local key conflicts when remote differs from local and remote either changed from
            // base or the key is new to base: base 1, local 2, remote 3 conflicts; remote 1 does
            // not. Keys only in remote are never checked, and a missing remote key reads as null.
            if (!equal(remote.get(key), local.get(key)) && (!base.containsKey(key)
                || !equal(remote.get(key), base.get(key)))) result.add(key);
        }
        return result;
    }

    static List<PlayerSessionPolicy.Segment> merge(List<PlayerSessionPolicy.Segment> base,
                                                   List<PlayerSessionPolicy.Segment> local,
                                                   List<PlayerSessionPolicy.Segment> remote) {
        List<PlayerSessionPolicy.Segment> result = new ArrayList<>(remote);
        for (String kind : new String[]{"intro", "recap", "credits", "preview"}) {
            java.util.Set<String> originalKeys = keys(base, kind),
                localKeys = keys(local, kind), remoteKeys = keys(remote, kind);
            // A kind local left as in base keeps remote's segments; otherwise local's replace
            // remote's, unless remote changed that kind differently, which makes the whole merge
            // return null.
            if (localKeys.equals(originalKeys)) continue;
            if (!remoteKeys.equals(originalKeys) && !remoteKeys.equals(localKeys)) return null;
            result.removeIf(segment -> segment.kind.equals(kind));
            for (PlayerSessionPolicy.Segment segment : local)
                if (segment.kind.equals(kind)) result.add(segment);
        }
        // More than 16 segments also yields null; otherwise the result is ordered by start.
        if (result.size() > 16) return null;
        result.sort(java.util.Comparator.comparingLong(segment -> segment.start));
        return result;
    }

    static List<PlayerSessionPolicy.Segment> projectSegments(List<PlayerSessionPolicy.Segment> base,
                                                             List<PlayerSessionPolicy.Segment> local,
                                                             List<PlayerSessionPolicy.Segment> remote) {
        List<PlayerSessionPolicy.Segment> result = new ArrayList<>(remote);
        for (String kind : new String[]{"intro", "recap", "credits", "preview"}) {
            java.util.Set<String> originalKeys = keys(base, kind),
                localKeys = keys(local, kind), remoteKeys = keys(remote, kind);
            if (localKeys.equals(originalKeys)) continue;
            // Unlike merge, a conflicting kind keeps remote's segments and an oversized result
            // falls back to a copy of remote, so this never returns null.
            if (!remoteKeys.equals(originalKeys) && !remoteKeys.equals(localKeys)) continue;
            result.removeIf(segment -> segment.kind.equals(kind));
            for (PlayerSessionPolicy.Segment segment : local)
                if (segment.kind.equals(kind)) result.add(segment);
        }
        if (result.size() > 16) return new ArrayList<>(remote);
        result.sort(java.util.Comparator.comparingLong(segment -> segment.start));
        return result;
    }

    static boolean acceptsRevision(String currentBinding, long currentRevision,
                                   String incomingBinding, long incomingRevision) {
        // Passing the incoming binding twice makes this test true just when it is non-null and
        // non-empty; a different current binding then accepts any revision, and the same binding
        // accepts an equal or newer one.
        return sameBinding(incomingBinding, incomingBinding)
            && (!sameBinding(currentBinding, incomingBinding)
                || incomingRevision >= currentRevision);
    }

    static List<PlayerSessionPolicy.Segment> retainBaseForUnchangedKinds(
        List<PlayerSessionPolicy.Segment> base, List<PlayerSessionPolicy.Segment> local,
        List<PlayerSessionPolicy.Segment> remote, List<PlayerSessionPolicy.Segment> successful) {
        List<PlayerSessionPolicy.Segment> result = new ArrayList<>();
        for (String kind : new String[]{"intro", "recap", "credits", "preview"}) {
            java.util.Set<String> localKeys = keys(local, kind);
            java.util.Set<String> remoteKeys = keys(remote, kind);
            // Kinds where local and remote hold the same keys take base's segments, the rest take
            // successful's; segments of any other kind are left out.
            List<PlayerSessionPolicy.Segment> source = localKeys.equals(remoteKeys)
                ? base : successful;
            for (PlayerSessionPolicy.Segment segment : source)
                if (segment.kind.equals(kind)) result.add(segment);
        }
        return result;
    }

    static List<PlayerSessionPolicy.Segment> acknowledgedBase(
        List<PlayerSessionPolicy.Segment> reference,
        List<PlayerSessionPolicy.Segment> local,
        List<PlayerSessionPolicy.Segment> remote,
        List<PlayerSessionPolicy.Segment> successful) {
        List<PlayerSessionPolicy.Segment> result = new ArrayList<>();
        for (String kind : new String[]{"intro", "recap", "credits", "preview"}) {
            boolean pushableMutation = !keys(reference, kind).equals(keys(local, kind));
            // successful is used only for a kind local changed from reference while remote still
            // matches reference; otherwise remote's segments are taken.
            List<PlayerSessionPolicy.Segment> source = pushableMutation
                && keys(remote, kind).equals(keys(reference, kind))
                    ? successful : remote;
            for (PlayerSessionPolicy.Segment segment : source)
                if (segment.kind.equals(kind)) result.add(segment);
        }
        return result;
    }

    private static java.util.Set<String> keys(List<PlayerSessionPolicy.Segment> items, String kind) {
        java.util.Set<String> result = new java.util.HashSet<>();
        // Duplicate keys collapse, so comparisons see only which keys exist per kind, not how many
        // segments share one.
        for (PlayerSessionPolicy.Segment item : items) if (item.kind.equals(kind)) result.add(item.key());
        return result;
    }
}
