package tv.selnofen.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;
import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.common.text.Cue;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.json.JSONObject;

public class SelnofenPlayerActivity extends Activity {
    private boolean autoSubtitleAttempted;
    private StyledSubtitleView captions;
    private int featureGeneration;
    private float k;
    private boolean manualAudioChoice;
    private boolean manualSubtitleChoice;
    private boolean selnofenChrome;
    private int openPanels;
    private ExoPlayer player;
    private boolean positionEditing;
    private Request request;
    private AddonSubtitles.Option selectedSubtitle;
    private volatile long subtitleDelayMs;
    private Thread subtitleDiscovery;
    private volatile int subtitleGeneration;
    private volatile int subtitleMenuGeneration;
    private SubtitlePreferences subtitlePreferences;
    private TextView subtitleStatus;
    private TextView subtitleSyncHint;
    private Thread subtitleWorker;
    private boolean subtitlesOff;
    private boolean syncEditing;
    private boolean textTrackApplied;
    private PlayerView video;
    private final PlayerSessionPolicy.Transitions transitions = new PlayerSessionPolicy.Transitions();
    private String selectedAudioLabel = "";
    private String selectedSubtitleLabel = "";
    private String selectedSubtitleLanguage = "";
    private String selectedAudioLanguage = "";
    private List<Cue> embeddedCues = Collections.emptyList();
    private String addonCaption = "";
    private List<TimedSubtitles.Cue> externalCues = Collections.emptyList();
    private final Handler main = new Handler(Looper.getMainLooper());

    private void applyDirectSubtitles(String language, List<TimedSubtitles.Cue> cues) {
        // A direct translation is marked by an option with an empty url. The selection is reset
        // only when switching into direct subtitles or to another language, so repeated deliveries
        // for the same language just replace the cues.
        if (selectedSubtitle == null || !selectedSubtitle.url.isEmpty() || !language.equals(selectedSubtitleLanguage)) {
            selectedSubtitle = new AddonSubtitles.Option("Selnofen AI", "", "", language);
            selectedSubtitleLanguage = language;
            selectedSubtitleLabel = "Selnofen AI";
            manualSubtitleChoice = true;
            textTrackApplied = true;
            subtitlesOff = false;
            // The embedded text track is disabled so only the external cues below are rendered,
            // not both at once.
            player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build());
        }
        externalCues = cues;
        // The caption for the current position is computed now, shifted by the sync delay, so text
        // appears without waiting for the next position update.
        addonCaption = TimedSubtitles.at(cues, PlayerSessionPolicy.subtitlePosition(player.getCurrentPosition(), subtitleDelayMs));
        renderCaptions();
    }

    /**
     * Only AccountHttp.Failure carries a code; any other exception falls through to the generic
     * retry message.
     */
    private static String directSubtitleError(Exception exception) {
        String code = exception instanceof AccountHttp.Failure ? ((AccountHttp.Failure) exception).code : "";
        switch (code) {
            case "supporter_required":
                return "An active Selnofen Supporter membership is required.";
            case "account_link_required":
            case "authentication_required":
                return "Reconnect your Selnofen account in Stremio & Selnofen.";
            case "invalid_source_subtitle":
                return "The source subtitle could not be used.";
            case "subtitle_source_too_large": return "This subtitle is too large to translate.";
            case "translation_pending":
                return "The translation is still running. Select the same subtitle again to check it.";
            case "rate_limited":
                return "Selnofen subtitles is busy. Try again shortly.";
            case "umbrel_queue_full":
                return "Selnofen subtitles is busy. Try again shortly.";
            default:
                return "Selnofen translation could not load. Reopen Subtitles to retry.";
        }
    }
    private void translationLanguage() {
        String[] names = new String[SubtitleSelection.NAMES.length + 1];
        names[0] = "Use Selnofen.tv setting"; System.arraycopy(SubtitleSelection.NAMES, 0, names, 1, SubtitleSelection.NAMES.length);
        // indexOf gives -1 for a target not in CODES, so +1 selects row 0, "Use Selnofen.tv setting".
        // Rows after that are shifted by one against CODES.
        int current = Arrays.asList(SubtitleSelection.CODES).indexOf(subtitlePreferences.translationTarget) + 1;
        showBottom(new AlertDialog.Builder(this).setTitle("Translate to").setSingleChoiceItems(names, current, (d, which) -> {
            subtitlePreferences.translationTarget = which == 0 ? "" : SubtitleSelection.CODES[which - 1];
            subtitlePreferences.save(this); d.dismiss();
        }).setNegativeButton("Cancel", null).create());
    }
    private void enableAddonSubtitles() {
        View subtitles = video.findViewById(R.id.selnofen_subtitles);
        if (subtitles != null) { subtitles.setEnabled(true); subtitles.setAlpha(1f); }
    }

    private void subtitleMenu() {
        if (fixtureMode() || request.trailer()) { trackChoices(C.TRACK_TYPE_TEXT, Collections.emptyList()); return; }
        cancelAutoSubtitles();
        autoSubtitleAttempted = true;
        // Each menu opening gets a new generation. Cancel and back both bump it, so a discovery
        // result arriving later is dropped by the checks in the posted callbacks.
        int discovery = ++subtitleMenuGeneration;
        AlertDialog loading = new AlertDialog.Builder(this)
                .setMessage("Loading subtitle add-ons…")
                .setNegativeButton("Cancel", (d, which) -> subtitleMenuGeneration++)
                .create();
        loading.setOnCancelListener(d -> subtitleMenuGeneration++);
        showBottom(loading);
        // Read on the main thread before the worker starts, so a later change to the preference
        // does not affect this discovery.
        String target = subtitlePreferences.translationTarget;
        subtitleDiscovery = new Thread(() -> {
            try {
                List<AddonSubtitles.Option> options = AddonSubtitles.discover(
                        request.owner, request.type, request.videoId, request.source, target);
                main.post(() -> {
                    if (discovery != subtitleMenuGeneration || player == null || isFinishing()) return;
                    loading.dismiss();
                    trackChoices(C.TRACK_TYPE_TEXT, options);
                });
            } catch (Exception e) {
                main.post(() -> {
                    if (discovery != subtitleMenuGeneration || player == null || isFinishing()) return;
                    loading.dismiss();
                    Toast.makeText(this, "Subtitle add-ons couldn't be reached. Showing embedded tracks.",
                            Toast.LENGTH_LONG).show();
                    trackChoices(C.TRACK_TYPE_TEXT, Collections.emptyList());
                });
            }
        }, "subtitle-addon-discovery");
        subtitleDiscovery.start();
    }

    private boolean subtitleActive(int generation) {
        return generation == subtitleGeneration && player != null && !isFinishing() && !isDestroyed()
                && ownerCurrent(request.owner);
    }

    private void selectAddonSubtitle(AddonSubtitles.Option option) {
        if (fixtureMode()) return;
        stopSubtitleWorker();
        selectedSubtitle = option;
        externalCues = Collections.emptyList();
        addonCaption = "";
        renderCaptions();
        // Captured after stopSubtitleWorker has bumped the generation. Callbacks still queued by
        // the previous worker therefore fail subtitleActive and cannot overwrite this selection.
        int generation = subtitleGeneration;
        // Embedded text is turned off while add-on text loads, so the two never overlap.
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build());
        subtitleStatus.setText("Loading " + option.label);
        subtitleStatus.setVisibility(View.VISIBLE);
        subtitleWorker = new Thread(() -> {
            // Held in an array so the failure message can report the stage reached
            String[] stage = {"Contacting the subtitle add-on"};
            try {
                String subtitleUrl = AddonSubtitles.start(option);
                boolean complete;
                boolean aiJob = AddonSubtitles.selnofenJob(subtitleUrl);
                boolean switchedToDefault = false;
                // The loop ends as soon as another selection, teardown or owner change invalidates
                // this generation.
                while (subtitleActive(generation)) {
                    String statusText = "Subtitles ready";
                    String textUrl = subtitleUrl;
                    String state = "complete";
                    complete = true;
                    if (aiJob) {
                        stage[0] = "Reading Selnofen AI translation progress";
                        // The progress document sits next to the VTT: ".../complete.vtt" becomes
                        // ".../status.json".
                        JSONObject status = AccountHttp.call(subtitleUrl.replace("complete.vtt", "status.json"), null, "");
                        state = status.optString("state");
                        // A paused job is restarted once, with jobUrl cleared, through the
                        // option's AI endpoint. switchedToDefault prevents a restart loop, and
                        // continue skips the 5 s wait.
                        if (state.equals("paused") && !switchedToDefault
                                && !option.aiEndpoint.isEmpty()) {
                            option.jobUrl = null;
                            subtitleUrl = AddonSubtitles.start(option);
                            switchedToDefault = true;
                            continue;
                        }
                        complete = state.equals("complete");
                        // Until the job is complete, the partial file is fetched so that
                        // translated lines already show.
                        textUrl = subtitleUrl.replace("complete.vtt", complete ? "complete.vtt" : "partial.vtt");
                        statusText = "Selnofen AI · "
                                + status.optInt("translated")
                                + "/"
                                + status.optInt("total");
                        // For example, 120 of 480 lines while waiting gives "Selnofen AI · 120/480 ·
                        // waiting for translation". A provider 429 overrides both suffixes.
                        if (state.equals("waiting") || state.equals("failed")) {
                            statusText += status.optString("errorCode").equals("provider_http_429")
                                    ? " · provider quota reached"
                                    : state.equals("failed") ? " · translation failed" : " · waiting for translation";
                        }
                    }
                    stage[0] = "Downloading subtitle text";
                    List<TimedSubtitles.Cue> cues = TimedSubtitles.parse(
                            AddonSubtitles.text(textUrl, option.language));
                    boolean done = complete;
                    String visibleStatus = statusText;
                    main.post(() -> {
                        if (!subtitleActive(generation)) return;
                        externalCues = cues;
                        subtitleStatus.setText(visibleStatus);
                        // The status line is hidden 5 s after completion, but only if the same
                        // selection is still active.
                        if (done) main.postDelayed(() -> {
                            if (subtitleActive(generation)) subtitleStatus.setVisibility(View.GONE);
                        }, 5_000L);
                    });
                    // A failed job stops polling after showing its partial text. "waiting" and
                    // "running" states poll again every 5 s.
                    if (complete || state.equals("failed")) return;
                    Thread.sleep(5_000L);
                }
            } catch (InterruptedException interrupted) {
                // stopSubtitleWorker interrupts the sleep. The flag is restored and the thread
                // ends quietly, without an error message.
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                main.post(() -> {
                    if (!subtitleActive(generation)) return;
                    String code = e instanceof AccountHttp.Failure
                            ? ((AccountHttp.Failure) e).code : e.getClass().getSimpleName();
                    // The raw failure code is kept on the view's tag alongside the readable
                    // message.
                    subtitleStatus.setTag(code);
                    subtitleStatus.setText(code.equals("provider_login_required")
                            ? "Selnofen Subtitles needs OpenSubtitles sign-in refreshed at selnofen.tv. Then retry AI translation here."
                            : code.equals("provider_rate_limited")
                            ? "Selnofen Subtitles has reached the subtitle provider limit. Try again later or choose an existing subtitle."
                            : stage[0] + " failed. Reopen CC/Subtitles to retry; check Selnofen addon settings at selnofen.tv.");
                    subtitleStatus.setVisibility(View.VISIBLE);
                });
            }
        }, "addon-subtitles");
        subtitleWorker.start();
    }

    private void stopSubtitleWorker() {
        // The generation is bumped before the interrupt, so results already posted by a worker
        // that is not sleeping are discarded too.
        subtitleGeneration++;
        if (subtitleWorker != null) subtitleWorker.interrupt();
    }

    private void renderCaptions() {
        // Once an add-on or direct subtitle is selected, embedded cues are ignored. The external
        // text is shown as a single cue, or nothing when it is empty.
        List<Cue> cues = SubtitleAppearance.cues(selectedSubtitle == null ? embeddedCues
                : addonCaption.isEmpty() ? Collections.emptyList()
                        : Collections.singletonList(new Cue.Builder().setText(addonCaption).build()));
        // While the position is being adjusted, sample text keeps the caption area visible.
        if (positionEditing && cues.isEmpty()) cues = Collections.singletonList(new Cue.Builder()
                .setText("Subtitle position · ČĆŽŠĐ čćžšđ").build());
        captions.setCues(cues);
        captions.setVisibility(cues.isEmpty() ? View.GONE : View.VISIBLE);
        if (subtitleSyncHint != null) subtitleSyncHint.setText(cues.isEmpty()
                ? "Waiting for the next subtitle line…" : "Live subtitle preview");
    }

    private void applyCaptionAppearance() {
        SubtitleAppearance.apply(captions, subtitlePreferences, k);
        View controlBar = video.findViewById(androidx.media3.ui.R.id.exo_bottom_bar);
        View timeline = video.findViewById(androidx.media3.ui.R.id.exo_progress);
        // When the controller is showing, captions are lifted above the control bar and timeline
        // plus 24 scaled units. For example, bar 120, timeline 40, k 1.5 gives 196; over a caption
        // height of 980 that is 0.2. The user's own fraction wins if it is larger.
        if (!positionEditing && !syncEditing && video.isControllerFullyVisible()
                && controlBar != null && captions.getHeight() > 0) {
            float reserved = controlBar.getHeight()
                    + timeline.getHeight() + k * 24f;
            float fraction = reserved / captions.getHeight();
            captions.setBottomPaddingFraction(Math.max(subtitlePreferences.bottomFraction(), fraction));
        }
    }

    /**
     * Every bottom panel goes through here. A timeout of 0 keeps the controller visible while any
     * panel is open.
     */
    private void showBottom(AlertDialog dialog) {
        Request expected = request;
        // The ticket records the request and transition state at opening time, for the
        // auto-advance check on close.
        long modalTicket = transitions.capture(expected);
        dialog.show(); openPanels++; video.setControllerShowTimeoutMs(0);
        dialog.getWindow().getDecorView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) { }
            @Override
            public void onViewDetachedFromWindow(View view) {
                // Clamped at 0 so an extra detach cannot leave the count negative.
                openPanels = Math.max(0, openPanels - 1);
                // Closing the last panel restores the normal hide timeout. If playback ended while
                // panels were open, the next episode starts, but only when the same request is
                // still loaded and no transition has happened since the ticket.
                if (openPanels == 0) { video.setControllerShowTimeoutMs(selnofenChrome ? 4_000 : 5_000);
                    if (request == expected && transitions.mayAdvance(expected, modalTicket)
                            && player != null && player.getPlaybackState() == Player.STATE_ENDED && mayAutoAdvance()) {
                        PlayerSessionPolicy.Episode next = adjacentEpisode(1);
                        if (next != null) playEpisode(next);
                    }
                }
            }
        });
        Window window = dialog.getWindow();
        if (window == null) return;
        window.setGravity(Gravity.BOTTOM); window.setDimAmount(0.25f);
        if (dialog.getListView() != null) {
            float density = getResources().getDisplayMetrics().density;
            // The list is capped at 56dp per row or 430 scaled units, whichever is smaller. For
            // example, 5 rows at density 2 gives 560 px against 645 at k 1.5, so 560.
            int maxHeight = Math.round(Math.min(430f * k, dialog.getListView().getCount() * (density * 56f)));
            ViewGroup.LayoutParams params = dialog.getListView().getLayoutParams();
            params.height = maxHeight;
            dialog.getListView().setLayoutParams(params);
            View positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            View negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            // These links let D-pad focus move between the list and the dialog buttons.
            if (positive != null && positive.getVisibility() == View.VISIBLE) {
                dialog.getListView().setNextFocusRightId(positive.getId());
                positive.setNextFocusUpId(dialog.getListView().getId());
            }
            if (negative != null && negative.getVisibility() == View.VISIBLE) {
                dialog.getListView().setNextFocusLeftId(negative.getId());
                negative.setNextFocusUpId(dialog.getListView().getId());
            }
        }
        window.setLayout(Math.round(1300f * k), ViewGroup.LayoutParams.WRAP_CONTENT);
        SelnofenMenus.apply(dialog, k);
    }

    private void subtitleOptions() {
        if (player == null) return;
        boolean canTranslate = !fixtureMode() && !request.trailer();
        List<String> options = new ArrayList<>();
        options.add("Select subtitles");
        options.add("Subtitle sync");
        options.add("Subtitle settings");
        // Inserted at index 1 so translation sits second. The click handler matches on text, so
        // this index shift does not misroute the other items.
        if (canTranslate) options.add(1, "Translate with Selnofen");
        showBottom(new AlertDialog.Builder(this).setTitle("Subtitles")
                .setItems(options.toArray(new String[0]), (d, which) -> {
            String option = options.get(which);
            switch (option) {
                case "Select subtitles": subtitleMenu(); break;
                case "Subtitle sync": subtitleExtras(); break;
                case "Translate with Selnofen": directSubtitleMenu(null); break;
                default: subtitleSettings(); break;
            }
        }).create());
    }

    private void audioOptions() {
        if (player == null) return;
        String defaultLabel = Prefs.defaultAudioLanguageAvailable()
                ? "Default audio language · Premium · "
                + (Prefs.defaultAudioLanguage().isEmpty() ? "Automatic"
                : SubtitleSelection.name(Prefs.defaultAudioLanguage()))
                : "Default audio language · Premium";
        showBottom(new AlertDialog.Builder(this).setTitle("Audio")
                .setItems(new String[] { "Select audio track", defaultLabel, "Preferred audio output" },
                        (d, which) -> {
                    if (which == 0) tracks(C.TRACK_TYPE_AUDIO);
                    else if (which == 1) defaultAudioLanguage();
                    else audioOutputMenu();
                }).create());
    }

    private void premiumAudioLanguage() {
        showBottom(new AlertDialog.Builder(this)
                .setTitle("Default audio language · Premium")
                .setMessage("Automatically use your saved audio language for new films and episodes with Selnofen cloud. You can select any available audio track manually for free.")
                .setPositiveButton("About Selnofen cloud", (d, which) -> startActivity(new Intent(this,
                        OnboardingActivity.class).putExtra("manage", true)
                        .putExtra("cloud_info", true)))
                .setNegativeButton("Back", null).create());
    }

    private void defaultAudioLanguage() {
        if (!Prefs.defaultAudioLanguageAvailable()) { premiumAudioLanguage(); return; }
        if (player == null || request == null) return;
        int generation = featureGeneration;
        Request expected = request;
        String[] names = new String[SubtitleSelection.NAMES.length + 1];
        names[0] = "Automatic";
        System.arraycopy(SubtitleSelection.NAMES, 0, names, 1, SubtitleSelection.NAMES.length);
        // A saved code that is not in CODES selects row 0, "Automatic".
        int current = Arrays.asList(SubtitleSelection.CODES).indexOf(Prefs.defaultAudioLanguage()) + 1;
        showBottom(new AlertDialog.Builder(this).setTitle("Default audio language")
                .setSingleChoiceItems(names, current, (dialog, which) -> {
            // The dialog can outlive an episode switch. A choice made against an older request or
            // feature generation is ignored.
            if (!featureCurrent(generation, expected)) {
                dialog.dismiss();
                return;
            }
            // A false result means the premium feature is unavailable, so the explanation is shown
            // instead.
            if (!Prefs.setDefaultAudioLanguage(which == 0 ? "" : SubtitleSelection.CODES[which - 1])) {
                dialog.dismiss();
                premiumAudioLanguage();
                return;
            }
            // Dropping the manual choice and clearing the audio overrides lets the new preferred
            // language decide the track.
            manualAudioChoice = false;
            selectedAudioLanguage = "";
            selectedAudioLabel = "";
            String language = Prefs.defaultAudioLanguage();
            if (player != null) player.setTrackSelectionParameters(player.getTrackSelectionParameters()
                    .buildUpon().clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                    .setPreferredAudioLanguage(language.isEmpty() ? null : language).build());
            dialog.dismiss();
        }).setNegativeButton("Cancel", null).create());
    }
}
