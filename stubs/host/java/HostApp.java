/*
 * A plain stand-in for the host player app's main process, written for this project: its player
 * Activity, started and visible, whose content shows the player's views; its context (that
 * Activity, with the package name, version code and strings the module reads), its class loader,
 * its media session, whose callback honours seeks, and the calls it makes that the module hooks,
 * each made through the framework stand-in's call() so that the module's interceptors run. Code in
 * a named package reaches it through stubs.host.Host.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.VectorDrawable;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.facebook.litho.ComponentHost;
import com.google.android.apps.youtube.music.ui.components.loading.LoadingFrameLayout;

import io.github.libxposed.api.XposedFramework;
import io.github.libxposed.api.XposedModule;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import stubs.host.Host;
import stubs.host.HostLoader;
import stubs.host.ShadowSessionControls;

public final class HostApp implements Host {
    private static final int LYRICS_TITLE = 2132018359;
    private static final int LYRICS_DESCRIPTION = 2132018357;
    private static final int PLAYER_TABS = 2131427779;
    private static final int VIDEO_ACTION_BAR = 2131430973;

    private final XposedFramework framework;
    private final List<XposedModule> modules;
    private final ActivityController<Activity> activity;
    private final Context context;
    /** The player Activity's content: the views the host shows, one below the other. */
    private final LinearLayout screen;
    private final ClassLoader loader;
    private final Method setPlaybackState;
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
        // The package manager reports this one fixed version code for the host package, whatever
        // build of the real app might be installed.
        info.setLongVersionCode(94_152_240L);
        shadowOf(application.getPackageManager()).installPackage(info);
        activity = Robolectric.buildActivity(Activity.class).setup();
        context = new HostContext(activity.get());
        screen = new LinearLayout(context);
        screen.setOrientation(LinearLayout.VERTICAL);
        activity.get().setContentView(screen);
        loader = new HostLoader(HostApp.class.getClassLoader());
        // The framework loads the module into the main process before the host's own code runs.
        modules = framework.load(new File(System.getProperty("zaldalor.module.apk")), PACKAGE);
        framework.packageReady(PACKAGE, loader);
        session = new MediaSession(context, "host");
        setPlaybackState = MediaSession.class.getDeclaredMethod("setPlaybackState",
                PlaybackState.class);
        session.setCallback(new MediaSession.Callback() {
            // A seek moves the player, which publishes its new playing state.
            @Override
            public void onSeekTo(long positionMs) {
                hooked(setPlaybackState, session, playing(positionMs));
            }
        });
        ShadowSessionControls.connect(session);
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
    public void close() {
        // As on Android, the Activity's windows close with it, its dialogs included.
        for (Dialog dialog : new ArrayList<>(ShadowDialog.getShownDialogs())) dialog.dismiss();
        activity.pause().stop().destroy();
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
        framework.call(setPlaybackState, session, playing(positionMs));
    }

    /** The player's state: playing the current item from positionMs. */
    private PlaybackState playing(long positionMs) {
        return new PlaybackState.Builder()
                .setState(PlaybackState.STATE_PLAYING, positionMs, 1f,
                        SystemClock.elapsedRealtime())
                .setActiveQueueItemId(player.current.m()).build();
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
        screen.addView(tabs);
        Method add = type.getDeclaredMethod("C", afop.class, View.class, View.class);
        framework.call(add, tabs, new afop("接下来"), new View(context),
                new FrameLayout(context));
        lyricsTabButton = new View(context);
        lyricsTabButton.setEnabled(false);
        lyricsTabButton.setAlpha(0.4f);
        LoadingFrameLayout page = new LoadingFrameLayout(context);
        framework.call(add, tabs, new afop(context.getString(LYRICS_TITLE)), lyricsTabButton,
                page);
        framework.call(type.getDeclaredMethod("r", int.class), tabs, 1);
        // The shown page loads the host's own lyrics behind its loading frame.
        framework.call(LoadingFrameLayout.class.getDeclaredMethod("h", int.class), page, 1);
        return tabs;
    }

    @Override
    public View lyricsTabButton() {
        return lyricsTabButton;
    }

    @Override
    public ViewGroup showActionBar() throws Throwable {
        LinearLayout bar = new LinearLayout(context);
        bar.setId(VIDEO_ACTION_BAR);
        screen.addView(bar);
        jgp commands = new jgp(context);
        Method run = jgp.class.getDeclaredMethod("d", aeav.class);
        String lyrics = context.getString(LYRICS_TITLE);
        ByteArrayOutputStream order = new ByteArrayOutputStream();
        for (String label : new String[]{"喜欢", "不喜欢", "保存", "分享", lyrics}) {
            ComponentHost action = new ComponentHost(context);
            String description = label.equals(lyrics)
                    ? context.getString(LYRICS_DESCRIPTION) : label;
            action.setOnClickListener(view -> hooked(run, commands, new aeav(description)));
            // The lyrics action's icon is the host's own drawable, the others are plain ones.
            Drawable icon = label.equals(lyrics) ? new fsd() : label.equals("保存")
                    ? new BitmapDrawable(context.getResources(), Bitmap.createBitmap(48, 48,
                            Bitmap.Config.ARGB_8888)) : new VectorDrawable();
            Method draw = icon.getClass().getDeclaredMethod("draw", Canvas.class);
            View glyph = new View(context) {
                @Override
                protected void onDraw(Canvas canvas) {
                    hooked(draw, icon, canvas);
                }
            };
            action.addView(glyph);
            action.layout(0, 0, 48, 48);
            glyph.layout(0, 0, 48, 48);
            framework.call(ComponentHost.class.getMethod("setContentDescription",
                    CharSequence.class), action, label);
            bar.addView(action);
            byte[] text = label.getBytes(StandardCharsets.UTF_8);
            order.write(10);
            order.write(text.length + 2);
            order.write(10);
            order.write(text.length);
            order.write(text, 0, text.length);
        }
        // Without lyrics of its own for the song, the host disables and dims the lyrics action.
        View action = lyricsAction(bar);
        framework.call(ComponentHost.class.getMethod("setEnabled", boolean.class), action, false);
        framework.call(ComponentHost.class.getMethod("setClickable", boolean.class), action,
                false);
        framework.call(ComponentHost.class.getMethod("setAlpha", float.class), action, 0.4f);
        akmt sources = (akmt) new akmt().toBuilder()
                .e(armg.a, aibu.J(order.toByteArray())).build();
        framework.call(jma.class.getDeclaredMethod("b", akmt.class, boolean.class),
                new jma(bar), sources, false);
        Canvas canvas = new Canvas(Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888));
        for (int index = 0; index < bar.getChildCount(); index++) {
            framework.call(ComponentHost.class.getDeclaredMethod("dispatchDraw", Canvas.class),
                    bar.getChildAt(index), canvas);
        }
        return bar;
    }

    @Override
    public ViewGroup tapLyricsAction() throws Throwable {
        // Registering its own panels is what makes this controller the one the module opens with.
        vlf panels = new vlf(context);
        akpp comments = new akpp();
        comments.f = new akpj();
        comments.f.d = "engagement-panel-comments-section";
        framework.call(vlf.class.getDeclaredMethod("w", akpp.class), panels, comments);
        framework.call(View.class.getDeclaredMethod("performClick"),
                lyricsAction(showActionBar()));

        vke opened = panels.opened;
        if (opened == null) return null;
        View body = (View) framework.call(vke.class.getDeclaredMethod("c"), opened);
        // The panel's content loads behind its loading frame.
        framework.call(opened.frame.getClass().getDeclaredMethod("g", int.class), opened.frame,
                1);
        vly header = new vly(opened.w(), panels.c(opened.w()).g.c.e.d);
        View top = (View) framework.call(vly.class.getDeclaredMethod("c", Context.class), header,
                context);
        // The header presenter lays out its title, then the controller colours the panel.
        framework.call(vmc.class.getDeclaredMethod("g", Context.class, boolean.class,
                boolean.class, boolean.class, boolean.class, View.class, View.class, vui.class,
                boolean.class), new vmc(), context, false, false, false, false, top, header.J,
                new vui(), false);
        framework.call(vlf.class.getDeclaredMethod("C", GradientDrawable.class, int.class),
                panels, new GradientDrawable(), 0xFF212121);
        framework.call(vlf.class.getDeclaredMethod("F", vko.class), panels, new vko());
        LinearLayout sheet = new LinearLayout(context);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.addView(top);
        sheet.addView(body);
        screen.addView(sheet);
        return sheet;
    }

    /** The action bar's lyrics action. */
    private View lyricsAction(ViewGroup bar) {
        ArrayList<View> found = new ArrayList<>();
        bar.findViewsWithText(found, context.getString(LYRICS_TITLE),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }

    /** A hooked call made from a callback, which cannot throw what the call throws. */
    private void hooked(Method method, Object thisObject, Object... args) {
        try {
            framework.call(method, thisObject, args);
        } catch (Throwable error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * The host's context: its player Activity, with the host's package name and the strings of its
     * resources the module reads.
     */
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
                    // Only these two ids give fixed text. Any other id is looked up in the test
                    // application's own resources, where the real host would resolve it from its
                    // own.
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

        /**
         * Only the package name is changed to the host's. Every other context call goes through
         * ContextWrapper to the Activity, which belongs to the test application.
         */
        @Override
        public String getPackageName() {
            return PACKAGE;
        }
    }
}
