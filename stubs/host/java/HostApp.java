/*
 * A plain stand-in for the host player app's main process, written for this project: its context
 * (package name, version code, the strings the module reads), its class loader, and the calls it
 * makes that the module hooks, each made through the framework stand-in's call() so that the
 * module's interceptors run. Code in a named package reaches it through stubs.host.Host.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.litho.ComponentHost;

import io.github.libxposed.api.XposedFramework;
import io.github.libxposed.api.XposedModule;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import stubs.host.Host;
import stubs.host.HostLoader;

public final class HostApp implements Host {
    private static final int LYRICS_TITLE = 2132018359;
    private static final int LYRICS_DESCRIPTION = 2132018357;
    private static final int PLAYER_TABS = 2131427779;

    private final XposedFramework framework;
    private final List<XposedModule> modules;
    private final Context context;
    private final ClassLoader loader;
    private final MediaSession session;
    private final Player player;
    private final acaf metadata;
    private final heo queue;
    private View lyricsTabButton;

    public HostApp(XposedFramework framework) throws IOException, ReflectiveOperationException {
        this.framework = framework;
        Application application = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.setLongVersionCode(94_152_240L);
        shadowOf(application.getPackageManager()).installPackage(info);
        context = new HostContext(application);
        loader = new HostLoader(HostApp.class.getClassLoader());
        // The framework loads the module into the main process before the host's own code runs.
        modules = framework.load(new File(System.getProperty("zaldalor.module.apk")), PACKAGE);
        framework.packageReady(PACKAGE, loader);
        session = new MediaSession(context, "host");
        player = new Player(session);
        Provider<Player> provider = new Provider<>(player);
        metadata = new acaf(context, new hey(provider));
        queue = new heo(context, provider, provider);
    }

    @Override
    public List<XposedModule> modules() {
        return modules;
    }

    @Override
    public void play(List<Track> tracks, int index, long positionMs) throws Throwable {
        List<hxg> items = new ArrayList<>();
        for (Track track : tracks) {
            items.add(new hxg(items.size() + 1, track.title(), track.artist(), track.album(),
                    track.type()));
        }
        player.queue = items;
        player.current = items.get(index);
        Track track = tracks.get(index);
        metadata.playing = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, track.title())
                .putString(MediaMetadata.METADATA_KEY_ARTIST, track.artist())
                .putString(MediaMetadata.METADATA_KEY_ALBUM, track.album())
                .putLong(MediaMetadata.METADATA_KEY_DURATION, track.durationMs()).build();
        ek built = (ek) framework.call(acaf.class.getDeclaredMethod("n"), metadata);
        framework.call(MediaSession.class.getDeclaredMethod("setMetadata", MediaMetadata.class),
                session, built.a.build());
        framework.call(MediaSession.class.getDeclaredMethod("setPlaybackState",
                PlaybackState.class), session, new PlaybackState.Builder()
                .setState(PlaybackState.STATE_PLAYING, positionMs, 1f,
                        SystemClock.elapsedRealtime())
                .setActiveQueueItemId(player.current.m()).build());
    }

    @Override
    public void publishQueue() throws Throwable {
        framework.call(heo.class.getDeclaredMethod("j"), queue);
    }

    @Override
    public ViewGroup openLyricsTab() throws Throwable {
        Class<?> type = loader.loadClass(HostLoader.TABS);
        ViewGroup tabs = (ViewGroup) type.getConstructor(Context.class).newInstance(context);
        tabs.setId(PLAYER_TABS);
        Method add = type.getDeclaredMethod("C", afop.class, View.class, View.class);
        framework.call(add, tabs, new afop("接下来"), new View(context),
                new FrameLayout(context));
        lyricsTabButton = new View(context);
        lyricsTabButton.setEnabled(false);
        lyricsTabButton.setAlpha(0.4f);
        framework.call(add, tabs, new afop(context.getString(LYRICS_TITLE)), lyricsTabButton,
                new FrameLayout(context));
        framework.call(type.getDeclaredMethod("r", int.class), tabs, 1);
        return tabs;
    }

    @Override
    public View lyricsTabButton() {
        return lyricsTabButton;
    }

    @Override
    public View tapLyricsAction() throws Throwable {
        // Registering its own panels is what makes this controller the one the module opens with.
        vlf panels = new vlf(context);
        akpp comments = new akpp();
        comments.f = new akpj();
        comments.f.d = "engagement-panel-comments-section";
        framework.call(vlf.class.getDeclaredMethod("w", akpp.class), panels, comments);

        jgp commands = new jgp(context);
        Method run = jgp.class.getDeclaredMethod("d", aeav.class);
        ComponentHost action = new ComponentHost(context);
        action.setOnClickListener(view -> {
            try {
                framework.call(run, commands, new aeav(context.getString(LYRICS_DESCRIPTION)));
            } catch (Throwable error) {
                throw new IllegalStateException(error);
            }
        });
        framework.call(View.class.getMethod("setContentDescription", CharSequence.class), action,
                context.getString(LYRICS_TITLE));
        framework.call(View.class.getDeclaredMethod("performClick"), action);

        vke opened = panels.opened;
        if (opened == null) return null;
        View body = (View) framework.call(vke.class.getDeclaredMethod("c"), opened);
        framework.call(vly.class.getDeclaredMethod("c", Context.class),
                new vly(opened.w(), panels.c(opened.w()).g.c.e.d), context);
        return body;
    }

    /** The host's context: its package name, and the strings of its resources the module reads. */
    private static final class HostContext extends ContextWrapper {
        private final Resources resources;

        @SuppressWarnings("deprecation")
        HostContext(Context base) {
            super(base);
            Resources own = base.getResources();
            resources = new Resources(own.getAssets(), own.getDisplayMetrics(),
                    own.getConfiguration()) {
                @Override
                public CharSequence getText(int id) {
                    return switch (id) {
                        case LYRICS_TITLE -> "歌词";
                        case LYRICS_DESCRIPTION -> "显示歌词";
                        default -> super.getText(id);
                    };
                }
            };
        }

        @Override
        public Resources getResources() {
            return resources;
        }

        @Override
        public String getPackageName() {
            return PACKAGE;
        }
    }
}
