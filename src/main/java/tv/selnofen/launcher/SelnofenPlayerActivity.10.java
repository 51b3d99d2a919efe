package tv.selnofen.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.BaseAdapter;
import android.widget.Toast;
import androidx.media3.common.C;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

public class SelnofenPlayerActivity extends Activity {
    private boolean autoSubtitleAttempted;
    private Thread autoSubtitleDiscovery;
    private int autoSubtitleGeneration;
    private StyledSubtitleView captions;
    private float k;
    private boolean selnofenChrome;
    private ExoPlayer player;
    private long position;
    private boolean positionEditing;
    private Request request;
    private SubtitlePreferences subtitlePreferences;
    private android.app.AlertDialog subtitleSettingsDialog;
    private android.widget.TextView subtitleStatus;
    private PlayerView video;
    private final PlayerChromePolicy.DialogPlayback dialogPlayback = new PlayerChromePolicy.DialogPlayback();
    private long settingsResumeToken = -1;
    private final Handler main = new Handler(Looper.getMainLooper());

    private static final class EmbeddedChoice {
        final androidx.media3.common.TrackSelectionOverride track;
        final int rank;
        EmbeddedChoice(androidx.media3.common.TrackSelectionOverride track, int rank) {
            this.track = track;
            this.rank = rank;
        }
    }

    private void subtitleSettings() {
        if (player == null) return;
        // Record whether playback was running before pausing, so closing the settings resumes it
        // only if it had been playing. The token is also kept in settingsResumeToken, so the
        // position editor opened from here can resume with the same decision.
        long token = dialogPlayback.capture(player.getPlayWhenReady());
        player.pause();
        settingsResumeToken = token;
        android.widget.LinearLayout root = new android.widget.LinearLayout(this);
        root.setOrientation(android.widget.LinearLayout.VERTICAL);
        int pad = Math.round(k * 24f);
        root.setPadding(pad, 0, pad, 0);

        android.widget.TextView description = TvUi.text(this, k, 21, Ui.regular, 0x99F5F6F8);
        description.setText("Saved for every film and episode. Applies to embedded text and all add-on subtitles.");
        root.addView(description);

        StyledSubtitleView preview = new StyledSubtitleView(this);
        preview.setBackgroundColor(0xFF18212C);
        root.addView(preview, new android.widget.LinearLayout.LayoutParams(-1, Math.round(k * 130f)));

        android.widget.ScrollView optionsScroll = new android.widget.ScrollView(this);
        optionsScroll.setFillViewport(false);
        android.widget.LinearLayout optionsColumn = new android.widget.LinearLayout(this);
        optionsColumn.setOrientation(android.widget.LinearLayout.VERTICAL);
        optionsScroll.addView(optionsColumn);
        root.addView(optionsScroll, new android.widget.LinearLayout.LayoutParams(-1, Math.round(k * 410f)));

        String[] labels = {"Text size", "Text color", "Background", "Text edge", "Position",
                "Auto-select languages", "Allow Selnofen AI translation"};
        String[][] values = {
                SubtitlePreferences.SIZES, SubtitlePreferences.COLORS,
                SubtitlePreferences.BACKGROUNDS, SubtitlePreferences.EDGES, SubtitlePreferences.POSITIONS
        };
        android.widget.TextView[] buttons = new android.widget.TextView[labels.length];
        // A one-element holder lets the button callbacks created below call this refresh, even
        // though it is assigned after them.
        Runnable[] refresh = new Runnable[1];
        refresh[0] = () -> {
            int[] value = {subtitlePreferences.size, subtitlePreferences.color,
                    subtitlePreferences.background, subtitlePreferences.edge, subtitlePreferences.position};
            // The first five rows show the entry at the stored index of each preference array, so
            // each index must stay within its array's range.
            for (int i = 0; i < 5; i++) {
                buttons[i].setText(labels[i] + "   ·   " + values[i][value[i]]);
            }
            // Overrides the generic text for row 4, because positionLabel() can describe a custom
            // margin that none of the POSITIONS entries names.
            buttons[4].setText(labels[4] + "   ·   " + subtitlePreferences.positionLabel());
            java.util.List<String> selected = new java.util.ArrayList<>();
            for (String code : subtitlePreferences.languages) selected.add(SubtitleSelection.name(code));
            // Languages are joined in priority order, for example "English → German". An empty
            // list reads as Off.
            buttons[5].setText(labels[5] + "   ·   " + (selected.isEmpty() ? "Off" : String.join(" → ", selected)));
            buttons[6].setText(labels[6] + "   ·   " + (subtitlePreferences.autoGemini ? "On" : "Off"));
            // Changes apply to the live captions as well as the preview, so the user sees the
            // result behind the dialog.
            applyCaptionAppearance();
            renderCaptions();
            SubtitleAppearance.apply(preview, subtitlePreferences, k);
            preview.setCues(java.util.Collections.singletonList(
                    new androidx.media3.common.text.Cue.Builder()
                            .setText("Subtitle preview · ČĆŽŠĐ čćžšđ").build()));
        };
        for (int i = 0; i < labels.length; i++) {
            int index = i;
            buttons[i] = TvUi.button(this, k, "", view -> {
                if (index == 5) {
                    autoSubtitleLanguages(refresh[0]);
                } else if (index == 3) {
                    subtitleEdgeSettings(refresh[0]);
                } else if (index == 4) {
                    subtitlePosition();
                } else if (index == 6) {
                    if (!SelnofenAccount.ready()) {
                        Toast.makeText(this, "AI translation uses optional Selnofen cloud access. Existing subtitles remain available for free.",
                                Toast.LENGTH_LONG).show();
                    } else {
                        AlertDialog sub = new AlertDialog.Builder(this).setTitle("Allow Selnofen AI translation")
                                .setMessage("When a preferred language has no existing subtitle, allow Selnofen to translate. Uses the Translate to setting when selected and your Selnofen Subtitles translation allowance.")
                                .setNegativeButton("Off", (dialog, which) -> {
                                    subtitlePreferences.autoGemini = false; subtitlePreferences.save(this); refresh[0].run();
                                })
                                .setPositiveButton("On", (dialog, which) -> {
                                    subtitlePreferences.autoGemini = true; subtitlePreferences.save(this); refresh[0].run();
                                }).create();
                        showBottom(sub);
                    }
                } else {
                    // These are read on each click rather than captured once, so the checked item
                    // matches the current saved value.
                    int[] values2 = {
                            subtitlePreferences.size, subtitlePreferences.color,
                            subtitlePreferences.background, subtitlePreferences.edge, subtitlePreferences.position
                    };
                    AlertDialog choice = new AlertDialog.Builder(this).setTitle(labels[index])
                            .setSingleChoiceItems(values[index], values2[index], (dialog, selectedValue) -> {
                                if (index == 0) subtitlePreferences.size = selectedValue;
                                else if (index == 1) subtitlePreferences.color = selectedValue;
                                else if (index == 2) subtitlePreferences.background = selectedValue;
                                else if (index == 3) subtitlePreferences.edge = selectedValue;
                                else subtitlePreferences.position = selectedValue;
                                subtitlePreferences.save(this); refresh[0].run(); dialog.dismiss();
                            }).setNegativeButton("Cancel", null).create();
                    showBottom(choice);
                }
            });
            buttons[i].setGravity(android.view.Gravity.CENTER_VERTICAL | android.view.Gravity.LEFT);
            android.widget.LinearLayout.LayoutParams lp =
                    new android.widget.LinearLayout.LayoutParams(-1, -2);
            lp.topMargin = Math.round(k * 8f);
            optionsColumn.addView(buttons[i], lp);
        }
        android.widget.TextView note = TvUi.text(this, k, 18, Ui.regular, 0x99F5F6F8);
        note.setText("Image subtitles keep their original font and colors. Language priorities apply to the next video; manual selection wins for this video.");
        root.addView(note);
        refresh[0].run();
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Subtitle settings").setView(root)
                .setOnCancelListener(cancelled -> {
                    // Back or cancel returns to the subtitle options menu in the Selnofen chrome,
                    // instead of going straight to playback.
                    if (selnofenChrome) main.post(this::subtitleOptions);
                })
                .setPositiveButton("Done", null).setNeutralButton("Reset appearance", null)
                .setOnDismissListener(closed -> {
                    // When the position editor dismisses this dialog, positionEditing is already
                    // true. Resuming playback and returning focus is then left to that editor's
                    // own dismiss listener.
                    if (!positionEditing && player != null && dialogPlayback.shouldResume(token)) player.play();
                    if (!positionEditing) video.requestFocus();
                }).create();
        subtitleSettingsDialog = dialog;
        showBottom(dialog);
        // Set after showing so the click does not close the dialog.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(view -> {
            // The neutral button keeps the dialog open, so a reset is shown at once in the preview
            // and the rows.
            subtitlePreferences.resetAppearance(); subtitlePreferences.save(this); refresh[0].run();
        });
        buttons[0].requestFocus();
    }

    private void autoSubtitleLanguages(Runnable refresh) {
        // Works on a copy, so Cancel leaves the saved languages unchanged. Only Save or Turn off
        // writes them.
        java.util.List<String> selected = new java.util.ArrayList<>(subtitlePreferences.languages);
        String[] labels = new String[SubtitleSelection.NAMES.length];
        boolean[] checked = new boolean[labels.length];
        Runnable update = () -> {
            for (int i = 0; i < labels.length; i++) {
                int order = selected.indexOf(SubtitleSelection.CODES[i]);
                // The adapter reads this same array, so rewriting it in place renumbers the
                // visible rows. For example, the second language picked shows as "2. German".
                labels[i] = (order < 0 ? "" : (order + 1) + ". ") + SubtitleSelection.NAMES[i];
            }
        };
        update.run();
        for (int i = 0; i < checked.length; i++) checked[i] = selected.contains(SubtitleSelection.CODES[i]);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Select up to 5 languages · choose in priority order")
                .setMultiChoiceItems(labels, checked, (sub, index, isChecked) -> {
                    String code = SubtitleSelection.CODES[index];
                    // This enforces the limit of five languages. The list has already drawn the
                    // new tick, so it is cleared in the backing array at once and in the ListView
                    // on a later post.
                    if (isChecked && selected.size() == 5) {
                        checked[index] = false;
                        android.widget.ListView sourceList = ((AlertDialog) sub).getListView();
                        sourceList.post(() -> {
                            sourceList.setItemChecked(index, false);
                            ((BaseAdapter) sourceList.getAdapter()).notifyDataSetChanged();
                        });
                        Toast.makeText(this, "Choose up to 5 languages. Uncheck one to add another.",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // List order is the order the boxes were ticked, and this becomes the priority
                    // order.
                    if (isChecked) selected.add(code);
                    else selected.remove(code);
                    update.run();
                    ((BaseAdapter) ((AlertDialog) sub).getListView().getAdapter()).notifyDataSetChanged();
                })
                .setPositiveButton("Save", (sub, which) -> {
                    subtitlePreferences.languages = selected;
                    subtitlePreferences.save(this);
                    refresh.run();
                }).setNeutralButton("Turn off", (sub, which) -> {
                    subtitlePreferences.languages = new java.util.ArrayList<>();
                    subtitlePreferences.save(this);
                    refresh.run();
                }).setNegativeButton("Cancel", null).create();
        showBottom(dialog);
    }

    private void subtitleEdgeSettings(Runnable refresh) {
        String[] labels = {"Style", "Border size", "Border color", "Shadow size", "Shadow color"};
        String[][] values = {
                SubtitlePreferences.EDGES, SubtitlePreferences.BORDER_SIZES,
                SubtitlePreferences.EDGE_COLORS, SubtitlePreferences.SHADOW_SIZES,
                SubtitlePreferences.EDGE_COLORS
        };
        int[] current = {subtitlePreferences.edge, subtitlePreferences.borderSize,
                subtitlePreferences.borderColor, subtitlePreferences.shadowSize,
                subtitlePreferences.shadowColor};
        String[] items = new String[labels.length];
        // Labels show the values as they were when this dialog opened.
        for (int i = 0; i < items.length; i++) items[i] = labels[i] + " · " + values[i][current[i]];
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Text edge")
                .setItems(items, (ignored, index) -> showBottom(new AlertDialog.Builder(this)
                        .setTitle(labels[index])
                        .setSingleChoiceItems(values[index], current[index], (choice, selectedValue) -> {
                            if (index == 0) subtitlePreferences.edge = selectedValue;
                            else if (index == 1) subtitlePreferences.borderSize = selectedValue;
                            else if (index == 2) subtitlePreferences.borderColor = selectedValue;
                            else if (index == 3) subtitlePreferences.shadowSize = selectedValue;
                            else subtitlePreferences.shadowColor = selectedValue;
                            subtitlePreferences.save(this);
                            refresh.run();
                            choice.dismiss();
                        }).setNegativeButton("Cancel", null).create())).create();
        showBottom(dialog);
    }

    private void subtitlePosition() {
        if (player == null) return;
        // Reuses the token from the settings dialog. This editor's dismiss listener then resumes
        // only if playback was running when the settings dialog first paused it.
        long token = settingsResumeToken;
        // Must be set before the settings dialog is dismissed, so that dialog's dismiss listener
        // does not resume playback or take focus.
        positionEditing = true;
        if (subtitleSettingsDialog != null) subtitleSettingsDialog.dismiss();
        video.hideController();
        android.widget.LinearLayout root = new android.widget.LinearLayout(this);
        root.setOrientation(android.widget.LinearLayout.VERTICAL);
        int pad = Math.round(k * 20f);
        root.setPadding(pad, 0, pad, 0);
        android.widget.TextView value = TvUi.text(this, k, 22, Ui.medium, 0xFFFFFFFF);
        value.setGravity(android.view.Gravity.CENTER);
        root.addView(value);
        android.widget.TextView help = TvUi.text(this, k, 18, Ui.regular, 0x99F5F6F8);
        help.setText("− / Left: lower\n+ / Right: higher");
        help.setGravity(android.view.Gravity.CENTER);
        root.addView(help);
        Runnable refresh = () -> {
            // Falls back to 1080 × k before the caption view has been laid out. For example, a
            // bottomFraction of 0.1 over 1080 gives "108 px above bottom".
            float height = captions.getHeight() > 0 ? captions.getHeight() : 1080f * k;
            value.setText(Math.round(subtitlePreferences.bottomFraction() * height) + " px above bottom");
            applyCaptionAppearance();
            renderCaptions();
        };
        java.util.function.IntConsumer move = delta -> {
            subtitlePreferences.move(delta); subtitlePreferences.save(this); refresh.run();
        };
        android.widget.LinearLayout moveRow = new android.widget.LinearLayout(this);
        moveRow.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        root.addView(moveRow);
        // Each press moves the position by 4 units in either direction. The key listener below
        // uses the same step.
        android.widget.TextView down = TvUi.button(this, k, "− Down", view -> move.accept(-4));
        android.widget.TextView up = TvUi.button(this, k, "+ Up", view -> move.accept(4));
        for (android.widget.TextView view : new android.widget.TextView[]{down, up}) {
            view.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, k * 24f);
            view.setPadding(Math.round(k * 12f), Math.round(k * 12f),
                    Math.round(k * 12f), Math.round(k * 12f));
            android.widget.LinearLayout.LayoutParams lp =
                    new android.widget.LinearLayout.LayoutParams(0, -2, 1f);
            lp.setMargins(4, 10, 4, 0); moveRow.addView(view, lp);
        }
        android.widget.TextView quick = TvUi.button(this, k, "Presets", view -> showBottom(new AlertDialog
                .Builder(this).setTitle("Subtitle position")
                .setSingleChoiceItems(SubtitlePreferences.POSITIONS,
                        subtitlePreferences.positionMargin < 0 ? subtitlePreferences.position : -1,
                        (dialog, position) -> {
                    // Picking a preset discards any custom margin.
                    subtitlePreferences.position = position; subtitlePreferences.positionMargin = -1;
                    subtitlePreferences.save(this); refresh.run(); dialog.dismiss();
                }).setNegativeButton("Cancel", null).create()));
        quick.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, k * 22f);
        quick.setPadding(10, 8, 10, 8); root.addView(quick);
        android.app.AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Subtitle position")
                .setView(root).setPositiveButton("Done", null)
                .setNeutralButton("Reset", (ignored, which) -> {
                    // Restores preset 1 and clears the custom margin. The dismiss listener then
                    // re-applies the captions.
                    subtitlePreferences.position = 1; subtitlePreferences.positionMargin = -1;
                    subtitlePreferences.save(this);
                }).setOnDismissListener(closed -> {
                    // Runs for Done, Reset and back alike. It clears the editing flag and redraws
                    // the captions with the saved position.
                    positionEditing = false; applyCaptionAppearance(); renderCaptions();
                    if (player != null && dialogPlayback.shouldResume(token)) player.play();
                    video.requestFocus();
                }).create();
        // Left/right move the subtitles unless focus is on the dialog's Done or Reset button.
        dialog.setOnKeyListener((ignored, key, event) -> {
            android.view.View focus = dialog.getCurrentFocus();
            // button1 is Done and button3 is Reset. Arrow keys on them must still move focus
            // between the buttons.
            if (focus != null && (focus.getId() == android.R.id.button1
                    || focus.getId() == android.R.id.button3)) return false;
            if (key != android.view.KeyEvent.KEYCODE_DPAD_LEFT
                    && key != android.view.KeyEvent.KEYCODE_DPAD_RIGHT) return false;
            // Only the key-down moves the subtitles. The key-up is consumed too, so the dialog
            // never moves focus away on its own.
            if (event.getAction() == android.view.KeyEvent.ACTION_DOWN) {
                (key == android.view.KeyEvent.KEYCODE_DPAD_LEFT ? down : up).requestFocus();
                move.accept(key == android.view.KeyEvent.KEYCODE_DPAD_LEFT ? -4 : 4);
            }
            return true;
        });
        showBottom(dialog);
        // The window exists only after show(), so placement and size are set here.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setGravity(android.view.Gravity.BOTTOM | android.view.Gravity.RIGHT);
            // No dimming, so the video and captions behind the small corner panel stay fully
            // visible while they move.
            dialog.getWindow().setDimAmount(0f);
            dialog.getWindow().setLayout(Math.round(k * 420f), -2);
        }
        // Runs after show(), so the caption height is more likely to be measured.
        refresh.run(); down.requestFocus();
    }

    /**
     * Returns the supported text track whose language ranks best. Integer.MAX_VALUE means the
     * language is not among the preferences. On equal ranks the first track found is kept. Returns
     * null when nothing matches.
     */
    private EmbeddedChoice embeddedChoice(java.util.List<String> preferences) {
        EmbeddedChoice best = null;
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() != C.TRACK_TYPE_TEXT) continue;
            for (int track = 0; track < group.length; track++) {
                if (!group.isTrackSupported(track)) continue;
                int rank = SubtitleSelection.rank(preferences, group.getTrackFormat(track).language);
                if (rank != Integer.MAX_VALUE && (best == null || rank < best.rank)) {
                    best = new EmbeddedChoice(new androidx.media3.common.TrackSelectionOverride(
                            group.getMediaTrackGroup(), track), rank);
                }
            }
        }
        return best;
    }

    private void chooseEmbedded(EmbeddedChoice choice) {
        // Replaces any earlier text override and re-enables text, which may have been disabled
        // while the search ran.
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                .clearOverridesOfType(C.TRACK_TYPE_TEXT).setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                .addOverride(choice.track).build());
    }

    private void maybeAutoSelectSubtitles() {
        // The flag is set only once tracks are known. An early call with no track groups therefore
        // returns without using up the single attempt.
        if (fixtureMode() || request.trailer() || autoSubtitleAttempted || player == null
                || player.getCurrentTracks().getGroups().isEmpty()) return;
        autoSubtitleAttempted = true;
        java.util.List<String> preferences = new java.util.ArrayList<>(subtitlePreferences.languages);
        String aiTarget = subtitlePreferences.translationTarget;
        // The AI translation target is moved to the front as the highest priority. It is removed
        // first, so it is never listed twice.
        if (subtitlePreferences.autoGemini && SelnofenAccount.ready() && !aiTarget.isEmpty()) {
            preferences.remove(aiTarget); preferences.add(0, aiTarget);
        }
        // With no preferences, the player's own text selection is left untouched.
        if (preferences.isEmpty()) return;
        EmbeddedChoice embedded = embeddedChoice(preferences);
        if (embedded != null) {
            chooseEmbedded(embedded);
            // Rank 0 is the best possible match, so no add-on search is needed. A lower-ranked
            // embedded track plays until a better add-on result arrives.
            if (embedded.rank == 0) return;
        } else {
            // With no matching embedded track, text is turned off rather than showing a language
            // the user did not choose.
            player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build());
        }
        // Each search gets a new generation number. cancelAutoSubtitles and any later search
        // increase it, and older results are then ignored.
        int generation = ++autoSubtitleGeneration;
        boolean enableAi = subtitlePreferences.autoGemini && SelnofenAccount.ready();
        subtitleStatus.setText("Searching preferred subtitles…");
        subtitleStatus.setVisibility(android.view.View.VISIBLE);
        autoSubtitleDiscovery = new Thread(() -> {
            try {
                java.util.List<AddonSubtitles.Option> options = AddonSubtitles.discover(
                        request.owner, request.type, request.videoId, request.source, aiTarget);
                java.util.List<String> codes = new java.util.ArrayList<>();
                java.util.List<Boolean> cached = new java.util.ArrayList<>();
                java.util.List<Boolean> canTranslate = new java.util.ArrayList<>();
                for (AddonSubtitles.Option option : options) {
                    codes.add(option.language);
                    // Options whose label starts with "Selnofen Subtitles ·" count as cached.
                    cached.add(option.label.startsWith("Selnofen Subtitles ·"));
                    canTranslate.add(!option.aiEndpoint.isEmpty());
                }
                // A negative index means no add-on option was chosen.
                int index = SubtitleSelection.addon(preferences, codes, cached, canTranslate, enableAi);
                main.post(() -> {
                    // Ignore results of a search that was cancelled or superseded.
                    if (generation != autoSubtitleGeneration || player == null || isFinishing()
                            || !ownerCurrent(request.owner)) return;
                    subtitleStatus.setVisibility(android.view.View.GONE);
                    // Recomputed because the track list can change while the search runs.
                    EmbeddedChoice currentEmbedded = embeddedChoice(preferences);
                    // An add-on replaces an embedded track only when its rank is strictly better.
                    // On equal ranks the embedded track is kept.
                    if (index >= 0 && (currentEmbedded == null
                            || SubtitleSelection.rank(preferences,
                                    options.get(index).language) < currentEmbedded.rank)) {
                        selectAddonSubtitle(options.get(index));
                    } else if (currentEmbedded != null) {
                        chooseEmbedded(currentEmbedded);
                    }
                });
            } catch (Exception e) {
                // On failure, only the status line is hidden, and only for the current generation.
                // The earlier embedded choice or disabled text stays in place.
                main.post(() -> {
                    if (generation == autoSubtitleGeneration && player != null) {
                        subtitleStatus.setVisibility(android.view.View.GONE);
                    }
                });
            }
        }, "preferred-subtitles");
        autoSubtitleDiscovery.start();
    }

    private void cancelAutoSubtitles() {
        // Increasing the generation invalidates pending results even if discover() ignores the
        // interrupt.
        autoSubtitleGeneration++;
        if (autoSubtitleDiscovery != null) autoSubtitleDiscovery.interrupt();
    }

}
