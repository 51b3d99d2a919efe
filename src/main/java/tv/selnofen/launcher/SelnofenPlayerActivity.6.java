package tv.selnofen.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelnofenPlayerActivity extends Activity {

    private List<PlayerSessionPolicy.Chapter> chapters = new ArrayList<>();
    private List<PlayerSessionPolicy.Segment> manualSegments = new ArrayList<>();
    private String addonCaption = "";
    private List<TimedSubtitles.Cue> externalCues = Collections.emptyList();
    private List<PlayerSessionPolicy.Segment> publicSegments = new ArrayList<>();
    private String pendingEpisodeId = "";
    private long cloudMetadataAppliedDuration = -1;
    private final Map<String, Boolean> allowedSkipKinds = new HashMap<>();
    private List<PlayerSessionPolicy.Segment> cloudSegments = new ArrayList<>();
    private long manualDurationLoaded = -1;
    private PlayerCloudState cloud;
    private JSONObject lastCloudMetadata;
    private boolean applyingCloud;
    private boolean selnofenChrome;
    private volatile long subtitleDelayMs;
    private boolean syncEditing;
    private AlertDialog subtitleSyncDialog;
    private TextView subtitleSyncHint;
    private float k;
    private SubtitlePreferences subtitlePreferences;
    private AddonSubtitles.Option selectedSubtitle;
    private boolean skipPolicyLoaded;
    private boolean rendered;
    private ExoPlayer player;
    private PlayerView video;
    private Request request;

    private void subtitleExtras() {
        // Only one sync dialog at a time. The dismiss listener clears subtitleSyncDialog so it can
        // open again.
        if (player == null || subtitleSyncDialog != null) return;
        syncEditing = true;
        video.hideController();
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(18 * k);
        body.setPadding(pad, 0, pad, pad);
        TextView help = TvUi.text(this, k, 19, Ui.regular, 0x99f5f6f8);
        help.setText("Left / Right adjusts sync. OK changes the step.\nVideo and subtitles stay visible while you adjust.");
        body.addView(help);
        subtitleSyncHint = TvUi.text(this, k, 18, Ui.regular, 0x99f5f6f8);
        body.addView(subtitleSyncHint);
        // One-element array so the lambdas can change it. It toggles between 100 ms and 500 ms.
        final long[] step = {100L};
        TextView sync = TvUi.button(this, k, "", v -> {});
        sync.setContentDescription("Subtitle sync. Left: earlier. Right: later. OK: change step.");
        TextView size = TvUi.button(this, k, "", v -> {});
        TextView font = TvUi.button(this, k, "", v -> {});
        TextView play = TvUi.button(this, k, "", v -> {
            if (player == null) return;
            if (player.getPlayWhenReady()) player.pause(); else player.play();
        });
        final Runnable refresh = () -> {
            // For a delay of 1500 ms and a step of 500 ms this shows "Sync  +1.5 s   ·   Step 0.5
            // s".
            sync.setText(String.format(Locale.US, "Sync  %+.1f s   ·   Step %.1f s",
                    subtitleDelayMs / 1000f, step[0] / 1000f));
            size.setText("Size  " + Math.round(subtitlePreferences.fineScale * 100)
                    + "%   ·   Left / Right");
            font.setText("Font  ·  " + (subtitlePreferences.font == 0 ? "Modern" : "Classic"));
            play.setText(player != null && player.getPlayWhenReady() ? "Pause preview" : "Play preview");
            applyCaptionAppearance();
            renderCaptions();
        };
        final java.util.function.LongConsumer adjust = delta -> {
            // The sum passes through PlayerSessionPolicy.offset before it is kept; it is persisted
            // as an int.
            subtitleDelayMs = PlayerSessionPolicy.offset(subtitleDelayMs + delta);
            PlayerUiPreferences.setInteger(this, subtitleTimingKey(), (int) subtitleDelayMs);
            if (player != null) {
                // An addon subtitle is recomputed from the external cues at the shifted position.
                // Otherwise the player seeks in place.
                if (selectedSubtitle != null) addonCaption = TimedSubtitles.at(externalCues,
                        PlayerSessionPolicy.subtitlePosition(player.getCurrentPosition(), subtitleDelayMs));
                else player.seekTo(player.getCurrentPosition());
            }
            refresh.run();
        };
        sync.setOnClickListener(v -> {
            step[0] = step[0] == 100L ? 500L : 100L;
            refresh.run();
        });
        // Both down and up of left/right are consumed so focus stays on this button. Only down
        // adjusts, so a held key keeps stepping.
        sync.setOnKeyListener((v, code, event) -> {
            if (code != KeyEvent.KEYCODE_DPAD_LEFT && code != KeyEvent.KEYCODE_DPAD_RIGHT) return false;
            if (event.getAction() == KeyEvent.ACTION_DOWN) adjust.accept(code == KeyEvent.KEYCODE_DPAD_LEFT ? -step[0] : step[0]);
            return true;
        });
        size.setOnKeyListener((v, code, event) -> {
            if (code != KeyEvent.KEYCODE_DPAD_LEFT && code != KeyEvent.KEYCODE_DPAD_RIGHT) return false;
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Each press moves by 0.10 and the result passes through scale().
                subtitlePreferences.fineScale = PlayerSessionPolicy.scale(subtitlePreferences.fineScale
                        + (code == KeyEvent.KEYCODE_DPAD_LEFT ? -0.10f : 0.10f));
                subtitlePreferences.save(this);
                // Rounded to one decimal for the cloud, e.g. 1.2999 becomes 13 / 10.0 = 1.3.
                queueCloudPreference("subtitleScale", Math.round(subtitlePreferences.fineScale * 10) / 10.0);
                refresh.run();
            }
            return true;
        });
        font.setOnClickListener(v -> {
            // Toggles between 0 and 1.
            subtitlePreferences.font = 1 - subtitlePreferences.font;
            subtitlePreferences.save(this);
            queueCloudPreference("subtitleFont", subtitlePreferences.font == 0 ? "modern" : "classic");
            refresh.run();
        });
        play.setOnClickListener(v -> {
            if (player == null) return;
            if (player.getPlayWhenReady()) player.pause(); else player.play();
            refresh.run();
        });
        // Resetting goes through adjust with the negated delay, so it is persisted and refreshed
        // like any other step.
        TextView reset = TvUi.button(this, k, "Reset sync", v -> adjust.accept(-subtitleDelayMs));
        for (TextView child : new TextView[] {sync, size, font, play, reset}) {
            child.setTextSize(TypedValue.COMPLEX_UNIT_PX, 23 * k);
            child.setPadding(pad, Math.round(12 * k), pad, Math.round(12 * k));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            p.topMargin = Math.round(6 * k);
            body.addView(child, p);
        }
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Subtitle sync")
                .setView(body)
                .setPositiveButton("Done", null)
                .setOnDismissListener(d -> {
                    subtitleSyncDialog = null;
                    subtitleSyncHint = null;
                    syncEditing = false;
                    applyCaptionAppearance();
                    renderCaptions();
                    video.requestFocus();
                })
                .create();
        // Set before showing, so a second call while this dialog is open returns early.
        subtitleSyncDialog = dialog;
        // Only play/pause media keys are handled; both down and up are consumed, and action
        // happens on up. PAUSE pauses, PLAY plays, and PLAY_PAUSE toggles, since && binds tighter
        // than ||.
        dialog.setOnKeyListener((d, code, event) -> {
            if (code != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE && code != KeyEvent.KEYCODE_MEDIA_PLAY
                    && code != KeyEvent.KEYCODE_MEDIA_PAUSE) return false;
            if (event.getAction() == KeyEvent.ACTION_UP && player != null) {
                if (code == KeyEvent.KEYCODE_MEDIA_PAUSE || code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE && player.getPlayWhenReady()) player.pause();
                else player.play();
                refresh.run();
            }
            return true;
        });
        showBottom(dialog);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.TOP | Gravity.RIGHT);
            // No dimming, so the video and captions stay visible while adjusting, as the help text
            // promises.
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0f);
            window.setLayout(Math.round(520 * k), ViewGroup.LayoutParams.WRAP_CONTENT);
            WindowManager.LayoutParams attrs = window.getAttributes();
            attrs.x = Math.round(24 * k);
            attrs.y = Math.round(24 * k);
            window.setAttributes(attrs);
        }
        // The controller is hidden again after the dialog is shown.
        video.hideController();
        refresh.run();
        sync.requestFocus();
    }

    private void cloudConflictMenu() {
        final PlayerCloudState state = cloud;
        if (state == null) return;
        // The conflict kind is read once from the status text when the menu opens, and both
        // buttons use that captured value. A status starting with "Marker" means segments;
        // anything else means preferences.
        boolean segmentConflict = state.status().startsWith("Marker");
        showBottom(new AlertDialog.Builder(this)
                .setTitle("Selnofen.tv sync conflict")
                .setMessage(segmentConflict
                        ? "These segments changed on another device. Your edits remain saved on this TV. Choose which version to keep."
                        : "These settings changed on another device. Your edits remain saved on this TV. Choose which version to keep.")
                .setPositiveButton("Keep this TV", (d, which) -> {
                    // Re-reads cloud, since it may have become null between opening the menu and
                    // the click.
                    PlayerCloudState active = cloud;
                    if (active == null) return;
                    if (segmentConflict) active.resolveSegments(true); else active.resolvePreferences(true);
                })
                .setNegativeButton("Use Selnofen.tv", (d, which) -> {
                    PlayerCloudState active = cloud;
                    if (active == null) return;
                    if (segmentConflict) {
                        // Local manual segments are cleared and persisted as empty before the
                        // cloud version is accepted. The save is skipped when there is no player.
                        manualSegments = new ArrayList<>();
                        if (player != null) PlayerSegmentStore.save(this, request.owner,
                                request.videoId, player.getDuration(), manualSegments);
                        cloud.resolveSegments(false);
                    } else active.resolvePreferences(false);
                })
                .setNeutralButton("Back", null)
                .create());
    }

    private void queueCloudPreference(String field, Object value) {
        // While incoming cloud state is being applied, preference writes are not sent back to the
        // cloud.
        if (cloud != null && !applyingCloud) cloud.preference(field, value);
    }

    private void queueCloudSegments(long duration) {
        // Passes a copy, so later reassignment or edits of manualSegments do not change what was
        // queued.
        if (cloud != null) cloud.segments(duration, new java.util.ArrayList<>(manualSegments));
    }

    private void applyCloudState(JSONObject cloudState) {
        if (player == null || request == null) return;
        // The flag is cleared in finally, so an exception during apply cannot leave outgoing
        // preference sync switched off.
        applyingCloud = true;
        try {
            JSONObject p = cloudState.optJSONObject("preferences");
            // Preferences are applied only when prefsRevision is positive and a preferences object
            // is present.
            if (cloudState.optLong("prefsRevision") > 0 && p != null) {
                PlayerUiPreferences.selnofen(this, "selnofen".equals(p.optString("appearance", "classic")));
                PlayerUiPreferences.speed(this, (float) p.optDouble("speed", 1.0));
                String aspect = p.optString("aspect");
                // "fill" maps to 1 and "stretch" to 2; any other value, including missing, maps to
                // 0. applyAspect reads these as zoom, fill and fit.
                PlayerUiPreferences.aspect(this, "fill".equals(aspect) ? 1 : "stretch".equals(aspect) ? 2 : 0);
                PlayerUiPreferences.setInteger(this, "seek_step", PlayerSessionPolicy.seekStep(p.optInt("seekStep", 10)));
                PlayerUiPreferences.setEnabled(this, "autoplay", p.optBoolean("autoplay", true));
                PlayerUiPreferences.setEnabled(this, "auto_skip", p.optBoolean("autoSkip", false));
                // An unknown style name gives indexOf -1, which is raised to 0.
                PlayerUiPreferences.setInteger(this, "timeline_style", Math.max(0, java.util.Arrays.asList(PlayerCloudState.STYLES)
                        .indexOf(p.optString("timelineStyle", "classic"))));
                subtitlePreferences.font = "classic".equals(p.optString("subtitleFont")) ? 1 : 0;
                subtitlePreferences.fineScale = PlayerSessionPolicy.scale((float) p.optDouble("subtitleScale", 1.0));
                subtitlePreferences.save(this);
                player.setPlaybackSpeed(PlayerUiPreferences.speed(this));
                applyAspect();
                applyCaptionAppearance();
                renderCaptions();
            }
            JSONObject sk = cloudState.optJSONObject("skipPreferences");
            if (sk != null) {
                // Cloud skip flags, mapped onto the local segment kinds in the same order.
                String[] native_ = new String[] {"skipIntro", "skipRecap", "skipOutro", "skipPostCredits"};
                String[] canonical = new String[] {"intro", "recap", "credits", "preview"};
                for (int i = 0; i < 4; i++)
                    allowedSkipKinds.put(canonical[i], sk.optBoolean(native_[i], true));
                skipPolicyLoaded = true;
            }
            applyWebsiteEpisodes(cloudState);
            if (request.videoId.equals(cloudState.optString("videoId"))) {
                lastCloudMetadata = cloudState;
                // Resetting to -1 forces applyDeferredCloudMetadata to reapply, even if the
                // duration has not changed.
                cloudMetadataAppliedDuration = -1;
                applyDeferredCloudMetadata();
            }
            updateChrome();
        } finally {
            applyingCloud = false;
        }
    }

    private void applyDeferredCloudMetadata() {
        if (player == null || lastCloudMetadata == null || !request.videoId.equals(lastCloudMetadata.optString("videoId"))) return;
        long duration = player.getDuration();
        // Waits until the duration is known (above zero) and runs once per duration. A later,
        // different duration applies the same metadata again.
        if (duration <= 0 || cloudMetadataAppliedDuration == duration) return;
        cloudMetadataAppliedDuration = duration;
        if (lastCloudMetadata.optBoolean("privateMarkersProjected")) {
            JSONObject state = lastCloudMetadata;
            // Private segments are adopted only when the cloud durationMs is within 2000 ms of the
            // player's duration. For example, 3,600,000 against 3,601,500 is accepted, while a 3 s
            // gap clears the manual segments instead.
            manualSegments = Math.abs(duration - state.optLong("durationMs")) <= 2000
                    ? parseSegments(state.optJSONArray("segments"), duration) : new ArrayList<>();
            cloudSegments = new ArrayList<>();
            manualDurationLoaded = duration;
            PlayerSegmentStore.save(this, request.owner, request.videoId, duration, manualSegments);
        }
        // publicSegments is replaced only when the key is present, so an absent key keeps the
        // current list.
        if (lastCloudMetadata.has("publicSegments")) publicSegments = parseSegments(
                lastCloudMetadata.optJSONArray("publicSegments"), duration);
    }

    private List<PlayerSessionPolicy.Segment> parseSegments(JSONArray items, long duration) {
        List<PlayerSessionPolicy.Segment> parsed = new ArrayList<>();
        // Reads at most the first 16 items. A null array yields an empty list.
        for (int i = 0; items != null && i < Math.min(16, items.length()); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            // A missing start or end becomes -1 and is left to valid(); segments it rejects are
            // dropped.
            PlayerSessionPolicy.Segment segment = new PlayerSessionPolicy.Segment(item.optString("kind"), item.optLong("startMs", -1), item.optLong("endMs", -1));
            if (PlayerSessionPolicy.valid(segment, duration)) parsed.add(segment);
        }
        return parsed;
    }

    private void playerAppearance() {
        showBottom(new AlertDialog.Builder(this)
                .setTitle("Player appearance")
                .setSingleChoiceItems(new String[] {"Classic", "Selnofen · preview"},
                        PlayerUiPreferences.selnofen(this) ? 1 : 0, (d, which) -> {
                            PlayerUiPreferences.selnofen(this, which == 1);
                            queueCloudPreference("appearance", which == 1 ? "selnofen" : "classic");
                            d.dismiss();
                            // The appearance choice is only stored here; it takes effect when the
                            // player next opens.
                            Toast.makeText(this, "Saved. Applies the next time the player opens.",
                                    Toast.LENGTH_LONG).show();
                        })
                .setNegativeButton("Back", null)
                .create());
    }

    private void playerSettings() {
        if (player == null) return;
        // labels and actions are parallel lists; the clicked index picks the action, so entries
        // must always be added in pairs.
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        labels.add("Player appearance · " + (PlayerUiPreferences.selnofen(this) ? "Selnofen · preview" : "Classic"));
        actions.add(this::playerAppearance);
        labels.add("Playback speed"); actions.add(this::playbackSpeed);
        labels.add("Aspect ratio"); actions.add(this::aspectRatio);
        labels.add("Subtitle settings"); actions.add(this::subtitleSettings);
        labels.add("Subtitle sync, font & scale"); actions.add(this::subtitleExtras);
        labels.add("Player volume"); actions.add(this::volumeMenu);
        if (audioOutputAvailable()) { labels.add("Audio output"); actions.add(this::audioOutputMenu); }
        if (softwareDecoderAvailable()) { labels.add("Decoder preference"); actions.add(this::decoderMenu); }
        labels.add("Sleep timer"); actions.add(this::sleepTimer);
        labels.add("Skip interval"); actions.add(this::seekStepMenu);
        if (selnofenChrome) { labels.add("Timeline appearance"); actions.add(this::timelineStyleMenu); }
        labels.add("Autoplay next episode · " + (PlayerUiPreferences.enabled(this, "autoplay", true) ? "On" : "Off"));
        actions.add(() -> {
            boolean enabled = !PlayerUiPreferences.enabled(this, "autoplay", true);
            PlayerUiPreferences.setEnabled(this, "autoplay", enabled);
            if (!enabled) pendingEpisodeId = "";
            queueCloudPreference("autoplay", enabled);
        });
        labels.add("Auto-skip allowed segments · " + (PlayerUiPreferences.enabled(this, "auto_skip", false) ? "On" : "Off"));
        actions.add(() -> {
            boolean enabled = !PlayerUiPreferences.enabled(this, "auto_skip", false);
            PlayerUiPreferences.setEnabled(this, "auto_skip", enabled);
            queueCloudPreference("autoSkip", enabled);
        });
        // Segment editing and restart are offered only for non-live media with a known duration.
        if (!player.isCurrentMediaItemLive() && player.getDuration() > 0) {
            labels.add("Edit skip segments"); actions.add(this::segmentMenu);
            labels.add("Restart video"); actions.add(this::restartVideo);
        }
        if (request.sources.size() > 1) { labels.add("Sources"); actions.add(this::sourcesMenu); }
        if (qualitySources().size() > 1 || adaptiveQualityCount() > 1) { labels.add("Quality"); actions.add(this::qualityMenu); }
        if (!player.isCurrentMediaItemLive() && episodesAvailable()) { labels.add("Episodes"); actions.add(this::episodesMenu); }
        if (!player.isCurrentMediaItemLive() && chapters.size() > 1) { labels.add("Chapters"); actions.add(this::chaptersMenu); }
        if (rendered) { labels.add("Grab frame"); actions.add(this::grabFrame); }
        File frameFolder = grabFolder(request.owner);
        // listFiles returns null when the folder does not exist.
        File[] frames = frameFolder.listFiles();
        if (frames != null && frames.length > 0) {
            labels.add("Saved frames"); actions.add(this::savedFrames);
        }
        labels.add("Playback information"); actions.add(this::playbackInfo);
        labels.add("Open title in Stremio"); actions.add(this::stremio);
        labels.add("Share title QR"); actions.add(this::titleQr);
        if (cloud != null && cloud.status().contains("conflict")) {
            labels.add("Review Selnofen.tv sync conflict"); actions.add(this::cloudConflictMenu);
        }
        if (cloud != null) {
            labels.add("Save player settings to Selnofen.tv · " + cloud.status());
            actions.add(() -> {
                try {
                    JSONObject patch = PlayerCloudState.snapshot(this);
                    // Each snapshot field is queued directly on cloud, without the applyingCloud
                    // check.
                    for (java.util.Iterator<String> keys = patch.keys(); keys.hasNext();) {
                        String field = keys.next();
                        cloud.preference(field, patch.get(field));
                    }
                    cloud.refresh();
                    Toast.makeText(this, "Saved locally. Account sync will retry in the background.",
                            Toast.LENGTH_LONG).show();
                } catch (Exception ignored) {}
            });
            if (!manualSegments.isEmpty()) {
                labels.add("Save my segments to Selnofen.tv");
                // Uses the player's duration at the moment of the click.
                actions.add(() -> queueCloudSegments(player.getDuration()));
            }
        }
        showBottom(new AlertDialog.Builder(this)
                .setTitle("Player settings")
                .setItems(labels.toArray(new String[0]), (d, which) -> actions.get(which).run())
                .setNegativeButton("Back", null)
                .create());
    }

    private void playbackSpeed() {
        if (player == null) return;
        String[] labels = new String[PlayerChromePolicy.SPEEDS.length];
        // Falls back to index 2 when no listed speed matches the current one.
        int current = 2;
        for (int i = 0; i < labels.length; i++) {
            float value = PlayerChromePolicy.SPEEDS[i];
            // %s of a float prints e.g. 1.5 as "1.5×" and 1 as "1.0×".
            labels[i] = String.format(Locale.US, "%s×", value);
            // A 0.01 tolerance is used for comparing float speeds.
            if (Math.abs(player.getPlaybackParameters().speed - value) < 0.01f) current = i;
        }
        showBottom(new AlertDialog.Builder(this).setTitle("Playback speed")
                .setSingleChoiceItems(labels, current, (d, which) -> {
                    if (player == null) return;
                    float selected = PlayerChromePolicy.SPEEDS[which];
                    player.setPlaybackSpeed(selected);
                    PlayerUiPreferences.speed(this, selected);
                    updateChrome(); d.dismiss(); video.requestFocus();
                }).setNegativeButton("Back", null).create());
    }

    private void applyAspect() {
        int mode = PlayerUiPreferences.aspect(this);
        video.setResizeMode(mode == 1 ? AspectRatioFrameLayout.RESIZE_MODE_ZOOM :
                mode == 2 ? AspectRatioFrameLayout.RESIZE_MODE_FILL : AspectRatioFrameLayout.RESIZE_MODE_FIT);
    }
}
