// Stand-in for media3's ExoPlayerImpl: the plain player, which reads the stream's header and text lines and decodes
// nothing.
package androidx.media3.exoplayer;

import android.media.AudioDeviceInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.text.CueGroup;
import androidx.media3.datasource.DataSourceException;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.text.TextOutput;
import androidx.media3.extractor.mkv.MatroskaExtractor;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

final class ExoPlayerImpl implements ExoPlayer {
    /**
     * Load results and cues are posted to the main looper whatever thread built the player, and no
     * call's thread is checked, while media3 uses the building thread's looper when it has one and
     * checks calls against it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final List<AnalyticsListener> analytics = new CopyOnWriteArrayList<>();
    private final RenderersFactory renderersFactory;
    private final Renderer[] renderers;
    private final MediaSource.Factory sourceFactory;
    private final long seekBackMs;
    private final long seekForwardMs;
    private final Runnable tick = this::tick;
    private MediaSource source;
    private int generation;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    // While playing, the position is positionMs plus the main looper's time since sinceUptimeMs times the speed.
    private long positionMs;
    private long sinceUptimeMs;
    private long durationMs = C.TIME_UNSET;
    private float speed = 1f;
    private float volume = 1f;
    private List<TrackGroup> groups = Collections.emptyList();
    private List<MatroskaExtractor.Line> lines = Collections.emptyList();
    private Tracks tracks = new Tracks(Collections.emptyList());
    private TrackSelectionParameters parameters = TrackSelectionParameters.DEFAULT;

    ExoPlayerImpl(RenderersFactory renderersFactory, MediaSource.Factory sourceFactory,
            long seekBackMs, long seekForwardMs) {
        this.renderersFactory = renderersFactory;
        renderers = renderersFactory.createRenderers(main, new TextOutput() {
            @Override
            public void onCues(CueGroup cueGroup) {
                main.post(() -> { for (Listener listener : listeners) listener.onCues(cueGroup); });
            }

            @Override
            public List<MatroskaExtractor.Line> selectedLines() {
                List<MatroskaExtractor.Line> selected = new ArrayList<>();
                for (MatroskaExtractor.Line line : lines) if (selected(line.track, 0)) selected.add(line);
                return selected;
            }
        });
        this.sourceFactory = sourceFactory;
        this.seekBackMs = seekBackMs;
        this.seekForwardMs = seekForwardMs;
    }

    @Override public void addListener(Listener listener) { listeners.add(listener); }

    @Override public void removeListener(Listener listener) { listeners.remove(listener); }

    @Override public void setMediaItem(MediaItem mediaItem) { source = sourceFactory.createMediaSource(mediaItem); }

    @Override public void setMediaSource(MediaSource mediaSource) { source = mediaSource; }

    @Override
    public void prepare() {
        // Without a media source, prepare does nothing and the state stays idle, while media3
        // prepares an empty playlist straight to the ended state.
        if (state != STATE_IDLE || source == null) return;
        changeState(STATE_BUFFERING);
        int load = ++generation;
        MediaSource opening = source;
        new Thread(() -> {
            try {
                long duration = C.TIME_UNSET;
                List<TrackGroup> found = new ArrayList<>();
                List<MatroskaExtractor.Line> text = new ArrayList<>();
                for (InputStream stream : opening.open()) {
                    try (InputStream in = stream) {
                        MatroskaExtractor header = MatroskaExtractor.read(in);
                        found.addAll(header.tracks);
                        text.addAll(header.lines);
                        duration = Math.max(duration, header.durationMs);
                    }
                }
                long length = duration;
                main.post(() -> { if (load == generation) ready(length, found, text); });
            } catch (PlaybackException e) {
                main.post(() -> { if (load == generation) fail(e); });
            } catch (IOException e) {
                int code = e instanceof DataSourceException ? ((DataSourceException) e).reason
                        : e instanceof SocketTimeoutException
                        ? PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
                        : PlaybackException.ERROR_CODE_IO_UNSPECIFIED;
                PlaybackException error = new PlaybackException(e.getMessage(), e, code);
                main.post(() -> { if (load == generation) fail(error); });
            }
        }, "plain-player-loader").start();
    }

    private void ready(long duration, List<TrackGroup> found, List<MatroskaExtractor.Line> text) {
        durationMs = duration;
        groups = found;
        lines = text;
        tracks = select();
        for (Listener listener : listeners) listener.onTimelineChanged(new Timeline() {}, TIMELINE_CHANGE_REASON_SOURCE_UPDATE);
        for (Listener listener : listeners) listener.onTracksChanged(tracks);
        // The video renderer initialises a decoder for the selected video format, as the device's codecs allow.
        Format video = getVideoFormat();
        String decoder = video != null && renderersFactory instanceof DefaultRenderersFactory
                ? ((DefaultRenderersFactory) renderersFactory).videoDecoder(video) : null;
        if (decoder != null) {
            // No decoder is created here: only the name the selector picks is reported, with an
            // initialization duration of 0 ms.
            for (AnalyticsListener listener : analytics) listener.onVideoDecoderInitialized(
                    new AnalyticsListener.EventTime(), decoder, SystemClock.elapsedRealtime(), 0);
        }
        positionMs = clamp(positionMs);
        sinceUptimeMs = SystemClock.uptimeMillis();
        changeState(STATE_READY);
        // A first frame is reported as soon as the header is read, with no surface or video track
        // needed, while media3 reports it only once a video frame is rendered.
        for (Listener listener : listeners) listener.onRenderedFirstFrame();
        render();
        schedule();
    }

    private void fail(PlaybackException error) {
        changeState(STATE_IDLE);
        for (Listener listener : listeners) listener.onPlayerError(error);
    }

    @Override
    public void release() {
        generation++;
        main.removeCallbacks(tick);
        listeners.clear();
        analytics.clear();
        state = STATE_IDLE;
    }

    @Override public int getPlaybackState() { return state; }

    @Override public boolean getPlayWhenReady() { return playWhenReady; }

    @Override
    public void setPlayWhenReady(boolean value) {
        if (value == playWhenReady) return;
        positionMs = getCurrentPosition();
        sinceUptimeMs = SystemClock.uptimeMillis();
        playWhenReady = value;
        // Neither this nor changeState sends onIsPlayingChanged, which media3 sends whenever
        // isPlaying changes.
        for (Listener listener : listeners) listener.onPlayWhenReadyChanged(value, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST);
        schedule();
    }

    @Override public void play() { setPlayWhenReady(true); }

    @Override public void pause() { setPlayWhenReady(false); }

    @Override public boolean isPlaying() { return playWhenReady && state == STATE_READY; }

    /** A progressive file is never live. */
    @Override public boolean isCurrentMediaItemLive() { return false; }

    /**
     * Seekability comes only from a positive header duration here, while media3 takes it from the
     * timeline window.
     */
    @Override public boolean isCurrentMediaItemSeekable() { return durationMs > 0; }

    @Override
    public long getCurrentPosition() {
        if (!isPlaying()) return positionMs;
        return clamp(positionMs + (long) ((SystemClock.uptimeMillis() - sinceUptimeMs) * speed));
    }

    @Override public long getDuration() { return durationMs; }

    /** Nothing is buffered ahead: the plain player reads no media. */
    @Override public long getBufferedPosition() { return getCurrentPosition(); }

    @Override
    public void seekTo(long position) {
        positionMs = clamp(Math.max(0, position));
        sinceUptimeMs = SystemClock.uptimeMillis();
        // A seek never passes through buffering and reports no position discontinuity, while
        // media3 buffers after each seek and sends onPositionDiscontinuity.
        if (state == STATE_ENDED && positionMs < durationMs) changeState(STATE_READY);
        render();
        schedule();
    }

    @Override public void seekToDefaultPosition() { seekTo(0); }

    @Override public void seekBack() { seekTo(getCurrentPosition() - seekBackMs); }

    @Override public void seekForward() { seekTo(getCurrentPosition() + seekForwardMs); }

    @Override public Tracks getCurrentTracks() { return tracks; }

    @Override public TrackSelectionParameters getTrackSelectionParameters() { return parameters; }

    @Override
    public void setTrackSelectionParameters(TrackSelectionParameters value) {
        // No onTrackSelectionParametersChanged is sent, unlike media3.
        parameters = value;
        Tracks selected = select();
        if (selection(selected).equals(selection(tracks))) return;
        tracks = selected;
        for (Listener listener : listeners) listener.onTracksChanged(tracks);
        render();
    }

    @Override
    public void setPlaybackSpeed(float value) {
        if (value == speed) return;
        positionMs = getCurrentPosition();
        sinceUptimeMs = SystemClock.uptimeMillis();
        speed = value;
        for (Listener listener : listeners) listener.onPlaybackParametersChanged(new PlaybackParameters(value));
        schedule();
    }

    @Override public PlaybackParameters getPlaybackParameters() { return new PlaybackParameters(speed); }

    /**
     * The volume is clamped as in media3, but no onVolumeChanged is sent.
     */
    @Override public void setVolume(float value) { volume = Math.max(0f, Math.min(1f, value)); }

    @Override public float getVolume() { return volume; }

    // The plain player plays no sound and decodes nothing: audio attributes, output devices and noisy
    // events have nothing to act on.
    @Override public void setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus) {}

    @Override public void setPreferredAudioDevice(AudioDeviceInfo audioDeviceInfo) {}

    @Override public void setHandleAudioBecomingNoisy(boolean handleAudioBecomingNoisy) {}

    @Override public void addAnalyticsListener(AnalyticsListener listener) { analytics.add(listener); }

    @Override public Format getVideoFormat() { return selectedFormat(C.TRACK_TYPE_VIDEO); }

    @Override public Format getAudioFormat() { return selectedFormat(C.TRACK_TYPE_AUDIO); }

    private Format selectedFormat(int type) {
        for (Tracks.Group group : tracks.getGroups())
            for (int i = 0; i < group.length; i++)
                if (group.getType() == type && group.isTrackSelected(i)) return group.getTrackFormat(i);
        return null;
    }

    /**
     * Disabled types select nothing; an override selects its tracks of that type; otherwise the
     * first group in the preferred language, else the first group (text only on a language match).
     */
    private Tracks select() {
        List<Tracks.Group> out = new ArrayList<>();
        for (TrackGroup group : groups) {
            boolean[] supported = new boolean[group.length];
            boolean[] selected = new boolean[group.length];
            for (int i = 0; i < group.length; i++) {
                // Support here means only a non-null sample MIME type, while media3 asks the
                // renderers' capabilities.
                supported[i] = group.getFormat(i).sampleMimeType != null;
                selected[i] = supported[i] && selected(group, i);
            }
            out.add(new Tracks.Group(group, supported, selected));
        }
        return new Tracks(out);
    }

    private boolean selected(TrackGroup group, int index) {
        if (parameters.disabledTrackTypes.contains(group.type)) return false;
        for (TrackSelectionOverride override : parameters.overrides.values())
            if (override.mediaTrackGroup.type == group.type)
                return parameters.overrides.containsKey(group)
                        && parameters.overrides.get(group).trackIndices.contains(index);
        String language = group.type == C.TRACK_TYPE_AUDIO ? parameters.preferredAudioLanguage
                : group.type == C.TRACK_TYPE_TEXT ? parameters.preferredTextLanguage : null;
        TrackGroup first = null;
        for (TrackGroup candidate : groups) {
            // Only each group's first format is weighed and only track 0 is picked, while media3's
            // default selector rates every track, for example by bitrate.
            if (candidate.type != group.type || candidate.getFormat(0).sampleMimeType == null) continue;
            if (language != null && sameLanguage(language, candidate.getFormat(0).language))
                return candidate == group && index == 0;
            if (first == null) first = candidate;
        }
        return group.type != C.TRACK_TYPE_TEXT && first == group && index == 0;
    }

    /** Two- and three-letter codes of one language match, also the bibliographic forms ("ger" = "de"). */
    private static boolean sameLanguage(String a, String b) {
        if (b == null) return false;
        if (a.equalsIgnoreCase(b)) return true;
        try {
            return iso3(a).equals(iso3(b));
        } catch (RuntimeException unknown) {
            return false;
        }
    }

    private static String iso3(String code) {
        String three = Locale.forLanguageTag(code).getISO3Language();
        int at = "ger fre dut chi cze gre per rum slo alb arm baq bur geo ice mac mao may tib wel".indexOf(three);
        return at >= 0 && at % 4 == 0 && three.length() == 3
                ? "deu fra nld zho ces ell fas ron slk sqi hye eus mya kat isl mkd mri msa bod cym".substring(at, at + 3)
                : three;
    }

    private static List<Boolean> selection(Tracks value) {
        List<Boolean> flags = new ArrayList<>();
        for (Tracks.Group group : value.getGroups())
            for (int i = 0; i < group.length; i++) flags.add(group.isTrackSelected(i));
        return flags;
    }

    private long clamp(long position) {
        return durationMs > 0 ? Math.min(position, durationMs) : position;
    }

    private void changeState(int value) {
        if (value == state) return;
        state = value;
        for (Listener listener : listeners) listener.onPlaybackStateChanged(value);
    }

    private void render() {
        for (Renderer renderer : renderers)
            renderer.render(getCurrentPosition() * 1000, SystemClock.elapsedRealtime() * 1000);
    }

    /**
     * While playing, wakes up each tenth of a second (the finest subtitle sync step), so a subtitle line shows
     * when due, or when the end is due if that comes sooner.
     */
    private void schedule() {
        main.removeCallbacks(tick);
        if (!isPlaying()) return;
        long delay = 100;
        if (durationMs > 0) delay = Math.min(delay, (long) Math.ceil((durationMs - getCurrentPosition()) / speed));
        main.postDelayed(tick, Math.max(1, delay));
    }

    private void tick() {
        render();
        if (durationMs > 0 && getCurrentPosition() >= durationMs) {
            positionMs = durationMs;
            changeState(STATE_ENDED);
        } else {
            schedule();
        }
    }
}
