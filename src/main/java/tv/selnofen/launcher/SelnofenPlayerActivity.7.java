package tv.selnofen.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.text.Cue;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SelnofenPlayerActivity extends Activity {
    private ExoPlayer player;
    private PlayerView video;
    private LinearLayout error;
    private Request request;
    private boolean rendered;
    private boolean manualSubtitleChoice;
    private boolean subtitlesOff;
    private TextView subtitleStatus;
    private final PlayerChromePolicy.DialogPlayback dialogPlayback =
            new PlayerChromePolicy.DialogPlayback();
    private List<PlayerSessionPolicy.Chapter> chapters = new ArrayList<>();
    private List<PlayerSessionPolicy.Segment> segments = new ArrayList<>();
    private PlayerSessionPolicy.Segment editingSegment;
    private long sleepDeadline;
    private int sleepMinutes;
    private boolean sleepAtEpisodeEnd;
    private boolean audioTrackApplied;
    private boolean textTrackApplied;
    private boolean manualAudioChoice;
    private float uiScale;
    private SubtitlePreferences subtitlePreferences;
    private AddonSubtitles.Option selectedSubtitle;
    private boolean selnofenChrome;
    private String selectedAudioLabel = "";
    private String selectedSubtitleLabel = "";
    private String selectedSubtitleLanguage = "";
    private String selectedAudioLanguage = "";
    private String videoDecoderName = "";
    private List<Cue> embeddedCues = Collections.emptyList();
    private String addonCaption = "";
    private List<TimedSubtitles.Cue> externalCues = Collections.emptyList();
    private String pendingEpisodeId = "";

    private void aspectRatio() {
        showBottom(new AlertDialog.Builder(this).setTitle("Aspect ratio")
                .setSingleChoiceItems(PlayerChromePolicy.ASPECTS, PlayerUiPreferences
                        .aspect(this), (dialog, which) -> {
                    PlayerUiPreferences.aspect(this, which);
                    // which indexes both ASPECTS and this array, so their order must agree.
                    queueCloudPreference("aspect", new String[]{"fit", "fill", "stretch"}[which]);
                    applyAspect();
                    dialog.dismiss();
                    video.requestFocus();
                }).setNegativeButton("Back", null).create());
    }

    private void restartVideo() {
        // Only seekable items can restart; live or unseekable streams get a message instead.
        if (player == null || !player.isCurrentMediaItemSeekable()) {
            Toast.makeText(this, "This stream cannot seek to the beginning.", Toast.LENGTH_LONG)
                    .show();
            return;
        }
        showBottom(new AlertDialog.Builder(this).setTitle("Restart video?")
                .setMessage("Start this video again from the beginning?")
                .setPositiveButton("Restart", (dialog, which) -> {
                    // The player may have been released before the confirmation is clicked.
                    if (player != null) {
                        player.seekTo(0);
                        player.play();
                        video.requestFocus();
                    }
                }).setNegativeButton("Back", null).create());
    }

    private void sleepTimer() {
        int[] minutes = {0, 5, 15, 30, 45, 60, 90, 120};
        int selected = 0;
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < minutes.length; i++) {
            labels.add(minutes[i] == 0 ? "Off"
                    : minutes[i] + " minutes");
            // A minute entry is preselected only when the timer is not set to stop at the end of
            // the episode.
            if (!sleepAtEpisodeEnd && sleepMinutes == minutes[i]) selected = i;
        }
        // "End of episode" is offered only when a next episode exists and the item is not live, so
        // its index is always minutes.length.
        boolean episodeRunning = adjacentEpisode(1) != null
                && player != null && !player.isCurrentMediaItemLive();
        if (episodeRunning) {
            labels.add("End of episode");
            if (sleepAtEpisodeEnd) selected = labels.size() - 1;
        }
        String status = sleepDeadline > 0
                ? " · " + PlayerChromePolicy.time(Math.max(0,
                sleepDeadline - SystemClock.elapsedRealtime())) + " left"
                : "";
        showBottom(new AlertDialog.Builder(this).setTitle("Sleep timer" + status)
                .setSingleChoiceItems(labels.toArray(new String[0]), selected,
                        (dialog, which) -> {
                            // The entry after the minute choices stops at the end of the episode
                            sleepAtEpisodeEnd = which == minutes.length;
                            // Minute labels occupy indexes 0 to minutes.length - 1, so which maps
                            // straight into minutes.
                            sleepMinutes = sleepAtEpisodeEnd ? 0 : minutes[which];
                            sleepDeadline = PlayerChromePolicy.sleepDeadline(
                                    SystemClock.elapsedRealtime(), sleepMinutes);
                            if (sleepAtEpisodeEnd) pendingEpisodeId = "";
                            updateChrome(); dialog.dismiss(); video.requestFocus();
                            Toast.makeText(this, sleepAtEpisodeEnd
                                            ? "Playback will stop after this episode."
                                            : sleepMinutes == 0 ? "Sleep timer off."
                                            : "Playback will pause in " + sleepMinutes
                                            + " minutes. Leaving the player cancels this timer.",
                                    Toast.LENGTH_LONG).show();
                        }).setNegativeButton("Back", null).create());
    }

    private static String formatInfo(Format format, boolean audio) {
        // Formats are null until tracks are known.
        if (format == null) return "Not available yet";
        StringBuilder value = new StringBuilder(PlayerChromePolicy.mime(
                format.sampleMimeType));
        if (audio) {
            // Unknown numeric fields are negative, such as Format.NO_VALUE, and are left out.
            if (format.channelCount > 0)
                value.append(" · ").append(format.channelCount).append(" channels");
            if (format.sampleRate > 0)
                value.append(" · ").append(format.sampleRate).append(" Hz");
            String language = PlayerChromePolicy.language(format.language);
            if (!language.isEmpty()) value.append(" · ").append(language);
        } else {
            if (format.width > 0 && format.height > 0)
                value.append(" · ").append(format.width).append('×')
                        .append(format.height);
            if (format.frameRate > 0)
                value.append(" · ").append(String.format(
                        java.util.Locale.US, "%.2f fps", format.frameRate));
        }
        // Bitrate is in bits per second: 5_500_000 shows "5.5 Mb/s"; Locale.US keeps the decimal
        // point.
        if (format.bitrate > 0)
            value.append(" · ").append(String.format(java.util.Locale.US,
                    "%.1f Mb/s", format.bitrate / 1_000_000f));
        return value.toString();
    }

    private void playbackInfo() {
        if (player == null) return;
        String info = "Video\n" + formatInfo(player.getVideoFormat(), false)
                + (videoDecoderName.isEmpty() ? "" : "\nDecoder · " + videoDecoderName)
                + "\n\nAudio\n"
                + formatInfo(player.getAudioFormat(), true)
                + "\n\nPlayback speed\n" + player.getPlaybackParameters().speed + "×"
                + "\n\nBuffered ahead\n" + PlayerChromePolicy.time(Math.max(0,
                player.getBufferedPosition() - player.getCurrentPosition()));
        showBottom(new AlertDialog.Builder(this).setTitle("Playback information")
                .setMessage(info).setPositiveButton("Done", null).create());
    }

    private void updateChrome() {
        // Chrome views exist only in the Selnofen layout.
        if (!selnofenChrome || player == null) return;
        Format video_format = player.getVideoFormat();
        Format audio_format = player.getAudioFormat();
        // A 2160-pixel-high video shows "2160p".
        String quality = video_format != null && video_format.height > 0
                ? video_format.height + "p" : "Loading video details";
        if (video_format != null && video_format.colorInfo != null) {
            // ST2084 (PQ) transfer is labelled HDR10 and HLG as HLG; other transfers add nothing.
            if (video_format.colorInfo.colorTransfer == C.COLOR_TRANSFER_ST2084)
                quality += " · HDR10";
            else if (video_format.colorInfo.colorTransfer == C.COLOR_TRANSFER_HLG)
                quality += " · HLG";
        }
        String audio = audio_format == null ? "" : PlayerChromePolicy.mime(
                audio_format.sampleMimeType);
        // An "audio/" prefix is dropped and the rest upper-cased, so "audio/ac3" reads "AC3"; an
        // unknown format adds nothing.
        if (!audio.isEmpty() && !"Unknown format".equals(audio))
            audio = audio.replace("audio/", "").toUpperCase(java.util.Locale.US);
        else audio = "";
        ((TextView) video.findViewById(R.id.selnofen_player_metadata)).setText(
                quality + (audio.isEmpty() ? "" : " · " + audio));
        long duration = player.getDuration();
        long position = player.getCurrentPosition();
        TextView ends = video.findViewById(R.id.selnofen_player_ends);
        // Duration is negative while unknown, so no end time is shown then.
        if (duration > 0) {
            // The end time is the wall clock plus the remaining time scaled by playback speed.
            long wall = System.currentTimeMillis() + PlayerChromePolicy.wallRemaining(
                    position, duration, player.getPlaybackParameters().speed);
            // "24h" and "12h" force a pattern; any other setting follows the system time format.
            java.text.DateFormat clock = "24h".equals(Prefs.clockFormat())
                    ? new java.text.SimpleDateFormat("HH:mm", Ui.locale())
                    : "12h".equals(Prefs.clockFormat())
                    ? new java.text.SimpleDateFormat("h:mm a", Ui.locale())
                    : android.text.format.DateFormat.getTimeFormat(this);
            // While paused the end time would drift, so "Paused" is shown instead.
            ends.setText(player.getPlayWhenReady() ? "Ends " + clock.format(new java.util.Date(wall)) : "Paused");
        } else ends.setText(player.isCurrentMediaItemLive() ? "LIVE" : "");
        video.findViewById(R.id.selnofen_player_restart).setEnabled(player.isCurrentMediaItemSeekable());
        // With 61 seconds left this shows "2m"; an expired deadline shows "0m".
        TextView sleep = video.findViewById(R.id.selnofen_player_sleep);
        // Remaining sleep time rounded up to whole minutes
        sleep.setText(sleepAtEpisodeEnd ? "Sleep · End"
                : sleepDeadline > 0 ? "Sleep · " + ((Math.max(0,
                sleepDeadline - SystemClock.elapsedRealtime()) + 59999) / 60000) + "m"
                : "Sleep");
        boolean live = player.isCurrentMediaItemLive();
        // Only supported audio tracks count toward showing the audio button.
        int audioTracks = 0;
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() == C.TRACK_TYPE_AUDIO)
                for (int i = 0; i < group.length; i++)
                    if (group.isTrackSupported(i)) audioTracks++;
        }
        video.findViewById(androidx.media3.ui.R.id.exo_audio_track).setVisibility(
                audioTracks > 0 ? View.VISIBLE : View.GONE);
        // The sources button needs more than one source to choose between.
        video.findViewById(R.id.selnofen_player_sources).setVisibility(request.sources.size() > 1
                ? View.VISIBLE : View.GONE);
        video.findViewById(R.id.selnofen_player_quality).setVisibility(
                qualitySources().size() > 1 || adaptiveQualityCount() > 1
                        ? View.VISIBLE : View.GONE);
        video.findViewById(R.id.selnofen_player_episodes).setVisibility(!live
                && episodesAvailable() ? View.VISIBLE : View.GONE);
        video.findViewById(R.id.selnofen_player_chapters).setVisibility(
                !live && chapters.size() > 1 ? View.VISIBLE : View.GONE);
        video.findViewById(R.id.selnofen_player_grab).setVisibility(
                rendered ? View.VISIBLE : View.GONE);
        video.findViewById(R.id.selnofen_player_previous).setVisibility(!live
                && adjacentEpisode(-1) != null ? View.VISIBLE : View.GONE);
        video.findViewById(R.id.selnofen_player_next).setVisibility(!live
                && adjacentEpisode(1) != null ? View.VISIBLE : View.GONE);
        // Segments need a known duration and are hidden for trailers and live items.
        video.findViewById(R.id.selnofen_player_segments).setVisibility(!request.trailer()
                && !live && duration > 0 ? View.VISIBLE : View.GONE);
        View timeline = video.findViewById(androidx.media3.ui.R.id.exo_progress);
        timeline.setVisibility(live ? View.GONE : View.VISIBLE);
        timeline.setFocusable(!live);
        // Only the custom timeline view can draw chapters and segments.
        if (timeline instanceof PlayerTimelineView) ((PlayerTimelineView) timeline).decorate(
                chapters, segments, editingSegment,
                PlayerUiPreferences.integer(this, "timeline_style", 0), player.isPlaying());
    }

    private TextView addButton(String text, Runnable action) {
        TextView button = TvUi.button(this, uiScale, text, v -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = 14;
        error.addView(button, params);
        return button;
    }

    private void stremio() {
        try {
            // The detail path uses the part of videoId before the first colon, then the full
            // videoId.
            Intent direct = new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "stremio:///detail/" + request.type + "/" + request.videoId.split(":")[0]
                            + "/" + request.videoId))
                    .setPackage("com.stremio.one");
            // The player closes only after the launch succeeds; if that app is missing,
            // startActivity throws and the catch reports it.
            startActivity(direct); finish();
        } catch (Exception e) {
            fail("Stremio is not installed. Choose another stream.");
        }
    }

    private void tracks(int type) {
        if (type == C.TRACK_TYPE_TEXT) subtitleMenu();
        else trackChoices(type, Collections.emptyList());
    }

    private void trackChoices(int type, List<AddonSubtitles.Option> addonOptions) {
        if (player == null) return;
        // The play state is captured before pausing, so dismissing the dialog resumes only when
        // dialogPlayback says playback was running.
        long capture = dialogPlayback.capture(player.getPlayWhenReady());
        player.pause();
        List<String> labels = new ArrayList<>();
        List<TrackSelectionOverride> overrides = new ArrayList<>();
        labels.add(type == C.TRACK_TYPE_TEXT ? "Subtitles off" : "Automatic");
        overrides.add(null);
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() != type) continue;
            for (int i = 0; i < group.length; i++) {
                if (!group.isTrackSupported(i)) continue;
                Format format = group.getTrackFormat(i);
                // Label falls back from track label to language code to a 1-based "Track n".
                String label = format.label != null ? format.label : format.language != null
                        ? format.language : "Track " + (i + 1);
                // "und" marks an undetermined language and gets no English name; the name is also
                // skipped when the label already equals it.
                if (format.language != null && !format.language.equals("und")) {
                    String language = java.util.Locale.forLanguageTag(format.language)
                            .getDisplayLanguage(java.util.Locale.ENGLISH);
                    if (!language.isEmpty() && !label.equalsIgnoreCase(language))
                        label += " · " + language;
                }
                labels.add((group.isTrackSelected(i) ? "✓ " : "") + label);
                overrides.add(new TrackSelectionOverride(group.getMediaTrackGroup(), i));
            }
        }
        List<AddonSubtitles.Option> sourceOptions = new ArrayList<>();
        // sourceOptions starts as a run of nulls, one per entry already in overrides, so labels,
        // overrides and sourceOptions stay index-aligned through every later insert.
        for (int i = 0; i < overrides.size(); i++) sourceOptions.add(null);
        List<AddonSubtitles.Option> sortedAddonOptions = new ArrayList<>(addonOptions);
        // AI subtitles first, then Selnofen's own, then the rest
        sortedAddonOptions.sort(java.util.Comparator.comparingInt(option ->
                !option.aiEndpoint.isEmpty() ? 0
                        : option.label.startsWith("Selnofen Subtitles ·") ? 1 : 2));
        // Add-on entries go in at index 1 onward, after the off/automatic entry and ahead of the
        // embedded tracks, keeping their sorted order.
        int firstAddon = 1;
        for (AddonSubtitles.Option option : sortedAddonOptions) {
            // A match needs a non-empty AI endpoint or URL, so two options with empty values never
            // count as the current choice.
            boolean selected = selectedSubtitle != null
                    && (!option.aiEndpoint.isEmpty()
                    && option.aiEndpoint.equals(selectedSubtitle.aiEndpoint)
                    || !option.url.isEmpty() && option.url.equals(selectedSubtitle.url));
            labels.add(firstAddon, (selected ? "✓ " : "") + option.label);
            overrides.add(firstAddon, null);
            sourceOptions.add(firstAddon, option);
            firstAddon++;
        }
        // Translation entries appear only for subtitles and never for trailers.
        boolean translation = type == C.TRACK_TYPE_TEXT && !request.trailer();
        // The two translation entries are inserted at 1 and 2, shifting all other entries down;
        // the click handler relies on these fixed positions.
        if (translation) {
            String target = subtitlePreferences.translationTarget;
            labels.add(1, "Translate with Selnofen");
            overrides.add(1, null); sourceOptions.add(1, null);
            labels.add(2, "Add-on translation language · " + (target.isEmpty()
                    ? "Selnofen.tv setting" : SubtitleSelection.name(target)));
            overrides.add(2, null); sourceOptions.add(2, null);
        }
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(type == C.TRACK_TYPE_TEXT
                        ? "Subtitles · embedded & add-ons" : "Audio")
                .setItems(labels.toArray(new String[0]), (d, which) -> {
                    // The player can be released while the dialog is open.
                    if (player == null) return;
                    if (translation && which == 1) {
                        directSubtitleMenu(addonOptions); return;
                    }
                    if (translation && which == 2) {
                        translationLanguage(); return;
                    }
                    // Any text choice drops the previous add-on subtitle state before the new
                    // choice is applied.
                    if (type == C.TRACK_TYPE_TEXT) {
                        stopSubtitleWorker();
                        selectedSubtitle = null; externalCues = Collections.emptyList();
                        addonCaption = ""; subtitleStatus.setVisibility(View.GONE);
                        manualSubtitleChoice = true; subtitlesOff = which == 0;
                        selectedSubtitleLanguage = ""; selectedSubtitleLabel = "";
                        textTrackApplied = true;
                        if (overrides.get(which) != null) {
                            // Each override is built with a single track index, so index 0 is the
                            // chosen track.
                            Format format = overrides.get(which).mediaTrackGroup.getFormat(
                                    overrides.get(which).trackIndices.get(0));
                            selectedSubtitleLanguage = PlayerChromePolicy.language(format.language);
                            selectedSubtitleLabel = format.label == null ? "" : format.label;
                        }
                        // Turning subtitles off also clears embedded cues already on screen.
                        if (which == 0) embeddedCues = Collections.emptyList();
                        // An add-on subtitle returns before the track parameters are rebuilt, so
                        // the embedded text selection is left as it was.
                        if (sourceOptions.get(which) != null) {
                            selectedSubtitleLanguage = PlayerChromePolicy.language(sourceOptions.get(which).language);
                            selectAddonSubtitle(sourceOptions.get(which));
                            return;
                        }
                    }
                    // Overrides of this type are always cleared first. Text is disabled only for
                    // entry 0; audio "Automatic" just drops the override and lets the player
                    // choose.
                    TrackSelectionParameters.Builder parameters = player.getTrackSelectionParameters()
                            .buildUpon().clearOverridesOfType(type).setTrackTypeDisabled(
                                    type, type == C.TRACK_TYPE_TEXT && which == 0);
                    if (overrides.get(which) != null) parameters.addOverride(overrides.get(which));
                    if (type == C.TRACK_TYPE_AUDIO) {
                        // Only a specific audio track counts as a manual choice; picking
                        // "Automatic" resets it along with the stored language and label.
                        manualAudioChoice = overrides.get(which) != null;
                        selectedAudioLanguage = ""; selectedAudioLabel = "";
                        if (manualAudioChoice) {
                            Format format = overrides.get(which).mediaTrackGroup.getFormat(
                                    overrides.get(which).trackIndices.get(0));
                            selectedAudioLanguage = PlayerChromePolicy.language(format.language);
                            selectedAudioLabel = format.label == null ? "" : format.label;
                        }
                        audioTrackApplied = true;
                    }
                    player.setTrackSelectionParameters(parameters.build());
                    renderCaptions();
                }).setOnDismissListener(d -> {
                    if (player != null && dialogPlayback.shouldResume(capture)) player.play();
                    video.requestFocus();
                }).create();
        showBottom(dialog);
    }
}
