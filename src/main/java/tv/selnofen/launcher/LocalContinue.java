/*
 * Turns a JSON array of library notifications into continue-watching data. events() parses and
 * filters the first 500 entries into Event records sorted newest first, and each public method
 * walks that list. completedSeries and mediaKeys derive ids and keys from it, while project builds
 * display rows, swapping a finished series episode for the next one from a supplied episode map.
 * Each call parses the array again, so no state is kept between calls.
 */
package tv.selnofen.launcher;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class LocalContinue {
    private LocalContinue() {}

    private static final class Event {
        String type;
        String id;
        String name;
        String video;
        long position;
        long duration;
        long at;
        boolean completed;
    }

    private static List<Event> events(JSONArray libraryEvents) {
        List<Event> events = new ArrayList<>();
        // The 500 cap counts entries read, not events kept, so later entries are ignored even when
        // earlier ones were skipped; a null array gives an empty list.
        for (int i = 0; libraryEvents != null && i < Math.min(500, libraryEvents.length()); i++) {
            JSONObject notification = libraryEvents.optJSONObject(i);
            JSONObject item = notification == null ? null : notification.optJSONObject("item");
            JSONObject state = item == null ? null : item.optJSONObject("state");
            if (state == null) continue;
            Event event = new Event();
            event.type = item.optString("type");
            event.id = item.optString("_id");
            event.video = state.optString("video_id");
            if (!UpNextPolicy.valid(event.type, event.id, event.video)) continue;
            event.name = item.optString("name", event.id);
            event.duration = state.optLong("duration");
            // The offset is clamped into 0..duration, so an offset of 9000 with a duration of 5000
            // becomes 5000.
            event.position = Math.max(0L, Math.min(event.duration, state.optLong("timeOffset")));
            event.at = notification.optLong("eventAt");
            // Entries without a positive duration or timestamp are dropped, which also keeps the
            // later progress division from dividing by zero.
            if (event.duration <= 0 || event.at <= 0) continue;
            event.completed = notification.optBoolean("completed")
                || UpNextPolicy.completed(event.position, event.duration, false);
            events.add(event);
        }
        // Equal timestamps fall back to "type:id" order, so the output order is stable.
        events.sort(Comparator.comparingLong((Event event) -> event.at).reversed()
            .thenComparing(event -> event.type + ":" + event.id));
        return events;
    }

    // Ids of series with a completed event, ordered newest first.
    static List<String> completedSeries(JSONArray libraryEvents) {
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        for (Event event : events(libraryEvents)) {
            if (event.completed && "series".equals(event.type)) ids.add(event.id);
        }
        return new ArrayList<>(ids);
    }

    static Set<String> mediaKeys(JSONArray libraryEvents) {
        Set<String> keys = new HashSet<>();
        for (Event event : events(libraryEvents)) {
            // Any type other than series is keyed as a movie.
            keys.add(("series".equals(event.type) ? "tv:" : "movie:") + event.id);
        }
        return keys;
    }

    static JSONArray project(
        JSONArray libraryEvents,
        Map<String, List<PlayerSessionPolicy.Episode>> upcomingSeries,
        long nowMs
    ) {
        JSONArray rows = new JSONArray();
        for (Event event : events(libraryEvents)) {
            String video = event.video;
            long position = event.position;
            long duration = event.duration;
            boolean upNext = false;
            // A finished series moves on to the episode after the watched one, starting at zero;
            // finished non-series items, series missing from the map, and series with no next
            // episode give no row.
            if (event.completed) {
                if (!"series".equals(event.type)) continue;
                List<PlayerSessionPolicy.Episode> upcoming = upcomingSeries.get(event.id);
                if (upcoming == null) continue;
                PlayerSessionPolicy.Episode next = PlayerSessionPolicy.adjacent(upcoming, video, 1, nowMs);
                if (next == null) continue;
                video = next.id;
                upNext = true;
                position = 0L;
                duration = 0L;
            } else if (position == 0) {
                continue;
            }
            try {
                rows.put(new JSONObject()
                    .put("type", event.type)
                    .put("id", event.id)
                    .put("videoId", video)
                    .put("name", event.name)
                    .put("upNext", upNext)
                    .put("positionMs", position)
                    .put("durationMs", duration)
                    .put("progress", duration > 0 ? position * 100.0 / duration : 0.0)
                    .put("eventAt", event.at));
            } catch (Exception ignored) {
            }
        }
        return rows;
    }
}
