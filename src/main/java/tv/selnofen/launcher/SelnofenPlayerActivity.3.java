package tv.selnofen.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.ImageView;
import androidx.media3.common.Format;
import androidx.media3.common.Metadata;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.extractor.metadata.id3.ChapterFrame;
import androidx.media3.extractor.metadata.id3.TextInformationFrame;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelnofenPlayerActivity extends Activity {
  private boolean audioTrackApplied;
  private boolean failed;
  private float k;
  private boolean manualAudioChoice;
  private boolean manualSubtitleChoice;
  private int openPanels;
  private boolean percentPending;
  private ExoPlayer player;
  private long position;
  private Request request;
  private boolean resumeResolved;
  private AddonSubtitles.Option selectedSubtitle;
  private boolean sleepAtEpisodeEnd;
  private boolean sleepPreventAutoNext;
  private boolean subtitlesOff;
  private boolean textTrackApplied;
  private boolean upNextDismissed;
  private boolean websiteEpisodeNavigation;
  private final PlayerSessionPolicy.Transitions transitions =
      new PlayerSessionPolicy.Transitions();
  private List<PlayerSessionPolicy.Episode> episodes = new ArrayList<>();
  private String websiteNextId = "";
  private String websitePreviousId = "";
  private List<PlayerSessionPolicy.Chapter> chapters = new ArrayList<>();
  private String selectedAudioLabel = "";
  private String selectedSubtitleLabel = "";
  private String selectedSubtitleLanguage = "";
  private String selectedAudioLanguage = "";
  private boolean wantsPlay = true;
  private String pendingEpisodeId = "";

  /**
   * Merges new chapter frames into the existing list, keyed by start time. A frame with an
   * existing start replaces that chapter, and the result stays sorted by start.
   */
  private void collectChapters(Metadata metadata) {
    TreeMap<Long, PlayerSessionPolicy.Chapter> byStart = new TreeMap<>();
    for (PlayerSessionPolicy.Chapter chapter : chapters) {
      byStart.put(chapter.start, chapter);
    }
    for (int index = 0; index < metadata.length(); index++) {
      if (metadata.get(index) instanceof ChapterFrame) {
        ChapterFrame frame = (ChapterFrame) metadata.get(index);
        String title = "";
        for (int sub = 0; sub < frame.getSubFrameCount(); sub++) {
          if (frame.getSubFrame(sub) instanceof TextInformationFrame) {
            TextInformationFrame subFrame = (TextInformationFrame) frame.getSubFrame(sub);
            // TIT2 is the ID3 title frame.
            if ("TIT2".equals(subFrame.id) && !subFrame.values.isEmpty()) {
              title = subFrame.values.get(0);
            }
          }
        }
        // Frames with a negative start time are dropped.
        if (frame.startTimeMs >= 0) {
          byStart.put((long) frame.startTimeMs, new PlayerSessionPolicy.Chapter(title, frame.startTimeMs));
        }
      }
    }
    chapters = new ArrayList<>(byStart.values());
  }

  /**
   * Turns http(s) links into "[private link]", turns runs of line breaks and tabs into one space,
   * and cuts the result to 180 characters. Null gives "".
   */
  private static String safeSourceText(String raw) {
    if (raw == null) return "";
    return raw.replaceAll("(?i)https?://\\S+", "[private link]").replaceAll("[\\r\\n\\t]+", " ")
        .substring(0, Math.min(180, raw.replaceAll("(?i)https?://\\S+", "[private link]").replaceAll("[\\r\\n\\t]+", " ").length()));
  }

  private String sourceLabel(StremioStreams.Source source) {
    return safeSourceText(source.addon + " \u00b7 " + source.name + " \u00b7 " + source.description);
  }

  private int sourceResolution(StremioStreams.Source source) {
    return PlayerSessionPolicy.resolution(source.name + " " + source.description + " " + source.filename);
  }

  private void titleQr() {
    Qr qr = Qr.encode("stremio:///detail/" + request.type + "/" + request.videoId.split(":")[0] + "/"
        + request.videoId);
    // Module size in pixels, with a four-module quiet zone on each side.
    int scale = Math.max(3, Math.round(k * 480.0F) / (qr.size + 8));
    int side = (qr.size + 8) * scale;
    Bitmap bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.RGB_565);
    Canvas canvas = new Canvas(bitmap);
    // -1 is opaque white and -16777216 is opaque black.
    canvas.drawColor(-1);
    Paint paint = new Paint();
    paint.setColor(-16777216);
    for (int y = 0; y < qr.size; y++) {
      for (int x = 0; x < qr.size; x++) {
        if (qr.dark(x, y)) {
          // Every module is shifted by the four-module quiet zone.
          canvas.drawRect((x + 4) * scale, (y + 4) * scale, (x + 5) * scale, (y + 5) * scale, paint);
        }
      }
    }
    ImageView view = new ImageView(this);
    view.setImageBitmap(bitmap);
    view.setAdjustViewBounds(true);
    view.setScaleType(ImageView.ScaleType.FIT_CENTER);
    showBottom(new AlertDialog.Builder(this).setTitle("Share title \u00b7 scan with Stremio").setView(view)
        .setPositiveButton("Done", null).create());
  }

  private void sourcesMenu() {
    if (this.request.sources.size() < 2) return;
    // Local copy so the dialog acts on the request it was opened for. switchSource then ignores it
    // if the request has changed.
    Request request = this.request;
    long capture = transitions.capture(request);
    int size = request.sources.size();
    String[] labels = new String[size];
    int checked = 0;
    for (int index = 0; index < size; index++) {
      labels[index] = sourceLabel(request.sources.get(index));
      // Compared by identity. If the current source is not in the list, the first row stays
      // checked.
      if (request.sources.get(index) == request.source) checked = index;
    }
    showBottom(new AlertDialog.Builder(this).setTitle("Sources \u00b7 keep playback position")
        .setSingleChoiceItems(labels, checked, (dialog, which) -> {
      long begin = transitions.begin(request, capture);
      // On a negative token the dialog stays open and nothing changes.
      if (begin < 0L) return;
      dialog.dismiss();
      switchSource(request, request.sources.get(which), begin);
    }).setNegativeButton("Back", null).create());
  }

  private TreeMap<Integer, StremioStreams.Source> qualitySources() {
    return request.qualitySources;
  }

  /**
   * Counts distinct heights among supported video tracks. Returns 0 without a player.
   */
  private int adaptiveQualityCount() {
    if (player == null) return 0;
    Set<Integer> heights = new HashSet<>();
    for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
      // Track type 2 is video.
      if (group.getType() == 2) {
        for (int index = 0; index < group.length; index++) {
          if (group.isTrackSupported(index) && group.getTrackFormat(index).height > 0) {
            heights.add(group.getTrackFormat(index).height);
          }
        }
      }
    }
    return heights.size();
  }

  /**
   * Lists stream renditions only when more than one distinct height exists, and alternative
   * sources only when there is more than one. The menu appears only with at least two entries.
   */
  private void qualityMenu() {
    if (player == null) return;
    Request request = this.request;
    long capture = transitions.capture(request);
    List<String> labels = new ArrayList<>();
    List<Runnable> actions = new ArrayList<>();
    if (adaptiveQualityCount() > 1) {
      labels.add("Auto \u00b7 current stream");
      actions.add(() -> player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
          .clearOverridesOfType(2).build()));
      for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
        if (group.getType() == 2) {
          for (int index = 0; index < group.length; index++) {
            if (group.isTrackSupported(index) && group.getTrackFormat(index).height > 0) {
              labels.add(group.getTrackFormat(index).height + "p \u00b7 current stream");
              // The index is copied so the lambda captures a fixed value.
              int track = index;
              actions.add(() -> player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                  .setOverrideForType(new TrackSelectionOverride(group.getMediaTrackGroup(), track)).build()));
            }
          }
        }
      }
    }
    if (qualitySources().size() > 1) {
      for (Map.Entry<Integer, StremioStreams.Source> entry : qualitySources().entrySet()) {
        StremioStreams.Source source = entry.getValue();
        labels.add(entry.getKey() + "p \u00b7 " + safeSourceText(source.addon)
            + (source == this.request.source ? " \u2713" : ""));
        actions.add(() -> switchSource(request, source, transitions.capture(request)));
      }
    }
    if (labels.size() >= 2) {
      showBottom(new AlertDialog.Builder(this).setTitle("Quality \u00b7 keep playback position")
          .setItems(labels.toArray(new String[0]), (dialog, which) -> {
        long begin = transitions.begin(request, capture);
        if (begin >= 0L && player != null) {
          actions.get(which).run();
          transitions.complete(request, begin);
        }
      }).setNegativeButton("Back", null).create());
    }
  }

  /**
   * Runs once per track type. Applies only when a manual choice exists and has not yet been
   * applied. Text is skipped while subtitles are off or an addon subtitle is chosen.
   */
  private void applyManualTracks(Tracks tracks) {
    if (player == null) return;
    // Track types: 1 is audio, 3 is text.
    int[] types = {1, 3};
    for (int type : types) {
      boolean audio = type == 1;
      if (audio ? manualAudioChoice && !audioTrackApplied
          : manualSubtitleChoice && !textTrackApplied && !subtitlesOff && selectedSubtitle == null) {
        String language = audio ? selectedAudioLanguage : selectedSubtitleLanguage;
        String label = audio ? selectedAudioLabel : selectedSubtitleLabel;
        TrackSelectionOverride exact = null;
        TrackSelectionOverride fallback = null;
        for (Tracks.Group group : tracks.getGroups()) {
          if (group.getType() != type) continue;
          for (int index = 0; index < group.length; index++) {
            if (!group.isTrackSupported(index)) continue;
            Format format = group.getTrackFormat(index);
            boolean languageMatch = !language.isEmpty()
                && language.equals(PlayerChromePolicy.language(format.language));
            if (!label.isEmpty() && label.equals(format.label) && (language.isEmpty() || languageMatch)) {
              // Later exact matches overwrite earlier ones, so the last track with the same label
              // (and a matching language, if one is set) wins.
              exact = new TrackSelectionOverride(group.getMediaTrackGroup(), index);
            }
            // The first track of the matching language is kept. With no language and no label
            // saved, this is simply the first supported track.
            if (fallback == null && (languageMatch || language.isEmpty() && label.isEmpty())) {
              fallback = new TrackSelectionOverride(group.getMediaTrackGroup(), index);
            }
          }
        }
        TrackSelectionOverride override = exact != null ? exact : fallback;
        if (override != null) {
          if (audio) audioTrackApplied = true;
          else textTrackApplied = true;
          // Also enables the track type, in case it was disabled.
          player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
              .setOverrideForType(override).setTrackTypeDisabled(type, false).build());
        }
      }
    }
  }

  /**
   * Records the selected audio language so it can be matched again after a source switch. This is
   * skipped after a manual audio choice, so that choice is not overwritten.
   */
  private void captureTrackLanguages() {
    if (player == null || manualAudioChoice) return;
    for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
      for (int index = 0; index < group.length; index++) {
        if (group.isTrackSelected(index)) {
          String language = PlayerChromePolicy.language(group.getTrackFormat(index).language);
          if (group.getType() == 1 && !language.isEmpty()) selectedAudioLanguage = language;
        }
      }
    }
  }

  /**
   * Ignores the call unless the request is still current, the token still matches, and the source
   * belongs to this request and can play here. Choosing the source already playing only completes
   * the transition and does not restart playback.
   */
  private void switchSource(Request request, StremioStreams.Source source, long token) {
    if (this.request != request || !transitions.current(request, token) || !request.sources.contains(source)
        || source.needsStremio || (fixtureMode() && !fixtureSource(source)) || !ownerCurrent(request.owner)) {
      return;
    }
    if (source == request.source) {
      transitions.complete(request, token);
      return;
    }
    // Position, play state and the audio language are read from the old player before release(),
    // so the new source starts from the same place.
    captureTrackLanguages();
    long resumeAt = player == null ? position : player.getCurrentPosition();
    boolean play = player == null ? wantsPlay : player.getPlayWhenReady();
    Request previous = this.request;
    // A percent resume is carried over only while it is still unresolved. Otherwise the new
    // request resumes at the absolute position with a percent of 0.0.
    boolean keepPercent = !resumeResolved && percentPending;
    release();
    this.request = new Request(source, previous.type, previous.videoId, previous.title, previous.seriesTitle,
        resumeAt, keepPercent ? previous.resumePercent : 0.0, previous.sources, previous.owner);
    position = resumeAt;
    percentPending = keepPercent;
    wantsPlay = play;
    failed = false;
    startPlayer();
  }

  /**
   * Auto-advance never starts while a source or episode transition is pending. Autoplay is on
   * unless the preference turns it off.
   */
  private boolean mayAutoAdvance() {
    return player != null && !transitions.pending()
        && PlayerSessionPolicy.canAdvance(player.isCurrentMediaItemLive(),
        PlayerUiPreferences.enabled(this, "autoplay", true), upNextDismissed, sleepAtEpisodeEnd,
        sleepPreventAutoNext, openPanels);
  }

  /**
   * Only series have neighbours. With website navigation, the website's id must also appear in the
   * list and have aired.
   */
  private PlayerSessionPolicy.Episode adjacentEpisode(int direction) {
    if (!"series".equals(request.type)) return null;
    if (websiteEpisodeNavigation) {
      String id = direction < 0 ? websitePreviousId : websiteNextId;
      for (PlayerSessionPolicy.Episode episode : episodes) {
        if (episode.id.equals(id) && episode.aired(System.currentTimeMillis())) return episode;
      }
      return null;
    }
    return PlayerSessionPolicy.adjacent(episodes, request.videoId, direction, System.currentTimeMillis());
  }

  /**
   * Keeps the current list's order and fields and takes titles by id from the given list. With
   * duplicate ids, the later title wins.
   */
  private void mergeEpisodeNames(List<PlayerSessionPolicy.Episode> named) {
    Map<String, String> titles = new HashMap<>();
    for (PlayerSessionPolicy.Episode episode : named) {
      titles.put(episode.id, episode.title);
    }
    List<PlayerSessionPolicy.Episode> merged = new ArrayList<>();
    for (PlayerSessionPolicy.Episode episode : episodes) {
      merged.add(new PlayerSessionPolicy.Episode(episode.id, titles.getOrDefault(episode.id, episode.title),
          episode.season, episode.number, episode.released));
    }
    episodes = merged;
  }

  /**
   * Does nothing unless navigation is available and the state's videoId matches the current
   * request, so state for another episode is dropped.
   */
  private void applyWebsiteEpisodes(JSONObject state) {
    JSONObject navigation = state.optJSONObject("episodeNavigation");
    if (navigation == null || !navigation.optBoolean("available")
        || !request.videoId.equals(state.optString("videoId"))) {
      return;
    }
    List<PlayerSessionPolicy.Episode> list = new ArrayList<>();
    JSONArray array = navigation.optJSONArray("episodes");
    // Reads at most 2500 entries. Items need a valid id for this show and a season of 1 or more.
    // Titles come in empty, and the aired flag becomes a release time of 0, or Long.MAX_VALUE when
    // not aired.
    for (int index = 0; array != null && index < Math.min(2500, array.length()); index++) {
      JSONObject item = array.optJSONObject(index);
      if (item != null) {
        String id = item.optString("id");
        if (UpNextPolicy.valid("series", request.videoId.split(":")[0], id) && item.optInt("season") >= 1) {
          list.add(new PlayerSessionPolicy.Episode(id, "", item.optInt("season"),
              item.optInt("episode"), item.optBoolean("aired") ? 0L : Long.MAX_VALUE));
        }
      }
    }
    // The old list is kept so its titles can be copied onto the new entries by id.
    List<PlayerSessionPolicy.Episode> previous = this.episodes;
    this.episodes = list;
    mergeEpisodeNames(previous);
    websiteEpisodeNavigation = true;
    JSONObject next = navigation.optJSONObject("next");
    JSONObject prior = navigation.optJSONObject("previous");
    websiteNextId = next == null ? "" : next.optString("id");
    websitePreviousId = prior != null ? prior.optString("id") : "";
  }

  private boolean episodesAvailable() {
    for (PlayerSessionPolicy.Episode episode : episodes) {
      if (episode.aired(System.currentTimeMillis())) return true;
    }
    return false;
  }

  /**
   * Previous and Next come first, then every aired episode, with a check mark on the one playing.
   * All entries share one captured token.
   */
  private void episodesMenu() {
    Request request = this.request;
    long capture = transitions.capture(request);
    List<PlayerSessionPolicy.Episode> aired = new ArrayList<>();
    for (PlayerSessionPolicy.Episode episode : episodes) {
      if (episode.aired(System.currentTimeMillis())) aired.add(episode);
    }
    List<String> labels = new ArrayList<>();
    List<Runnable> actions = new ArrayList<>();
    PlayerSessionPolicy.Episode previous = adjacentEpisode(-1);
    PlayerSessionPolicy.Episode next = adjacentEpisode(1);
    if (previous != null) {
      labels.add("Previous \u00b7 " + previous.label());
      actions.add(() -> selectEpisode(request, capture, previous));
    }
    if (next != null) {
      labels.add("Next \u00b7 " + next.label());
      actions.add(() -> selectEpisode(request, capture, next));
    }
    for (PlayerSessionPolicy.Episode episode : aired) {
      labels.add((episode.id.equals(this.request.videoId) ? "\u2713 " : "") + episode.label());
      actions.add(() -> selectEpisode(request, capture, episode));
    }
    if (labels.isEmpty()) return;
    showBottom(new AlertDialog.Builder(this).setTitle("Episodes")
        .setItems(labels.toArray(new String[0]), (dialog, which) -> actions.get(which).run())
        .setNegativeButton("Back", null).create());
  }

  private void playEpisode(PlayerSessionPolicy.Episode episode) {
    // Passes -1 as the token, unlike selectEpisode, which passes the transition it began.
    loadEpisode(episode, true, -1L);
  }

  private void selectEpisode(Request request, long capture, PlayerSessionPolicy.Episode episode) {
    long begin = transitions.begin(request, capture);
    if (begin < 0L) return;
    // Choosing the episode already playing only completes the transition.
    if (episode.id.equals(request.videoId)) {
      transitions.complete(request, begin);
      return;
    }
    pendingEpisodeId = "";
    loadEpisode(episode, true, begin);
  }

  private void loadEpisode(PlayerSessionPolicy.Episode episode, boolean play) {
    loadEpisode(episode, play, -1L);
  }
}
