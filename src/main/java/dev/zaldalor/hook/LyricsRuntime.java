/*
 * Keeps one snapshot of the host's current song, playback state and lyrics choice, and pushes it
 * to every LyricsPanel, lyrics header and settings view it has attached. Host session callbacks
 * (metadata, playback, queue) are posted to the main thread, where they update the song and
 * playback fields and call lookup. lookup tries a remembered binding, then the playlist preload
 * cache, then a Resolver run on the network pool; results come back through main.post and are kept
 * only if their generation token is still current. render projects the shared fields onto the
 * panels, headers, sync controls and settings views, while a 150 ms tick loop feeds playback
 * position to visible panels. Stores and the preloader are built lazily by initialize, which must
 * run before lookups or settings can do anything.
 */
package dev.zaldalor.hook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import dev.zaldalor.core.Candidate;
import dev.zaldalor.core.LyricsOffset;
import dev.zaldalor.core.LyricsResults;
import dev.zaldalor.core.LyricsSource;
import dev.zaldalor.core.PlaylistPreloader;
import dev.zaldalor.core.QueuePlan;
import dev.zaldalor.core.Resolver;
import dev.zaldalor.core.SearchQuery;
import dev.zaldalor.core.Song;
import dev.zaldalor.source.BindingStore;
import dev.zaldalor.source.OffsetStore;
import dev.zaldalor.source.PreloadCache;
import dev.zaldalor.source.SourceRegistry;
import dev.zaldalor.ui.ArtworkFrame;
import dev.zaldalor.ui.LyricsHeaderActions;
import dev.zaldalor.ui.LyricsHeaderChrome;
import dev.zaldalor.ui.LyricsPanel;
import dev.zaldalor.ui.SettingsCommand;
import dev.zaldalor.ui.SettingsDialog;
import dev.zaldalor.ui.SettingsState;
import dev.zaldalor.ui.SyncExpansion;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.IntConsumer;

/**
 * 运行时状态机始终持有宿主歌曲快照；每个 LyricsPanel 只是该状态机的渲染投影。
 */
final class LyricsRuntime implements LyricsPanel.Actions {
    /**
     * Sink for diagnostics; the error argument is null for plain status messages, as several calls
     * here pass.
     */
    interface Logger {
        void write(String message, Throwable error);
    }

    /**
     * Host callbacks and background results are posted here before they read or write the
     * runtime's fields, so those fields are touched from the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Two daemon threads shared by foreground resolves, binding refreshes and manual searches;
     * being daemon threads they do not keep the JVM alive.
     */
    private final ExecutorService network = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "ytm-lyrics-source");
        thread.setDaemon(true);
        return thread;
    });
    private final Logger logger;
    private final String moduleApk;
    /**
     * Request token: each new lookup, manual search, manual selection or song clear increments it.
     * Background work captures the value and drops its result, or cancels, once the value has
     * moved on.
     */
    private final AtomicLong generation = new AtomicLong();
    /**
     * Keyed weakly by the host container each panel replaced, with the panel also held weakly, so
     * neither is kept alive by this map. Loops that may change state copy values() into a list
     * first.
     */
    private final WeakHashMap<ViewGroup, WeakReference<LyricsPanel>> panels =
            new WeakHashMap<>();
    private final LyricsHeaderActions headerActions = new LyricsHeaderActions();
    private final SyncExpansion syncExpansion = new SyncExpansion();
    /**
     * The view the sync controls open from; it only counts while syncExpansion reports the current
     * song key as expanded.
     */
    private WeakReference<View> syncAnchor = new WeakReference<>(null);
    private final LyricsHeaderChrome headers = new LyricsHeaderChrome();
    /**
     * Tracks which song owns the artwork and a revision number, so encodes for an older song or
     * bitmap can be told apart and dropped.
     */
    private final ArtworkState<Bitmap> artworkState = new ArtworkState<>();
    /**
     * Currently displayed artwork frame; starts as an empty frame with revision 0 until a bitmap
     * is encoded.
     */
    private ArtworkFrame artwork = ArtworkFrame.empty(0);
    /**
     * One thread, so artwork encodes run one after another in submission order.
     */
    private final ExecutorService artworkWorker =
            Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "ytm-lyrics-artwork");
                thread.setDaemon(true);
                return thread;
            });

    private MediaController controller;
    private PlaybackState playback;
    /**
     * Passed to panels with every position update and incremented whenever the timeline jumps: a
     * new song, a seek of more than 350 ms, a speed change, or an offset change.
     */
    private long playbackEpoch;
    private Song song;
    private Candidate selected;
    /**
     * Candidates for the current song, from the resolver, the preload cache or a manual search;
     * reset to empty on each new lookup.
     */
    private List<Candidate> candidates = List.of();
    /**
     * Keywords of the last manual search, used by controlCandidates to rank; empty for automatic
     * results.
     */
    private String resultQuery = "";
    /**
     * Key of the song lookup last ran for. lookup(false) returns early while it matches, so
     * setting it to null makes the next non-forced lookup run again.
     */
    private String requestedKey;
    private String message = "播放歌曲后查询歌词";
    /**
     * Per-song lyric offset in milliseconds, loaded from OffsetStore on song change and written
     * back on every adjustment.
     */
    private int lyricAdvanceMs;
    private SourceRegistry sources;
    private BindingStore bindings;
    private OffsetStore offsets;
    private PreloadCache cache;
    private PlaylistPreloader preloader;
    /**
     * True while the tick callback is scheduled, so startTicker does not post a second copy of it.
     */
    private boolean ticking;
    /**
     * True when candidates came from a manual search; then controlCandidates does not append the
     * current selection to the list.
     */
    private boolean manualResults;
    private boolean showTranslation = true;
    /**
     * True while a foreground query for the current song is running; the preloader receives it and
     * the preload label shows that the current song has priority.
     */
    private boolean foregroundBusy;
    /**
     * Session token the queue came from; queue-based preload and cache identity are used only
     * while it equals the controller's token.
     */
    private MediaSession.Token queueToken;
    private List<QueuePlan.Item> queue = List.of();
    private PlaylistPreloader.Progress preloadProgress = new PlaylistPreloader.Progress(0, 0, false);
    private WeakReference<AlertDialog> settingsDialog = new WeakReference<>(null);
    private WeakReference<SettingsDialog> settingsSheet = new WeakReference<>(null);
    /**
     * Page the settings sheet shows; the code sets "settings", "choose" and "confirmClear".
     */
    private String settingsRoute = "settings";
    private String searchQuery = "";
    private WeakReference<TextView> settingsStatus = new WeakReference<>(null);
    private WeakReference<TextView> preloadStatus = new WeakReference<>(null);

    /**
     * Self-rescheduling loop on the main thread. A panel counts as active when attached and its
     * window is visible, but position is pushed only to panels that are also shown. When no panel
     * is active, ticking drops to false and the loop stops until startTicker runs again.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            boolean active = false;
            for (WeakReference<LyricsPanel> reference : new ArrayList<>(panels.values())) {
                LyricsPanel panel = reference.get();
                if (panel == null || !panel.isAttachedToWindow()
                        || panel.getWindowVisibility() != View.VISIBLE) {
                    continue;
                }
                active = true;
                if (panel.isShown()) {
                    panel.position(position(), isPlaying(), speed(), playbackEpoch);
                }
            }
            ticking = active;
            if (active) main.postDelayed(this, 150);
        }
    };

    /**
     * moduleApk is passed on unchanged to each LyricsPanel and SettingsDialog created here.
     */
    LyricsRuntime(Logger logger, String moduleApk) {
        this.logger = logger;
        this.moduleApk = moduleApk;
    }

    /**
     * Swaps the host's player page for a LyricsPanel: the page is taken out of its parent, handed
     * to the panel as native content, and the panel is put back at the same index with the same
     * layout params. Returns null for a non-FrameLayout page, and returns the existing panel when
     * this page was already wrapped.
     */
    LyricsPanel attach(ViewGroup playerPage) {
        if (!(playerPage instanceof FrameLayout)) {
            logger.write("歌词内容容器不是预期 FrameLayout，跳过替换", null);
            return null;
        }
        // A page wrapped earlier keeps its panel; only the ticker is restarted.
        WeakReference<LyricsPanel> old = panels.get(playerPage);
        if (old != null && old.get() != null) {
            startTicker();
            return old.get();
        }
        // Runs before the panel is built so that sources, bindings and offsets exist for the
        // lookup below.
        initialize(playerPage.getContext());
        LyricsPanel panel = new LyricsPanel(playerPage.getContext(), this, moduleApk);
        panel.headerMenuAttached(hasInlineHeader(playerPage.getContext()));
        panels.put(playerPage, new WeakReference<>(panel));
        ViewParent parent = playerPage.getParent();
        ViewGroup group = parent instanceof ViewGroup ? (ViewGroup) parent : null;
        // Index is read before removal, because after removeView indexOfChild would return -1.
        int index = group == null ? -1 : group.indexOfChild(playerPage);
        ViewGroup.LayoutParams params = playerPage.getLayoutParams();
        // The page is detached first since a View can only have one parent at a time.
        if (group != null) group.removeView(playerPage);
        panel.nativeContent(playerPage);
        // The panel gets the current selection, sync state and artwork before it is inserted, so
        // it is filled in when first laid out.
        panel.display(selected, message);
        panel.syncExpansion(
                openSyncAnchor(songKey()), songKey(), lyricAdvanceMs);
        panel.artwork(artwork);
        if (group != null) group.addView(panel, index, params);
        // Attaching restarts the ticker; detaching posts visible() so the sync expansion is
        // recomputed after the detach has finished.
        panel.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) { startTicker(); }
            @Override public void onViewDetachedFromWindow(View view) {
                main.post(LyricsRuntime.this::visible);
            }
        });
        panel.position(position(), isPlaying(), speed(), playbackEpoch);
        // Non-forced, so this is a no-op when a lookup for the current song key already ran.
        lookup(false);
        startTicker();
        // Builds the settings sheet 600 ms later, but only if the panel is still attached, shown,
        // its window visible and its activity not finishing or destroyed.
        panel.postDelayed(() -> {
            if (panel.isAttachedToWindow() && panel.isShown()
                    && panel.getWindowVisibility() == View.VISIBLE
                    && liveActivity(panel.getContext())) {
                prepareSettings(panel.getContext());
            }
        }, 600);
        return panel;
    }

    /**
     * Restarts the tick loop only for a page that still has a live panel; other pages are ignored.
     */
    void loadingChanged(ViewGroup playerPage) {
        WeakReference<LyricsPanel> reference = panels.get(playerPage);
        if (reference == null || reference.get() == null) return;
        startTicker();
    }

    /**
     * Idempotent: sources doubles as the "initialized" flag. Builds the source registry, binding,
     * offset and preload stores over three SharedPreferences files, reads the translation
     * preference, and wires the preloader to those stores.
     */
    private void initialize(Context context) {
        if (sources != null) return;
        // The application context is used so the stores outlive any single activity the runtime
        // was first reached from.
        Context appContext = context.getApplicationContext();
        SharedPreferences preferences = appContext.getSharedPreferences(
                "dev.zaldalor.preferences", Context.MODE_PRIVATE);
        sources = new SourceRegistry(preferences);
        bindings = new BindingStore(preferences);
        offsets = new OffsetStore(appContext.getSharedPreferences(
                "dev.zaldalor.offsets", Context.MODE_PRIVATE));
        lyricAdvanceMs = offsets.get(song);
        cache = new PreloadCache(appContext.getSharedPreferences(
                "dev.zaldalor.preload", Context.MODE_PRIVATE));
        showTranslation = preferences.getBoolean("show-translation", true);
        // Preloading gets its own single low-priority daemon thread, separate from the two
        // foreground network threads.
        ExecutorService preloadNetwork = Executors.newSingleThreadExecutor(
                runnable -> {
                    Thread thread =
                            new Thread(runnable, "ytm-lyrics-preload");
                    thread.setDaemon(true);
                    thread.setPriority(Thread.MIN_PRIORITY);
                    return thread;
                });
        preloader = new PlaylistPreloader(
                preloadNetwork, new PlaylistPreloader.Cache() {
                    // A queued song counts as already covered when its saved binding is
                    // displayable and comes from a source in the policy, or when the cache holds
                    // results under the policy's key.
                    @Override public boolean contains(
                            Song song, PlaylistPreloader.Policy policy) {
                        Candidate bound = bindings.get(song);
                        return (LyricsResults.displayable(bound)
                                && policy.sourceIds().contains(
                                        bound.sourceId()))
                                || cache.get(song, policy.cacheKey()) != null;
                    }

                    @Override public void put(
                            Song song, PlaylistPreloader.Policy policy,
                            List<Candidate> results, boolean errorFree) {
                        cache.put(song, policy.cacheKey(), results, errorFree);
                    }
                }, (song, enabledSources, cancelled) ->
                        new Resolver().resolve(song, enabledSources, cancelled),
                System::currentTimeMillis,
                progress -> main.post(() -> {
                    preloadProgress = progress;
                    render();
                }),
                (song, error) -> logger.write(
                        "队列歌词预载失败", error));
    }

    /**
     * Queue updates are applied on the main thread. A queue from a different session than the
     * current controller is ignored; the first queue adopts its session. Afterwards the song may
     * gain its playback type from the queue, which can retrigger lookup and preload.
     */
    void queue(Context context, MediaSession source,
            List<QueuePlan.Item> items) {
        main.post(() -> {
            initialize(context);
            if (controller != null && !controller.getSessionToken()
                    .equals(source.getSessionToken())) {
                return;
            }
            controller = source.getController();
            queueToken = source.getSessionToken();
            this.queue = items;
            inheritPlaybackType();
            lookup(false);
            updatePreload();
        });
    }

    /**
     * Asks QueuePlan for the songs after the active queue item, passing 3 as the count. Empty when
     * no queue is known or it belongs to a different session than the controller; a missing
     * playback state uses -1 as the active id.
     */
    private List<Song> preloadSongs() {
        if (controller == null || queueToken == null
                || !queueToken.equals(controller.getSessionToken())) {
            return List.of();
        }
        long activeId = playback == null
                ? -1 : playback.getActiveQueueItemId();
        return QueuePlan.following(queue, activeId, song, 3);
    }

    /**
     * Does nothing before initialize. With preloading off it hands the preloader an empty song
     * list, along with the enabled sources and whether the foreground query is busy.
     */
    private void updatePreload() {
        if (preloader == null) return;
        preloader.update(sources.preloadEnabled()
                ? preloadSongs() : List.of(), sources.enabled(),
                foregroundBusy);
    }

    /**
     * Cache key for the current song: the queue-based identity from QueuePlan when the queue
     * matches the controller's session, otherwise the song unchanged.
     */
    private Song cacheIdentity(Song song) {
        if (controller == null || queueToken == null
                || !queueToken.equals(controller.getSessionToken())) return song;
        long activeId = playback == null
                ? -1 : playback.getActiveQueueItemId();
        return QueuePlan.cacheIdentity(queue, activeId, song);
    }

    /**
     * Only a song whose playback type is UNKNOWN is filled in from the queue entry; a null song or
     * one with a known type is returned as the same instance.
     */
    private Song playbackType(Song song) {
        if (song == null
                || song.playbackType() != Song.PlaybackType.UNKNOWN) {
            return song;
        }
        if (controller == null || queueToken == null
                || !queueToken.equals(controller.getSessionToken())) return song;
        long activeId = playback == null
                ? -1 : playback.getActiveQueueItemId();
        return QueuePlan.withPlaybackType(queue, activeId, song);
    }

    /**
     * Relies on playbackType returning the same instance when nothing changed. When it does
     * change, requestedKey is cleared so the next lookup(false) runs for the typed song.
     */
    private void inheritPlaybackType() {
        Song typed = playbackType(song);
        if (typed == song) return;
        song = typed;
        requestedKey = null;
    }

    /**
     * The host stores its playback type as a long under a custom metadata key; HostPlaybackType
     * turns that into a Song.PlaybackType.
     */
    private static Song.PlaybackType metadataPlaybackType(
            MediaMetadata metadata) {
        return HostPlaybackType.decode(
                metadata.getLong(HostPlaybackType.METADATA_KEY));
    }

    /**
     * Every change of the busy flag is passed straight to the preloader through updatePreload.
     */
    private void foreground(boolean busy) {
        foregroundBusy = busy;
        updatePreload();
    }

    /**
     * Example: preloading on, queue known, 3 songs expected, progress reports 5 cached and working
     * → "队列预载 3/3…", because cached is capped at the expected count.
     */
    private String preloadLabel() {
        if (sources == null || !sources.preloadEnabled()) return "预载已关闭";
        if (queueToken == null) return "预载：等待播放队列";
        int expected = preloadSongs().size();
        if (expected == 0) return "预载：队列内暂无后续歌曲";
        if (foregroundBusy) return "预载：当前歌曲优先";
        return "队列预载 "
                + Math.min(preloadProgress.cached(), expected) + "/" + expected
                + (preloadProgress.working() ? "…" : "");
    }

    /**
     * Metadata is handled on the main thread. Null metadata clears song, selection, offset,
     * playback and artwork and cancels pending work through the generation token. Otherwise the
     * song is rebuilt and compared with the previous one, and state is reset only when they
     * differ.
     */
    void metadata(MediaSession source, MediaMetadata metadata) {
        main.post(() -> {
            if (metadata == null) {
                updateArtwork(null, null);
                closeSettings();
                lyricAdvanceMs = 0;
                generation.incrementAndGet();
                song = null;
                selected = null;
                candidates = List.of();
                requestedKey = null;
                playback = null;
                foreground(false);
                message = "当前没有歌曲信息";
                render();
                return;
            }
            controller = source.getController();
            // A null or blank title falls back to the display title; the artist falls back the
            // same way to the album artist.
            String rawTitle = metadata.getString(MediaMetadata.METADATA_KEY_TITLE);
            String title = rawTitle == null || rawTitle.isBlank()
                    ? metadata.getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE) : rawTitle;
            String rawArtist = metadata.getString(MediaMetadata.METADATA_KEY_ARTIST);
            String artist = rawArtist == null || rawArtist.isBlank()
                    ? metadata.getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST) : rawArtist;
            Song next = new Song(
                    metadata.getString(MediaMetadata.METADATA_KEY_MEDIA_ID),
                    title, artist,
                    metadata.getString(MediaMetadata.METADATA_KEY_ALBUM),
                    metadata.getLong(MediaMetadata.METADATA_KEY_DURATION),
                    metadataPlaybackType(metadata));
            // The type read from metadata may be UNKNOWN; the queue entry can supply it before the
            // comparison below.
            next = playbackType(next);
            // Song.equals decides whether this is a new song; repeated metadata for the same song
            // only refreshes artwork and re-runs the cheap checks below.
            boolean changed = song == null || !song.equals(next);
            song = next;
            // Artwork source order: album art, then general art, then the display icon; null if
            // none is present.
            Bitmap bitmap = metadata.getBitmap(
                    MediaMetadata.METADATA_KEY_ALBUM_ART);
            if (bitmap == null) {
                bitmap = metadata.getBitmap(MediaMetadata.METADATA_KEY_ART);
            }
            if (bitmap == null) {
                bitmap = metadata.getBitmap(
                        MediaMetadata.METADATA_KEY_DISPLAY_ICON);
            }
            updateArtwork(song.key(), bitmap);
            if (changed) {
                closeSettings();
                searchQuery = "";
                // The offset is reloaded per song; before initialize there is no store and it
                // falls back to 0.
                lyricAdvanceMs = offsets == null ? 0 : offsets.get(song);
                generation.incrementAndGet();
                selected = null;
                candidates = List.of();
                requestedKey = null;
                // Playback is read from the controller because the previous state belonged to the
                // old song; the epoch bump marks the timeline jump.
                playback = controller.getPlaybackState();
                playbackEpoch++;
                message = "正在查询歌词…";
                render();
            }
            // Runs even when the song is unchanged; lookup(false) returns at once if this key was
            // already requested.
            lookup(false);
            updatePreload();
            startTicker();
        });
    }


    /**
     * ArtworkState.update returns null when there is nothing to do. A new owner or a null bitmap
     * shows an empty frame at once; a bitmap is then encoded on the artwork thread.
     */
    private void updateArtwork(String ownerKey, Bitmap bitmap) {
        ArtworkState.Request request = artworkState.update(ownerKey, bitmap);
        if (request == null) return;
        if (request.ownerChanged() || bitmap == null) {
            artwork = ArtworkFrame.empty(request.revision());
            renderArtwork();
        }
        if (bitmap == null) return;
        artworkWorker.execute(() -> {
            // A newer request may already have replaced this one while it waited in the queue;
            // skip the encode in that case.
            if (!artworkState.current(request)) return;
            try {
                ArtworkFrame frame =
                        ArtworkEncoder.encode(bitmap, request.revision());
                // Checked again on the main thread, because another update can arrive while the
                // encode runs.
                main.post(() -> {
                    if (artworkState.current(request)) {
                        artwork = frame;
                        renderArtwork();
                    }
                });
            } catch (RuntimeException error) {
                main.post(() -> {
                    if (artworkState.current(request)) {
                        artwork = ArtworkFrame.empty(request.revision());
                        renderArtwork();
                        logger.write("歌曲封面处理失败，使用静态底色", error);
                    }
                });
            }
        });
    }

    void unbindLyricsHeader(View header) {
        headerActions.detach(header);
    }

    /**
     * Registers the header with headerActions, then brings its sync controls in line with the
     * current song key and offset. Returns whatever attach reports as changed.
     */
    boolean bindLyricsHeader(View header, TextView artist,
            CharSequence separatorText) {
        boolean changed = headerActions.attach(
                header, artist, separatorText, this, this::refreshHeaders);
        String ownerKey = songKey();
        headerActions.syncState(openSyncAnchor(ownerKey), ownerKey,
                lyricAdvanceMs);
        return changed;
    }

    /**
     * True only when a usable header exists whose context unwraps to the same Activity as the
     * given context.
     */
    private boolean hasInlineHeader(Context context) {
        Activity activity = activity(context);
        return activity != null && headerActions.hasUsableHeader(
                header -> activity(header.getContext()) == activity);
    }

    /**
     * Runs when the set of attached headers changes; each panel is told whether its activity has
     * an inline header menu.
     */
    private void refreshHeaders() {
        for (WeakReference<LyricsPanel> reference
                : new ArrayList<>(panels.values())) {
            LyricsPanel panel = reference.get();
            if (panel != null) {
                panel.headerMenuAttached(hasInlineHeader(panel.getContext()));
            }
        }
        tintHeaders();
    }

    boolean restoreHeaderBackground(View header) {
        return headers.restore(header);
    }

    /**
     * Headers are painted with the artwork colour only while the selection has synced lyrics;
     * otherwise paint gets an empty list.
     */
    void tintHeaders() {
        headers.paint(selected != null && selected.hasSynced()
                        ? headerActions.visibleHeaders() : List.of(),
                artwork.color());
    }

    private void renderArtwork() {
        for (WeakReference<LyricsPanel> reference
                : new ArrayList<>(panels.values())) {
            LyricsPanel panel = reference.get();
            if (panel != null) panel.artwork(artwork);
        }
        tintHeaders();
    }

    /**
     * Playback updates are handled on the main thread. The epoch is bumped when there was no
     * previous state, the new state is null, the speed changed, or the new position differs from
     * the old extrapolated one by more than 350 ms. Example: old extrapolated 10,000 ms, new
     * 10,200 ms → no bump; new 30,000 ms → bump.
     */
    void playback(MediaSession source, PlaybackState next) {
        main.post(() -> {
            controller = source.getController();
            // position() still reads the old state here, because playback is replaced only after
            // the comparison.
            boolean targetChanged = playback == null || next == null
                    || Math.abs(position(next) - position()) > 350
                    || playback.getPlaybackSpeed() != next.getPlaybackSpeed();
            if (targetChanged) playbackEpoch++;
            playback = next;
            inheritPlaybackType();
            lookup(false);
            updatePreload();
            startTicker();
        });
    }

    /**
     * Guarded by ticking so repeated calls from callbacks post the tick loop only once.
     */
    private void startTicker() {
        if (ticking) return;
        ticking = true;
        main.post(tick);
    }

    private boolean isPlaying() {
        return playback != null && playback.getState() == PlaybackState.STATE_PLAYING;
    }

    private float speed() {
        return playback == null ? 1f : playback.getPlaybackSpeed();
    }

    private long position() {
        return position(playback);
    }

    /**
     * Extrapolates while playing: reported position plus elapsed time times speed. Example: 60,000
     * ms reported 2,000 ms ago at speed 1.5 → 63,000 ms. The result is capped at the song duration
     * when that is positive, and never below 0.
     */
    private long position(PlaybackState state) {
        if (state == null) return 0;
        long position = state.getPosition();
        if (state.getState() == PlaybackState.STATE_PLAYING
                && state.getLastPositionUpdateTime() > 0) {
            position += Math.round((SystemClock.elapsedRealtime()
                    - state.getLastPositionUpdateTime()) * state.getPlaybackSpeed());
        }
        return Math.max(0, song != null && song.durationMs() > 0
                ? Math.min(song.durationMs(), position) : position);
    }

    /**
     * Non-forced lookup: skipped when the current song key was already requested.
     */
    private void lookup(boolean force) {
        lookup(force, false);
    }

    /**
     * Order of attempts: the remembered binding, then early exits for a blank title or no enabled
     * sources, then the preload cache, then a Resolver run on the network pool. With
     * requireSynced, a binding without synced lyrics is passed over.
     */
    private void lookup(boolean force, boolean requireSynced) {
        if (sources == null || song == null) return;
        // force bypasses this check; retries, source changes and binding refresh fallbacks use it.
        if (!force && song.key().equals(requestedKey)) return;
        Song target = song;
        requestedKey = target.key();
        // The new token makes pending callbacks from earlier lookups discard themselves.
        long token = generation.incrementAndGet();
        foregroundBusy = false;
        selected = null;
        candidates = List.of();
        manualResults = false;
        resultQuery = "";
        List<LyricsSource> enabled = sources.enabled();
        Candidate saved = bindings.get(song);
        // A binding is used only while its source is still enabled, and, when requireSynced is
        // set, only if it has synced lyrics.
        if (saved != null && (!requireSynced || saved.hasSynced())
                && enabled.stream().anyMatch(source ->
                source.id().equals(saved.sourceId()))) {
            LyricsSource savedSource = sources.provider(saved.sourceId());
            // A synced binding is shown at once. It is refreshed in the background when its source
            // supports enhancement and the lookup is forced or the binding lacks words or
            // translation.
            if (saved.hasSynced()) {
                selected = saved;
                message = label(saved) + " · 已记住的选择";
                render();
                if (savedSource != null && savedSource.supportsEnhancement()
                        && (force || !saved.hasWords() || !saved.hasTranslation())) {
                    refreshBinding(target, saved, savedSource, token);
                    return;
                }
                foreground(false);
                return;
            }
            // An unsynced binding is never displayed; it is either refreshed through its source or
            // ignored, falling through to a normal search.
            if (savedSource != null && savedSource.supportsEnhancement()) {
                refreshBinding(target, saved, savedSource, token);
                return;
            }
        }
        if (song.title().isBlank()) {
            message = "歌曲信息不完整，保留原生歌词；可点“选词”搜索";
            foreground(false);
            render();
            return;
        }
        if (enabled.isEmpty()) {
            message = "未启用歌词来源，保留原生歌词";
            foreground(false);
            render();
            return;
        }
        // The cache key is derived from the enabled source list, so changing sources or their
        // order looks in a different pool.
        String cachePolicy = PlaylistPreloader.policy(enabled);
        Song preloadIdentity = cacheIdentity(target);
        PreloadCache.Pool pool = cache.get(preloadIdentity, cachePolicy);
        // pool.best picks from cached candidates for this song; null means cached results exist
        // but none qualifies.
        Candidate initial = pool == null ? null : pool.best(song);
        if (pool != null) {
            selected = initial;
            candidates = pool.candidates();
            message = initial == null
                    ? "已载入缓存候选，正在按实际播放信息查询…"
                    : label(initial) + " · 已命中播放列表缓存";
            render();
            // A complete pool with a usable best candidate ends the lookup unless forced;
            // otherwise the network query still runs and cached results stay visible meanwhile.
            if (!force && initial != null && pool.complete()) {
                foreground(false);
                return;
            }
        }
        if (initial == null) {
            message = "正在查询歌词…";
        }
        foreground(true);
        render();
        // The cancel predicate compares tokens, so a newer lookup stops this one. Partial results
        // are shown only while the token and song still match.
        network.execute(() -> {
            Resolver.Result result = new Resolver().resolve(
                    target, enabled, () -> token != generation.get(),
                    partial -> main.post(() -> {
                        if (token != generation.get() || !sameSong(target)) {
                            return;
                        }
                        selected = partial;
                        message = label(partial) + " · 正在比较其他来源…";
                        render();
                    }));
            main.post(() -> {
                // Stale or cancelled results are dropped without touching foregroundBusy, since a
                // newer request owns it now.
                if (token != generation.get() || result.cancelled()) return;
                foreground(false);
                if (!result.errors().isEmpty()) {
                    logger.write("来源查询失败：" + String.join("；", result.errors()),
                            null);
                }
                // Results are cached even when empty; the flag records whether every source
                // answered without error.
                cache.put(preloadIdentity, cachePolicy, result.candidates(),
                        result.errors().isEmpty());
                selected = result.selected();
                candidates = result.candidates();
                // If the network found nothing because of errors, the cached selection and its
                // candidates are restored.
                if (selected == null && !result.errors().isEmpty()
                        && initial != null) {
                    selected = initial;
                    candidates = pool.candidates();
                }
                // Message priority: a selection, then unconfirmed candidates, then errors, then
                // nothing found. Errors alongside a selection add a partial-failure note.
                if (selected != null) {
                    message = label(selected) + " · 已自动择优";
                } else if (!candidates.isEmpty()) {
                    message = "找到候选，但无法确认歌曲版本；可点“选词”手动确认";
                } else if (!result.errors().isEmpty()) {
                    message = String.join("；", result.errors()) + "；保留原生歌词";
                } else {
                    message = "未找到带时间轴的歌词，保留原生歌词";
                }
                if (selected != null && !result.errors().isEmpty()) {
                    message += " · 部分来源查询失败";
                }
                render();
            });
        });
    }

    /**
     * Re-fetches a remembered binding from its source, keeping the cached data through
     * preserveCache. A synced result is bound and shown. An unsynced result, or a failure on an
     * unsynced binding, falls back to lookup(true, true) so only synced candidates are considered.
     */
    private void refreshBinding(
            Song target, Candidate saved, LyricsSource source, long token) {
        foreground(true);
        message = saved.hasSynced()
                ? label(saved) + " · 已显示缓存，正在补取增强数据…"
                : "已过滤旧绑定的纯文本，正在按原歌曲 ID 补取同步歌词…";
        render();
        network.execute(() -> {
            try {
                Candidate refreshed = source.refresh(saved)
                        .preserveCache(saved);
                main.post(() -> {
                    // Also dropped when the binding's source was disabled while the refresh was
                    // running.
                    if (token != generation.get() || !sameSong(target)
                            || !sources.isEnabled(saved.sourceId())) return;
                    if (!refreshed.hasSynced()) {
                        lookup(true, true);
                        return;
                    }
                    foreground(false);
                    selected = refreshed;
                    bindings.put(target, refreshed);
                    message = label(refreshed) + " · 已记住的选择";
                    render();
                });
            } catch (Exception error) {
                main.post(() -> {
                    if (token != generation.get() || !sameSong(target)) return;
                    if (!saved.hasSynced()) {
                        logger.write("旧绑定未能补取同步歌词，查询其他可同步候选",
                                error);
                        lookup(true, true);
                        return;
                    }
                    // A synced binding stays on screen after a failed refresh; only the message
                    // reports the error.
                    foreground(false);
                    message = label(saved) + " · 增强取词失败，继续显示缓存："
                            + error.getMessage();
                    logger.write("绑定增强取词失败", error);
                    render();
                });
            }
        });
    }

    @Override public boolean translations() { return showTranslation; }

    /**
     * Persists the choice once sources exist, then tells every live panel; the UI paths that use
     * it call render themselves afterwards.
     */
    @Override public void translations(boolean enabled) {
        showTranslation = enabled;
        if (sources != null) sources.setTranslation(enabled);
        for (WeakReference<LyricsPanel> reference : new ArrayList<>(panels.values())) {
            LyricsPanel panel = reference.get();
            if (panel != null) panel.translationChanged();
        }
    }

    /**
     * Builds the status text: source name, sync level, translation status, and any enhancement
     * error. Words outrank line sync. Example: words plus built-in translation, no error → name +
     * " · 逐字同步 · 含译文".
     */
    private String label(Candidate candidate) {
        return sources.nameOf(candidate.sourceId())
                + (candidate.hasWords() ? " · 逐字同步"
                : candidate.hasSynced() ? " · 逐行同步" : " · 纯文本")
                + translationStatus(candidate)
                + (candidate.enhancementError().isBlank()
                ? "" : " · " + candidate.enhancementError());
    }

    /**
     * A separate translation source is named in preference to the plain "含译文" marker; with
     * neither, nothing is added.
     */
    private String translationStatus(Candidate candidate) {
        if (!candidate.translationSourceId().isBlank()) {
            return " · 补译：" + sources.nameOf(
                    candidate.translationSourceId());
        }
        return candidate.hasTranslation() ? " · 含译文" : "";
    }

    /**
     * Empty string when no song is playing; revealSync treats a blank key as nothing to reveal.
     */
    private String songKey() {
        return song == null ? "" : song.key();
    }

    /**
     * Returns the anchor only while sync is expanded for this key; it can still be null if the
     * weakly held anchor was collected.
     */
    private View openSyncAnchor(String key) {
        return syncExpansion.expandedFor(key) ? syncAnchor.get() : null;
    }

    /**
     * A panel counts when attached and shown. syncExpansion.update gets that flag with the key,
     * and its result tells visible() whether to re-present sync state.
     */
    private boolean updateSyncExpansion(String key) {
        boolean attached = false;
        for (WeakReference<LyricsPanel> reference : panels.values()) {
            LyricsPanel panel = reference.get();
            if (panel != null && panel.isAttachedToWindow()
                    && panel.isShown()) {
                attached = true;
                break;
            }
        }
        return syncExpansion.update(attached, key);
    }

    /**
     * Headers and every live panel receive the same anchor, key and offset, keeping their sync
     * controls consistent.
     */
    private void presentSync(String key) {
        View anchor = openSyncAnchor(key);
        headerActions.syncState(anchor, key, lyricAdvanceMs);
        for (WeakReference<LyricsPanel> reference : new ArrayList<>(panels.values())) {
            LyricsPanel panel = reference.get();
            if (panel != null) panel.syncExpansion(anchor, key, lyricAdvanceMs);
        }
    }

    /**
     * Pushes the shared state everywhere: sync expansion, header tint, sync controls, the settings
     * sheet, both weakly held legacy labels, and each panel's lyrics and position.
     */
    private void render() {
        String key = songKey();
        updateSyncExpansion(key);
        tintHeaders();
        presentSync(key);
        SettingsDialog sheet = settingsSheet.get();
        if (sheet != null) sheet.update();
        TextView preload = preloadStatus.get();
        if (preload != null) preload.setText(preloadLabel());
        TextView status = settingsStatus.get();
        if (status != null) status.setText(message);
        for (WeakReference<LyricsPanel> reference : new ArrayList<>(panels.values())) {
            LyricsPanel panel = reference.get();
            if (panel != null) {
                panel.display(selected, message);
                panel.position(position(), isPlaying(), speed(), playbackEpoch);
            }
        }
    }


    /**
     * Posted so a call from a view callback runs after that callback returns; force re-runs even
     * for the same song.
     */
    @Override public void retry() { main.post(() -> lookup(true)); }

    /**
     * Recomputes sync expansion, pushes fresh positions to shown panels, and restarts the ticker
     * if it had stopped.
     */
    @Override public void visible() {
        String key = songKey();
        if (updateSyncExpansion(key)) presentSync(key);
        for (WeakReference<LyricsPanel> reference : new ArrayList<>(panels.values())) {
            LyricsPanel panel = reference.get();
            if (panel != null && panel.isShown()) {
                panel.position(position(), isPlaying(), speed(), playbackEpoch);
            }
        }
        startTicker();
    }

    /**
     * Maps a lyric timestamp to a media position through the current offset and duration (0
     * without a song). Does nothing without a controller.
     */
    @Override public void seek(long sourcePosition) {
        if (controller != null) {
            controller.getTransportControls().seekTo(LyricsOffset.seek(
                    sourcePosition, lyricAdvanceMs,
                    song == null ? 0 : song.durationMs()));
        }
    }

    @Override public int offsetMs() { return lyricAdvanceMs; }

    /**
     * The sheet is only dismissed so prepareSettings can reuse it; the legacy dialog reference is
     * cleared.
     */
    private void closeSettings() {
        SettingsDialog sheet = settingsSheet.get();
        if (sheet != null) sheet.dismiss();
        AlertDialog dialog = settingsDialog.get();
        if (dialog != null) dialog.dismiss();
        settingsDialog.clear();
    }

    @Override public void settings(Context context) {
        openControls(context, "settings");
    }

    /**
     * Toggles sync controls: tapping the anchor that is already open collapses them, any other
     * anchor opens them there.
     */
    @Override public void sync(View anchor) {
        Context context = anchor.getContext();
        initialize(context);
        if (song == null) {
            toast(context, "请先播放歌曲");
            return;
        }
        closeSettings();
        if (openSyncAnchor(song.key()) == anchor) collapseSync();
        else revealSync(anchor);
    }

    /**
     * Ignored when no song is playing, the anchor is not attached or shown, or it is already the
     * open anchor.
     */
    @Override public void revealSync(View anchor) {
        initialize(anchor.getContext());
        String key = songKey();
        if (key.isBlank() || !anchor.isAttachedToWindow() || !anchor.isShown()
                || openSyncAnchor(key) == anchor) return;
        syncExpansion.reveal(key);
        syncAnchor = new WeakReference<>(anchor);
        presentSync(key);
    }

    /**
     * No-op unless sync is expanded for the current song key.
     */
    @Override public void collapseSync() {
        String key = songKey();
        if (!syncExpansion.expandedFor(key)) return;
        syncExpansion.collapse();
        syncAnchor.clear();
        presentSync(key);
    }

    /**
     * Commands for another song key are dropped. An additive step of exactly ±500 ms goes through
     * LyricsOffset.nudge; other values are clamped, either added to the current offset or taken as
     * absolute. Example: additive 100 → clamp(offset + 100); absolute 2000 → clamp(2000).
     */
    @Override public void adjustOffset(String key, int value, boolean additive) {
        if (song == null || !song.key().equals(key)) return;
        int target = additive && Math.abs(value) == 500
                ? LyricsOffset.nudge(lyricAdvanceMs, value)
                : LyricsOffset.clamp(additive ? lyricAdvanceMs + value : value);
        lyricAdvanceMs = target;
        offsets.put(song, target);
        playbackEpoch++;
        visible();
        render();
    }

    @Override public void choose(Context context) {
        openControls(context, "choose");
    }

    @Override public void sources(Context context) {
        openControls(context, "settings");
    }

    /**
     * Collapses sync controls, switches route, and seeds the search box from the song's keywords
     * if it is empty. Falls back to the legacy dialog with a toast when the sheet cannot be built.
     */
    private void openControls(Context context, String route) {
        initialize(context);
        updateSyncExpansion(songKey());
        syncExpansion.collapse();
        settingsRoute = route;
        render();
        if (searchQuery.isBlank() && song != null) {
            searchQuery = SearchQuery.of(song, "").keywords();
        }
        SettingsDialog sheet = prepareSettings(context);
        if (sheet != null) {
            sheet.show();
            return;
        }
        toast(context, "歌词控件不可用，已打开基础设置");
        legacySettings(context);
    }

    /**
     * Reuses the existing sheet when it reports itself reusable for this context; otherwise
     * destroys it and builds a new one. Construction failures are logged and return null; later
     * failures reported by the sheet open the legacy dialog if the activity is still alive.
     */
    private SettingsDialog prepareSettings(Context context) {
        initialize(context);
        SettingsDialog old = settingsSheet.get();
        if (old != null && old.reusable(context)) return old;
        if (old != null) old.destroy();
        try {
            SettingsDialog sheet = new SettingsDialog(
                    context, moduleApk, new SettingsDialog.Controller() {
                        @Override public SettingsState state() {
                            return settingsState();
                        }

                        @Override public void command(SettingsCommand command) {
                            handleSettings(context, command);
                        }

                        @Override public void failed(String reason) {
                            logger.write(reason, null);
                            if (liveActivity(context)) {
                                toast(context, reason + "，已打开基础设置");
                                legacySettings(context);
                            }
                        }
                    });
            settingsSheet = new WeakReference<>(sheet);
            return sheet;
        } catch (IOException | RuntimeException error) {
            logger.write("歌词控件初始化失败", error);
            return null;
        }
    }

    /**
     * Commands that do not apply to the current song close the settings instead of acting, so a
     * sheet opened for a previous song cannot change the new one.
     */
    private void handleSettings(Context context, SettingsCommand command) {
        if (!command.appliesTo(song)) {
            closeSettings();
            return;
        }
        switch (command.action()) {
            case "settings", "choose", "confirmClear" -> {
                settingsRoute = command.action();
                render();
            }
            // Renderers are restarted first, then a forced lookup is posted.
            case "retry" -> {
                for (WeakReference<LyricsPanel> reference
                        : new ArrayList<>(panels.values())) {
                    LyricsPanel panel = reference.get();
                    if (panel != null) panel.restartRenderer();
                }
                retry();
            }
            // "step" is additive and "offset" absolute; adjustOffset rejects values for another
            // song key.
            case "offset", "step" -> adjustOffset(command.songKey(),
                    command.offsetMs(), command.action().equals("step"));
            case "translation" -> {
                translations(command.enabled());
                render();
            }
            case "source", "moveUp" -> {
                // Unknown source ids are ignored. After the change, preloading and the forced
                // lookup pick up the new source list.
                if (sources.provider(command.sourceId()) == null) return;
                if (command.action().equals("source")) {
                    sources.setEnabled(command.sourceId(), command.enabled());
                } else {
                    sources.moveUp(command.sourceId());
                }
                updatePreload();
                lookup(true);
                render();
            }
            case "preload" -> {
                sources.setPreloadEnabled(command.enabled());
                updatePreload();
                render();
            }
            case "search" -> {
                searchQuery = command.text();
                settingsRoute = "choose";
                manualSearch(context, song, searchQuery);
            }
            // Matches on source id plus candidate id carried in the command text. The generation
            // bump discards any running lookup so it cannot overwrite this manual choice.
            case "select" -> {
                Candidate chosen = controlCandidates().stream()
                        .filter(candidate -> candidate.sourceId()
                                .equals(command.sourceId())
                                && candidate.id().equals(command.text()))
                        .findFirst().orElse(null);
                if (chosen == null) return;
                generation.incrementAndGet();
                foreground(false);
                selected = chosen;
                bindings.put(song, chosen);
                message = label(chosen) + " · 已记住的选择";
                render();
                closeSettings();
            }
            // After clearing, a forced lookup runs and the sheet stays on the choose page.
            case "clearBinding" -> {
                bindings.remove(song);
                settingsRoute = "choose";
                lookup(true);
            }
            // Prefers a header anchor in the same activity as the settings; otherwise the first
            // live panel in that activity supplies one. Nothing happens if neither exists.
            case "sync" -> {
                View anchor = null;
                Activity activity = activity(context);
                if (activity != null) {
                    anchor = headerActions.syncAnchor(header ->
                            activity(header.getContext()) == activity);
                }
                for (WeakReference<LyricsPanel> reference
                        : new ArrayList<>(panels.values())) {
                    if (anchor != null) break;
                    LyricsPanel panel = reference.get();
                    if (panel != null && activity(panel.getContext())
                            == activity(context)) anchor = panel.syncAnchor();
                }
                if (anchor != null) sync(anchor);
            }
            case "close" -> closeSettings();
            default -> {
            }
        }
    }

    /**
     * For automatic results the current displayable selection is appended when it is not already
     * listed, so it can be chosen again; the list is then ranked against the song and manual
     * query.
     */
    private List<Candidate> controlCandidates() {
        List<Candidate> result = new ArrayList<>(candidates);
        if (!manualResults && LyricsResults.displayable(selected)
                && result.stream().noneMatch(candidate ->
                candidate.sourceId().equals(selected.sourceId())
                        && candidate.id().equals(selected.id()))) {
            result.add(selected);
        }
        return LyricsResults.ranked(song, resultQuery, result);
    }

    /**
     * Snapshot the settings sheet renders from. The renderer status comes from the first shown
     * panel that reports one; each candidate is marked selected when source id and id both match
     * the current selection.
     */
    private SettingsState settingsState() {
        String renderStatus = "";
        for (WeakReference<LyricsPanel> reference : panels.values()) {
            LyricsPanel panel = reference.get();
            if (panel != null && panel.isShown()
                    && !panel.rendererStatus().isBlank()) {
                renderStatus = panel.rendererStatus();
                break;
            }
        }
        return new SettingsState(song, message,
                selected == null ? "" : sources.nameOf(selected.sourceId()),
                selected == null ? "" : (selected.hasWords()
                        ? "逐字同步"
                        : selected.hasSynced() ? "逐行同步" : "纯文本")
                        + translationStatus(selected),
                renderStatus,
                showTranslation, sources.preloadEnabled(), preloadLabel(),
                lyricAdvanceMs,
                sources.ordered().stream().map(source ->
                new SettingsState.Source(source.id(), source.name(),
                        sources.isEnabled(source.id()))).toList(),
                settingsRoute, searchQuery, foregroundBusy,
                song != null && bindings.get(song) != null,
                controlCandidates().stream().map(candidate ->
                new SettingsState.Choice(candidate.sourceId(),
                        candidate.id(), candidate.title(), candidate.artist(),
                        candidate.album(), candidate.durationMs(),
                        sources.nameOf(candidate.sourceId()),
                        candidate.hasWords(), candidate.hasTranslation(),
                        selected != null && candidate.sourceId()
                                .equals(selected.sourceId())
                                && candidate.id().equals(selected.id()))).toList());
    }

    /**
     * Fallback settings built in code. The status and preload labels are held weakly so render can
     * update them while the dialog is open.
     */
    private void legacySettings(Context context) {
        initialize(context);
        closeSettings();
        Song displayed = song;
        // 16 dp in pixels; for example density 2.0 gives 32 px.
        int padding = Math.round(context.getResources()
                .getDisplayMetrics().density * 16);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, 0, padding, padding);
        TextView status = new TextView(context);
        status.setText(message);
        status.setTextSize(15);
        status.setPadding(0, padding / 2, 0, padding);
        settingsStatus = new WeakReference<>(status);
        layout.addView(status);
        for (WeakReference<LyricsPanel> reference : panels.values()) {
            LyricsPanel panel = reference.get();
            if (panel != null && panel.isShown()
                    && !panel.rendererStatus().isBlank()) {
                TextView renderer = new TextView(context);
                renderer.setText(panel.rendererStatus());
                renderer.setTextSize(15);
                layout.addView(renderer);
                break;
            }
        }

        LinearLayout actions = new LinearLayout(context);
        Button choose = new Button(context);
        choose.setText("选择歌词");
        choose.setOnClickListener(ignored -> {
            closeSettings();
            legacyChoose(context);
        });
        Button retry = new Button(context);
        retry.setText("重新获取");
        retry.setOnClickListener(ignored -> {
            closeSettings();
            for (WeakReference<LyricsPanel> reference
                    : new ArrayList<>(panels.values())) {
                LyricsPanel panel = reference.get();
                if (panel != null) panel.restartRenderer();
            }
            retry();
        });
        actions.addView(choose, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        actions.addView(retry, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        layout.addView(actions);

        CheckBox translation = new CheckBox(context);
        translation.setText("显示来源译文");
        translation.setChecked(showTranslation);
        translation.setOnCheckedChangeListener((ignored,
                enabled) -> translations(enabled));
        layout.addView(translation);
        TextView syncTitle = new TextView(context);
        syncTitle.setText(displayed == null
                ? "播放歌曲后可调整同步" : "本曲同步 · " + displayed.title());
        syncTitle.setTextSize(16);
        syncTitle.setPadding(0, padding, 0, padding / 2);
        layout.addView(syncTitle);
        TextView syncValue = new TextView(context);
        syncValue.setText(LyricsOffset.label(lyricAdvanceMs));
        syncValue.setTextSize(20);
        syncValue.setGravity(Gravity.CENTER);
        layout.addView(syncValue);
        // The slider has 41 positions (0–40); LyricsOffset converts between positions and
        // milliseconds in both directions.
        SeekBar seek = new SeekBar(context);
        seek.setMax(40);
        seek.setMinimumHeight(padding * 3);
        seek.setProgress(LyricsOffset.sliderProgress(lyricAdvanceMs));
        seek.setEnabled(displayed != null);
        seek.setContentDescription("本曲歌词同步，左侧延后，右侧提前，范围正负十秒");
        layout.addView(seek);
        Runnable refreshSyncControls = () -> {
            syncValue.setText(LyricsOffset.label(lyricAdvanceMs));
            seek.setProgress(LyricsOffset.sliderProgress(lyricAdvanceMs));
        };
        // Closes the dialog if the song changed since it opened. Otherwise clamps, persists, bumps
        // the epoch, refreshes both controls and updates panel positions.
        IntConsumer setOffset = value -> {
            if (displayed == null || !sameSong(displayed)) {
                closeSettings();
                return;
            }
            lyricAdvanceMs = LyricsOffset.clamp(value);
            offsets.put(displayed, lyricAdvanceMs);
            playbackEpoch++;
            refreshSyncControls.run();
            visible();
        };
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar ignored,
                    int progress, boolean fromUser) {
                // setProgress in refreshSyncControls also fires this listener with fromUser false;
                // filtering on it stops the offset from being written back by its own refresh.
                if (fromUser) setOffset.accept(LyricsOffset.sliderValue(progress));
            }
            public void onStartTrackingTouch(SeekBar ignored) { }
            public void onStopTrackingTouch(SeekBar ignored) { }
        });
        LinearLayout syncActions = new LinearLayout(context);
        // Delay, reset and advance; reset writes 0 directly instead of nudging.
        String[] labels = {"延后 0.5 秒", "重置", "提前 0.5 秒"};
        int[] applied = {-500, 0, 500};
        for (int index = 0; index < labels.length; index++) {
            int value = applied[index];
            Button button = new Button(context);
            button.setText(labels[index]);
            button.setEnabled(displayed != null);
            button.setOnClickListener(ignored -> setOffset.accept(
                    value == 0 ? 0 : LyricsOffset.nudge(lyricAdvanceMs, value)));
            syncActions.addView(button, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        layout.addView(syncActions);
        TextView syncHint = new TextView(context);
        syncHint.setText("歌词慢了就提前，快了就延后。仅记住本曲，不改变播放进度。");
        syncHint.setTextSize(14);
        syncHint.setPadding(0, padding / 2, 0, padding);
        layout.addView(syncHint);
        TextView sourceTitle = new TextView(context);
        sourceTitle.setText("歌词来源");
        sourceTitle.setTextSize(16);
        layout.addView(sourceTitle);
        populateSources(context, layout, false);

        ScrollView scroll = new ScrollView(context);
        scroll.addView(layout);
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("歌词设置")
                .setView(scroll)
                .setPositiveButton("完成", null)
                .create();
        settingsDialog = new WeakReference<>(dialog);
        dialog.show();
    }

    /**
     * Shows existing candidates when there are any, otherwise opens the search dialog.
     */
    private void legacyChoose(Context context) {
        Song displayed = song;
        if (displayed == null) {
            toast(context, "请先播放歌曲");
            return;
        }
        List<Candidate> visible = controlCandidates();
        if (!visible.isEmpty()) {
            legacyCandidates(context, displayed, visible);
            return;
        }
        legacySearchDialog(context, displayed);
    }

    /**
     * Prefilled with the song's default keywords. Clearing the binding re-runs lookup only if the
     * same song is still playing.
     */
    private void legacySearchDialog(Context context, Song displayed) {
        EditText input = new EditText(context);
        input.setSingleLine(true);
        input.setText(SearchQuery.of(displayed, "").keywords());
        input.setSelectAllOnFocus(true);
        new AlertDialog.Builder(context)
                .setTitle("搜索歌词")
                .setView(input)
                .setPositiveButton("搜索", (ignored, which) ->
                        manualSearch(context, displayed, input.getText()
                                .toString().strip()))
                .setNeutralButton("清除本曲绑定", (ignored, which) -> {
                    bindings.remove(displayed);
                    if (sameSong(displayed)) lookup(true);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Validates song, keywords and sources, then searches each enabled source in order on the
     * network pool. A newer token stops the loop between sources, and a failing source adds to
     * errors without stopping the others.
     */
    private void manualSearch(Context context, Song displayed, String keywords) {
        if (!sameSong(displayed)) {
            toast(context, "歌曲已切换，请重新选词");
            return;
        }
        if (keywords.isBlank()) {
            toast(context, "请输入歌名或歌手");
            return;
        }
        List<LyricsSource> enabled = sources.enabled();
        if (enabled.isEmpty()) {
            toast(context, "请先启用歌词来源");
            return;
        }
        long token = generation.incrementAndGet();
        manualResults = true;
        foreground(true);
        message = "正在搜索候选…";
        render();
        // Held weakly so a slow search does not keep the activity alive.
        WeakReference<Context> reference = new WeakReference<>(context);
        network.execute(() -> {
            List<Candidate> found = new ArrayList<>();
            List<String> errors = new ArrayList<>();
            for (LyricsSource source : enabled) {
                if (token != generation.get()) return;
                try {
                    found.addAll(LyricsResults.timed(
                            source.search(displayed, keywords)));
                } catch (Exception error) {
                    errors.add(source.name() + "：" + error.getMessage());
                }
            }
            main.post(() -> {
                if (token != generation.get() || !sameSong(displayed)) return;
                foreground(false);
                candidates = List.copyOf(found);
                resultQuery = keywords;
                message = found.isEmpty()
                        ? (errors.isEmpty()
                        ? "没有搜索到带时间轴的歌词" : String.join("；", errors))
                        : "请选择对应的演唱版本";
                render();
                Context live = reference.get();
                // The legacy candidate list pops up only for a live activity with results, and
                // only when no reusable settings sheet exists for that context.
                if (live != null && liveActivity(live) && !found.isEmpty()
                        && (settingsSheet.get() == null
                        || !settingsSheet.get().reusable(live))) {
                    legacyCandidates(live, displayed, controlCandidates());
                }
            });
        });
    }

    private void legacyCandidates(
            Context context, Song displayed, List<Candidate> visible) {
        // Duration uses integer division; for example 215,400 ms shows as "215秒".
        String[] labels = visible.stream().map(candidate ->
                candidate.label() + "\n"
                        + sources.nameOf(candidate.sourceId())
                        + " · " + candidate.durationMs() / 1000 + "秒 · "
                        + (candidate.hasWords() ? "逐字"
                        : candidate.hasSynced() ? "逐行" : "纯文本")
                        + (candidate.hasTranslation() ? " · 含译文" : ""))
                .toArray(String[]::new);
        new AlertDialog.Builder(context)
                .setTitle("选择歌词 · " + displayed.title())
                .setItems(labels, (ignored, which) -> {
                    if (!sameSong(displayed)) {
                        toast(context, "歌曲已切换，请重新选词");
                        return;
                    }
                    // Bumped so a lookup still running cannot replace the chosen candidate.
                    generation.incrementAndGet();
                    foreground(false);
                    selected = visible.get(which);
                    bindings.put(displayed, selected);
                    message = label(selected) + " · 已记住的选择";
                    render();
                })
                .setNeutralButton("修改搜索 / 清除绑定",
                        (ignored, which) -> legacySearchDialog(context, displayed))
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Adds a separate container so populateSourceRows can rebuild its rows without touching the
     * rest of the layout.
     */
    private void populateSources(
            Context context, LinearLayout layout, boolean clear) {
        if (clear) layout.removeAllViews();
        LinearLayout target = new LinearLayout(context);
        target.setOrientation(LinearLayout.VERTICAL);
        layout.addView(target);
        populateSourceRows(context, target);
    }

    /**
     * Rebuilds every row from the current source order, numbered from 1. The first source's up
     * button is disabled, and moving a source rebuilds the rows to show the new order.
     */
    private void populateSourceRows(Context context, LinearLayout target) {
        target.removeAllViews();
        List<LyricsSource> ordered = sources.ordered();
        for (int index = 0; index < ordered.size(); index++) {
            LyricsSource source = ordered.get(index);
            LinearLayout row = new LinearLayout(context);
            CheckBox enabled = new CheckBox(context);
            enabled.setText(String.format(Locale.getDefault(),
                    "%d. %s", index + 1, source.name()));
            enabled.setChecked(sources.isEnabled(source.id()));
            enabled.setOnCheckedChangeListener((ignored, checked) -> {
                sources.setEnabled(source.id(), checked);
                updatePreload();
                lookup(true);
            });
            row.addView(enabled, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            Button up = new Button(context);
            up.setText("上移");
            up.setEnabled(index > 0);
            up.setOnClickListener(ignored -> {
                sources.moveUp(source.id());
                updatePreload();
                populateSourceRows(context, target);
                lookup(true);
            });
            row.addView(up);
            target.addView(row);
        }
        CheckBox preload = new CheckBox(context);
        preload.setText("预载接下来 3 首歌词");
        preload.setChecked(sources.preloadEnabled());
        preload.setOnCheckedChangeListener((ignored, checked) -> {
            sources.setPreloadEnabled(checked);
            updatePreload();
            render();
        });
        target.addView(preload);
        TextView status = new TextView(context);
        status.setText(preloadLabel());
        status.setTextSize(14);
        preloadStatus = new WeakReference<>(status);
        target.addView(status);
        TextView note = new TextView(context);
        note.setText("自动比较已启用来源：先匹配歌曲版本、专辑和时长，再优先逐字、逐行及译文；同等条件按来源次序。手动绑定保留。查询会发送歌名、歌手、专辑和时长。");
        int padding = Math.round(context.getResources()
                .getDisplayMetrics().density * 16);
        note.setPadding(padding, padding / 2, padding, padding);
        note.setTextSize(14);
        target.addView(note);
    }

    /**
     * Compares by key only, so refreshed metadata for the same track still counts as the same
     * song.
     */
    private boolean sameSong(Song expected) {
        return song != null && song.key().equals(expected.key());
    }


    /**
     * False for contexts that do not unwrap to an Activity.
     */
    private static boolean liveActivity(Context context) {
        Activity activity = activity(context);
        return activity != null && !activity.isFinishing()
                && !activity.isDestroyed();
    }

    /**
     * Walks the ContextWrapper chain; Activity is itself a ContextWrapper, so it is checked inside
     * the loop. Returns null when the chain ends at a non-wrapper.
     */
    private static Activity activity(Context context) {
        while (context instanceof ContextWrapper wrapper) {
            if (context instanceof Activity live) return live;
            context = wrapper.getBaseContext();
        }
        return null;
    }

    private static void toast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }
}
