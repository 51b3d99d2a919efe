package tv.selnofen.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.MediaRouteButton;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioDeviceInfo;
import android.media.MediaRouter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.ui.PlayerView;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import tv.selnofen.player.audio.PlayerAudioOutput;

public class SelnofenPlayerActivity extends Activity {
    private PlayerSessionPolicy.Segment editingSegment;
    private boolean failed;
    private float k;
    private byte[] pendingGrab;
    private boolean percentPending;
    private ExoPlayer player;
    private long position;
    private int preferredAudioDeviceId;
    private Request request;
    private PlayerView video;
    private final PlayerSessionPolicy.Transitions transitions =
            new PlayerSessionPolicy.Transitions();
    private final PlayerChromePolicy.DialogPlayback dialogPlayback = new PlayerChromePolicy.DialogPlayback();
    private List<PlayerSessionPolicy.Segment> manualSegments = new ArrayList<>();
    private List<PlayerSessionPolicy.Segment> segments = new ArrayList<>();
    private boolean wantsPlay = true;
    private final Handler main = new Handler(Looper.getMainLooper());
    private String pendingGrabOwner = "";
    private List<PlayerSessionPolicy.Segment> cloudSegments = new ArrayList<>();

    private void savedFrames() {
        AccountState owner = request.owner;
        File folder = grabFolder(owner);
        File[] files =
                folder.listFiles((dir, name) -> name.matches("[0-9]+\\.jpg"));
        // listFiles returns null when the folder does not exist; in that case, as with no matching
        // files, no dialog is shown.
        if (files == null || files.length == 0) return;
        // Newest first, so the 100-entry cap below hides only the oldest frames.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
        int count = Math.min(100, files.length);
        CharSequence[] labels = new CharSequence[count];
        DateFormat formatter =
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Ui.locale());
        for (int index = 0; index < count; index++) {
            labels[index] = formatter.format(new Date(files[index].lastModified()));
        }
        showBottom(new AlertDialog.Builder(this)
                .setTitle("Saved frames · this account")
                .setItems(labels, (dialog, index) -> {
                    File file = files[index];
                    // Decode the frame off the UI thread: a large file would otherwise stall this
                    // screen while the image is loaded.
                    new Thread(() -> {
                        Bitmap frame = BitmapFactory.decodeFile(file.getAbsolutePath());
                        main.post(() -> {
                            // The post can run after the account switched or the screen closed. It
                            // also skips files that fail to decode.
                            if (frame == null || isDestroyed() || !ownerCurrent(owner)) return;
                            ImageView image = new ImageView(this);
                            image.setImageBitmap(frame);
                            image.setAdjustViewBounds(true);
                            showBottom(new AlertDialog.Builder(this).setTitle(labels[index])
                                    .setView(image)
                                    .setPositiveButton("Save a copy…", (saved, which) -> {
                                        try { saveGrab(Files.readAllBytes(file.toPath()), owner); }
                                        catch (Exception failed) { }
                                    })
                                    .setNeutralButton("Delete", (saved, which) -> {
                                        // The account is checked again at click time, so a frame
                                        // from another account is never deleted.
                                        if (ownerCurrent(owner)) file.delete();
                                    })
                                    .setNegativeButton("Done", null)
                                    .create());
                        });
                    }, "player-saved-frame-view").start();
                })
                .setNegativeButton("Back", null)
                .create());
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // The parameter named request shadows the field, so the field is reached as this.request
        // below. Only results for request code 731 are handled here.
        if (request != 731) return;
        // pendingGrab is taken and cleared before any check, so a cancelled or rejected result can
        // never let a later result write an older frame.
        byte[] bytes = pendingGrab;
        pendingGrab = null;
        // Only the owner who asked for the save may receive the frame: the account must still be
        // current and match pendingGrabOwner, or the bytes are dropped.
        if (result != RESULT_OK || data == null || data.getData() == null || bytes == null
                || this.request == null || !ownerCurrent(this.request.owner)
                || !this.request.owner.uid.equals(pendingGrabOwner)) return;
        Uri uri = data.getData();
        AccountState owner = this.request.owner;
        // Writing a large frame to a SAF document is IO; keep it off the UI thread.
        new Thread(() -> {
            boolean ok = false;
            try {
                // The account is checked again on the worker thread, since it may have changed
                // between the result and the write.
                if (ownerCurrent(owner)) {
                    try (OutputStream output = getContentResolver().openOutputStream(uri)) {
                        if (output != null) { output.write(bytes); ok = true; }
                    }
                }
            } catch (Exception ignored) { }
            // Copied into an effectively final local so the posted lambda can read it.
            boolean written = ok;
            main.post(() -> {
                if (!isDestroyed() && ownerCurrent(owner)) Toast.makeText(this,
                        written ? "Frame saved." : "Couldn't save the frame.", Toast.LENGTH_LONG)
                        .show();
            });
        }, "player-frame-save").start();
    }

    private void segmentMenu() {
        // Segments need a known, finite duration, so live and unknown-length items get no menu.
        if (player == null || player.getDuration() <= 0 || player.isCurrentMediaItemLive()) return;
        List<CharSequence> labels = new ArrayList<>();
        List<PlayerSessionPolicy.Segment> targets = new ArrayList<>();
        labels.add("Add my segment");
        // A null target is paired with the Add label, keeping targets and labels aligned index for
        // index.
        targets.add(null);
        for (PlayerSessionPolicy.Segment segment : manualSegments) {
            labels.add("My " + segment.kind + " · " + PlayerChromePolicy.time(segment.start) + "–"
                    + PlayerChromePolicy.time(segment.end));
            targets.add(segment);
        }
        for (PlayerSessionPolicy.Segment segment : segments) {
            // Entries already listed as a private segment are not shown twice.
            if (manualSegments.contains(segment)) continue;
            labels.add("Copy " + segment.kind + " · " + PlayerChromePolicy.time(segment.start) + "–"
                    + PlayerChromePolicy.time(segment.end));
            targets.add(segment);
        }
        showBottom(new AlertDialog.Builder(this)
                .setTitle("Skip segments · private markers")
                .setItems(labels.toArray(new String[0]), (dialog, index) -> segmentEditor(targets.get(index)))
                .setNegativeButton("Back", null)
                .create());
    }

    private void segmentEditor(PlayerSessionPolicy.Segment source) {
        ExoPlayer active = player;
        if (active == null) return;
        long duration = active.getDuration();
        // Pause while editing; the dismiss listener resumes if playback was running.
        long paused = dialogPlayback.capture(active.getPlayWhenReady());
        active.pause();
        String[] kinds = {"intro", "recap", "credits", "preview"};
        // An unknown kind gives indexOf -1, which Math.max turns into intro. A new segment
        // defaults to credits (index 2) when the playhead is at or past half the duration,
        // otherwise to intro.
        final int[] type = {Math.max(0, source == null
                ? active.getCurrentPosition() >= duration * 0.5 ? 2 : 0
                : Arrays.asList(kinds).indexOf(source.kind))};
        // A new segment runs from the playhead for 60 seconds, clamped to the duration. For
        // example, at 100000 ms in a 130000 ms video it spans 100000–130000.
        final long[] bounds = {
                source == null ? active.getCurrentPosition() : source.start,
                source == null ? Math.min(duration, active.getCurrentPosition() + 60_000) : source.end};
        // Scrollable container so every editor button stays reachable.
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(24 * k);
        layout.setPadding(pad, 0, pad, 0);
        ScrollView scroller = new ScrollView(this);
        scroller.addView(layout);
        scroller.setLayoutParams(new ViewGroup.LayoutParams(-1,
                Math.round(500 * k)));
        TextView summary = TvUi.text(this, k, 21, Ui.medium, -1);
        layout.addView(summary);
        final TextView[] editorButtons = new TextView[9];
        // editingSegment holds the draft so updateChrome can show it while editing. It is cleared
        // again on dismiss.
        Runnable update = () -> {
            editingSegment = new PlayerSessionPolicy.Segment(
                    kinds[type[0]], bounds[0], bounds[1]);
            summary.setText(kinds[type[0]] + " · " + PlayerChromePolicy.time(bounds[0])
                    + " → " + PlayerChromePolicy.time(bounds[1]));
            updateChrome();
        };
        String[] actions = {"Type", "Start = current time", "End = current time",
                "Start earlier −0.5s", "Start later +0.5s", "End earlier −0.5s",
                "End later +0.5s", "Preview start", "Preview end"};
        for (int index = 0; index < actions.length; index++) {
            final int action = index;
            layout.addView(editorButtons[index] = TvUi.button(this, k, actions[index], button -> {
                ExoPlayer player = this.player;
                if (player == null) return;
                // The nudges move a bound by 500 ms and keep it within 0..duration. Start and end
                // are not ordered here; PlayerSessionPolicy.valid checks that on save.
                if (action == 0) type[0] = (type[0] + 1) % kinds.length;
                else if (action == 1) bounds[0] = player.getCurrentPosition();
                else if (action == 2) bounds[1] = player.getCurrentPosition();
                else if (action == 3) bounds[0] = Math.max(0L, bounds[0] - 500L);
                else if (action == 4) bounds[0] = Math.min(duration, bounds[0] + 500L);
                else if (action == 5) bounds[1] = Math.max(0L, bounds[1] - 500L);
                else if (action == 6) bounds[1] = Math.min(duration, bounds[1] + 500L);
                else player.seekTo(action == 7 ? bounds[0] : Math.max(bounds[0], bounds[1] - 2_000L));
                update.run();
            }));
        }
        AlertDialog editor = new AlertDialog.Builder(this)
                .setTitle("Edit skip segment")
                .setView(scroller)
                .setPositiveButton("Save", null)
                .setNegativeButton("Back", null)
                .setNeutralButton(manualSegments.contains(source) ? "Delete" : null, null)
                .setOnDismissListener(dialog -> {
                    editingSegment = null;
                    // This reads the field, not active, because the player may have been rebuilt
                    // while the dialog was open. It resumes only if playback was running when the
                    // editor opened.
                    if (player != null && dialogPlayback.shouldResume(paused))
                        player.play();
                    updateChrome();
                    video.requestFocus();
                }).create();
        showBottom(editor);
        // The Save listener is attached to the shown button rather than passed to the builder, so
        // invalid bounds, the 16 limit or a failed store leave the editor open with a message in
        // the summary.
        editor.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(button -> {
            PlayerSessionPolicy.Segment edited =
                    new PlayerSessionPolicy.Segment(kinds[type[0]], bounds[0], bounds[1]);
            if (!PlayerSessionPolicy.valid(edited, duration)) {
                summary.setText("Invalid bounds. Intro/recap must finish in the first 60%; credits/preview start in the last half. Minimum 5 seconds.");
                return;
            }
            // Changes go into a copy; manualSegments is replaced only after the store accepts the
            // new list, so a failed save leaves memory and storage matching.
            List<PlayerSessionPolicy.Segment> updated = new ArrayList<>(manualSegments);
            updated.remove(source);
            updated.add(edited);
            // The limit is checked after the edited segment replaces its source, so editing an
            // existing marker still works when there are already 16.
            if (updated.size() > 16) {
                summary.setText("Maximum 16 private segments per video.");
                return;
            }
            if (!PlayerSegmentStore.save(this, request.owner, request.videoId, duration, updated)) {
                summary.setText("Couldn't save. Please try again.");
                return;
            }
            manualSegments = updated;
            rebuildSegments();
            queueCloudSegments(duration);
            editor.dismiss();
        });
        if (manualSegments.contains(source)) editor.getButton(DialogInterface.BUTTON_NEUTRAL)
                .setOnClickListener(button -> {
                    List<PlayerSessionPolicy.Segment> updated = new ArrayList<>(manualSegments);
                    updated.remove(source);
                    if (!PlayerSegmentStore.save(this, request.owner, request.videoId, duration, updated))
                        return;
                    manualSegments = updated;
                    // The cloud copy with the same key is dropped too, so the queued cloud list no
                    // longer carries the deleted marker.
                    cloudSegments.removeIf(item -> item.key().equals(source.key()));
                    queueCloudSegments(duration);
                    editor.dismiss();
                });
        update.run();
        // The first editor button takes focus so a remote's D-pad lands inside the dialog.
        editorButtons[0].requestFocus();
    }

    /**
     * True only when a software-only decoder supports the current video format. Any error from the
     * codec query counts as unavailable.
     */
    private boolean softwareDecoderAvailable() {
        if (player == null || player.getVideoFormat() == null) return false;
        try {
            for (MediaCodecInfo decoder : MediaCodecSelector.DEFAULT.getDecoderInfos(
                    player.getVideoFormat().sampleMimeType, false, false))
                if (decoder.softwareOnly && decoder.isFormatSupported(this, player.getVideoFormat()))
                    return true;
        } catch (Exception ignored) { }
        return false;
    }

    private void decoderMenu() {
        if (!softwareDecoderAvailable()) return;
        Request owner = request;
        long token = transitions.capture(owner);
        showBottom(new AlertDialog.Builder(this).setTitle("Decoder preference")
                .setSingleChoiceItems(new String[]{"Auto · hardware preferred", "Prefer software · may be slower"},
                        PlayerUiPreferences.enabled(this, "software_decoder", false) ? 1 : 0, (dialog, value) -> {
                            // A stale choice is ignored: the transition token must still be valid
                            // and the same request must be playing.
                            if (transitions.begin(owner, token) < 0 || request != owner || player == null) return;
                            PlayerUiPreferences.setEnabled(this, "software_decoder", value == 1);
                            dialog.dismiss();
                            // Called while the old player still exists, before it is released.
                            captureTrackLanguages();
                            // Position and play state are read before release() and assigned after
                            // it, so the rebuilt player resumes at the same point and in the same
                            // state.
                            long resume = player.getCurrentPosition();
                            boolean playing = player.getPlayWhenReady();
                            release();
                            position = resume;
                            wantsPlay = playing;
                            percentPending = false;
                            failed = false;
                            startPlayer();
                        })
                .setNegativeButton("Back", null).create());
    }

    /**
     * Output choice is offered when devices are listed, when there is more than the default media
     * route, or when sound settings can be opened.
     */
    private boolean audioOutputAvailable() {
        if (!PlayerAudioOutput.devices(this).isEmpty()) return true;
        MediaRouter router = (MediaRouter) getSystemService(Context.MEDIA_ROUTER_SERVICE);
        return router != null && router.getRouteCount() > 1
                || new Intent(Settings.ACTION_SOUND_SETTINGS).resolveActivity(getPackageManager()) != null;
    }

    private void audioOutputMenu() {
        if (player == null) return;
        List<AudioDeviceInfo> outputs = PlayerAudioOutput.devices(this);
        List<CharSequence> labels = new ArrayList<>();
        labels.add("System default");
        int checked = 0;
        for (int index = 0; index < outputs.size(); index++) {
            labels.add(PlayerAudioOutput.label(outputs.get(index)));
            if (outputs.get(index).getId() == preferredAudioDeviceId) checked = index + 1;
        }
        showBottom(new AlertDialog.Builder(this)
                .setTitle("Preferred audio output")
                .setSingleChoiceItems(labels.toArray(new String[0]), checked, (dialog, index) -> {
                    if (player == null) return;
                    // Label 0 is the system default, so device i is shown at label i + 1. Id 0 is
                    // stored for the default.
                    AudioDeviceInfo output = index == 0 ? null : outputs.get(index - 1);
                    player.setPreferredAudioDevice(output);
                    preferredAudioDeviceId = output == null ? 0 : output.getId();
                    dialog.dismiss();
                }).setNeutralButton("Android routes", (dialog, which) -> androidAudioRouteMenu())
                .setPositiveButton("Done", null).create());
    }

    private void androidAudioRouteMenu() {
        MediaRouter router = (MediaRouter) getSystemService(Context.MEDIA_ROUTER_SERVICE);
        if (router != null && router.getRouteCount() > 1) {
            MediaRouteButton button = new MediaRouteButton(this);
            button.setRouteTypes(MediaRouter.ROUTE_TYPE_LIVE_AUDIO | MediaRouter.ROUTE_TYPE_LIVE_VIDEO);
            button.setContentDescription("Select Android audio output");
            showBottom(new AlertDialog.Builder(this)
                    .setTitle("Android audio output")
                    .setView(button)
                    .setPositiveButton("Done", null)
                    .create());
            button.requestFocus();
            // Opens the route chooser at once, so the user does not have to press the button
            // again.
            button.performClick();
            return;
        }
        Intent settings = new Intent(Settings.ACTION_SOUND_SETTINGS);
        // Settings are opened only if some activity resolves the intent, which avoids
        // ActivityNotFoundException.
        if (settings.resolveActivity(getPackageManager()) != null) startActivity(settings);
    }

    private void toggleMute() {
        if (player == null) return;
        int currentPercent = Math.round(player.getVolume() * 100);
        if (currentPercent > 0) {
            PlayerUiPreferences.setInteger(this, "previous_volume", currentPercent);
            PlayerUiPreferences.setInteger(this, "volume", 0);
            player.setVolume(0f);
        } else {
            int restored = PlayerUiPreferences.integer(this, "previous_volume", 100);
            // Unmuting restores at least 1% and at most 100%. For example, a stored 0 gives 1 and
            // a stored 250 gives 100.
            restored = Math.max(1, Math.min(100, restored));
            PlayerUiPreferences.setInteger(this, "volume", restored);
            player.setVolume(restored / 100f);
        }
    }

    private void volumeMenu() {
        if (player == null) return;
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView value = TvUi.text(this, k, 22, Ui.medium, -1);
        layout.addView(value);
        SeekBar bar = new SeekBar(this);
        bar.setMax(100);
        bar.setProgress(Math.round(player.getVolume() * 100));
        layout.addView(bar);
        value.setText("Volume · " + bar.getProgress() + "%");
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                value.setText("Volume · " + progress + "%");
                // The setProgress call above reports fromUser false, so opening the menu neither
                // changes the volume nor saves it.
                if (fromUser && player != null) {
                    player.setVolume(progress / 100f);
                    PlayerUiPreferences.setInteger(SelnofenPlayerActivity.this, "volume", progress);
                }
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        showBottom(new AlertDialog.Builder(this)
                .setTitle("Player volume").setView(layout)
                .setNeutralButton(player.getVolume() == 0 ? "Unmute" : "Mute", (dialog, which) -> toggleMute())
                .setPositiveButton("Done", null).create());
        bar.requestFocus();
    }

    private void seekStepMenu() {
        int[] values = {5, 10, 15, 30, 60};
        String[] labels = {"5 seconds", "10 seconds", "15 seconds", "30 seconds", "60 seconds"};
        int selected = PlayerSessionPolicy.seekStep(
                PlayerUiPreferences.integer(this, "seek_step", 10));
        showBottom(new AlertDialog.Builder(this)
                .setTitle("Skip interval · next player open")
                .setSingleChoiceItems(labels, Arrays.binarySearch(values, selected),
                        (dialog, which) -> {
                            PlayerUiPreferences.setInteger(this, "seek_step", values[which]);
                            queueCloudPreference("seekStep", values[which]);
                            dialog.dismiss();
                        })
                .setNegativeButton("Back", null).create());
    }

    private void timelineStyleMenu() {
        showBottom(new AlertDialog.Builder(this)
                .setTitle("Timeline appearance")
                .setSingleChoiceItems(PlayerTimelineView.STYLES,
                        PlayerUiPreferences.integer(this, "timeline_style", 0), (dialog, which) -> {
                            PlayerUiPreferences.setInteger(this, "timeline_style", which);
                            // which indexes both PlayerTimelineView.STYLES and
                            // PlayerCloudState.STYLES, so the two arrays must keep the same order
                            // and length.
                            queueCloudPreference("timelineStyle", PlayerCloudState.STYLES[which]);
                            updateChrome();
                            dialog.dismiss();
                        })
                .setNegativeButton("Back", null).create());
    }

    /**
     * The delay is saved per account and per source file: video id, addon, filename and hash are
     * joined with newlines, so the same video from another source keeps its own delay.
     */
    private String subtitleTimingKey() {
        return "subtitle_delay_" + PlayerSegmentStore.key(request.owner,
                request.videoId + "\n" + request.source.addon + "\n"
                        + request.source.filename + "\n" + request.source.videoHash);
    }

}
