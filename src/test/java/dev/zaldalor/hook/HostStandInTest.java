/*
 * Drives the module's hooks through Host and checks what the user would see. The lyrics tab should
 * hold a LyricsPanel, and an unsupported host version should keep the host's own tab. The lyrics
 * action should sit first in the action bar and open the module's panel. A published queue should
 * be preloaded, and the playback type should reach the runtime's Song. Each test starts
 * LyricsServices and points the zaldalor.source.origin property at it before Host.start, and
 * tearDown undoes these in reverse order.
 */
package dev.zaldalor.hook;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;

import dev.zaldalor.core.Song;
import dev.zaldalor.ui.LyricsPanel;
import dev.zaldalor.ui.LyricsQuickActions;

import io.github.libxposed.api.XposedFramework;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.host.Host;
import stubs.host.ShadowQueueController;
import stubs.host.ShadowSessionControls;
import stubs.lyrics.LyricsServices;

/** The module's hooks as the host stand-in's own calls run them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowQueueController.class, ShadowSessionControls.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostStandInTest {
    // Track values are title, artist, album, duration in ms (214.5 s here) and the number that
    // playbackTypeReachesTheSong sets to 2 to get a VIDEO song.
    private static final Host.Track LANTERNS =
            new Host.Track("Paper Lanterns", "Mira Vale", "Harbor Lights", 214_500, 1);

    // JUnit builds a new test instance per method, so each test gets its own framework and its own
    // logs().
    private final XposedFramework framework = new XposedFramework();
    private LyricsServices services;
    private Host host;

    @Before
    public void setUp() throws Exception {
        // Playing starts lookups; they go to the local services stand-in, never out.
        services = LyricsServices.start(0);
        // Set before Host.start, so lookups that start or play begin already use the services'
        // origin.
        System.setProperty("zaldalor.source.origin", services.origin());
        host = Host.start(framework);
    }

    @After
    public void tearDown() {
        host.close();
        // The origin is moved away before the services stop, so a lookup still running after the
        // test cannot reach them.
        System.setProperty("zaldalor.source.origin", "http://127.0.0.1:9");
        services.close();
    }

    @Test
    public void lyricsTabGetsThePanelAndItsButtonBack() throws Throwable {
        var tabs = host.openLyricsTab();

        // openLyricsTab returns the tab container, and the module's panel is expected as its child
        // 0.
        assertTrue(tabs.getChildAt(0) instanceof LyricsPanel);
        assertTrue(host.lyricsTabButton().isEnabled());
        // The zero delta demands exactly full opacity.
        assertEquals(1f, host.lyricsTabButton().getAlpha(), 0f);
    }

    @Test
    public void anUnsupportedHostVersionKeepsItsTabAndWarnsOnce() throws Throwable {
        // Installing a package with the host's name and a different version code makes the running
        // host look like another version to the module.
        PackageInfo other = new PackageInfo();
        other.packageName = Host.PACKAGE;
        other.setLongVersionCode(94_152_241L);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(other);

        ViewGroup tabs = host.openLyricsTab();
        // The tab is opened twice, but only one toast is expected below, so the warning is shown
        // once and not on each opening.
        host.openLyricsTab();

        assertFalse(tabs.getChildAt(0) instanceof LyricsPanel);
        assertFalse(host.lyricsTabButton().isEnabled());
        assertEquals(1, ShadowToast.shownToastCount());
        // The toast names the one supported version, 9.41.52.
        assertEquals("YTM Lyrics 目前仅适配 9.41.52", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lyricsActionComesFirstAndStaysUsable() throws Throwable {
        ViewGroup bar = host.showActionBar();

        List<String> order = new ArrayList<>();
        // Collects content descriptions in child order; 歌词 must come first, ahead of the host's
        // four other actions.
        for (int index = 0; index < bar.getChildCount(); index++) {
            order.add(String.valueOf(bar.getChildAt(index).getContentDescription()));
        }
        assertEquals(List.of("歌词", "喜欢", "不喜欢", "保存", "分享"), order);
        // The host disabled and dimmed it.
        View action = bar.getChildAt(0);
        assertTrue(action.isEnabled() && action.isClickable());
        assertEquals(1f, action.getAlpha(), 0f);
    }

    @Test
    public void lyricsActionOpensTheModulePanel() throws Throwable {
        // play takes the queue, the index to start at and a position in ms; here the song starts
        // 30 s in.
        host.play(List.of(LANTERNS), 0, 30_000);
        // tapLyricsAction returns the sheet: child 0 is its header and child 1 holds the content.
        ViewGroup sheet = host.tapLyricsAction();
        ViewGroup header = (ViewGroup) sheet.getChildAt(0);

        // Only a panel under the module's own identifier gets a LyricsPanel from vke.c.
        View panel = sheet.getChildAt(1);
        assertTrue(panel instanceof LyricsPanel);
        assertTrue(framework.logs().contains(
                "I/ZaldaLor: custom lyrics opened in native engagement panel"));
        // The host showed loading in the panel's frame.
        assertEquals(2, field(field(panel, "nativeContent"), "state"));
        assertTrue(header.getChildAt(1) instanceof LyricsQuickActions);
        // Once synced lyrics are shown, the header takes the artwork colour (no cover: default).
        await(() -> header.getBackground() instanceof ColorDrawable);
        // The same colour LyricsRuntimeTest expects in the artwork frame of a song without art.
        assertEquals(0xFF24242B, ((ColorDrawable) header.getBackground()).getColor());
    }

    @Test
    public void publishedQueueIsPreloaded() throws Throwable {
        var next = List.of(
                new Host.Track("Tin Roof Summer", "Mira Vale", "Harbor Lights", 198_000, 1),
                new Host.Track("Night Ferry", "Oren Lisk, Tamsin Rue", "Low Tide Radio",
                        250_600, 1),
                new Host.Track("Glass Orchard", "Oren Lisk", "Low Tide Radio", 182_000, 1));
        // Preloaded pools land in this private preferences file under "pool:" plus the song key.
        SharedPreferences cache = RuntimeEnvironment.getApplication()
                .getSharedPreferences("dev.zaldalor.preload", Context.MODE_PRIVATE);

        // LANTERNS plays with three tracks behind it, and publishQueue hands that queue to the
        // module, which should preload each following track.
        host.play(List.of(LANTERNS, next.get(0), next.get(1), next.get(2)), 0, 0);
        host.publishQueue();
        // Keys are built from title, artist and album the same way the other tests build them, so
        // they match what the module writes.
        BooleanSupplier preloaded = () -> next.stream().allMatch(track -> cache.contains(
                "pool:" + new Song("", track.title(), track.artist(), track.album(), 0,
                        null).key()));
        await(preloaded);

        // await returns silently at its deadline, so this assertion is the one that fails when
        // preloading never finishes.
        assertTrue(preloaded.getAsBoolean());
    }

    @Test
    public void playbackTypeReachesTheSong() throws Throwable {
        host.play(List.of(new Host.Track("Night Ferry", "The Quiet Pines", "Small Hours",
                187_240, 2)), 0, 0);
        // Runs the work that play queued on the main looper before the runtime's song is read.
        shadowOf(getMainLooper()).idle();

        // modules().get(0) is the loaded module; its private runtime field, and that runtime's
        // song, are read by reflection.
        Object runtime = field(host.modules().get(0), "runtime");
        assertEquals(Song.PlaybackType.VIDEO, ((Song) field(runtime, "song")).playbackType());
    }

    // Idles the main looper, then sleeps 20 ms, until done or 20 s have passed; idling is what
    // lets main-thread callbacks from background lookups run.
    private static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        do {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        } while (!done.getAsBoolean() && System.currentTimeMillis() < deadline);
    }

    // getDeclaredField looks only at the object's own class, not its superclasses; a missing name
    // throws NoSuchFieldException.
    private static Object field(Object target, String name) throws ReflectiveOperationException {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
