/*
 * Loads the module through XposedFramework into Host and follows host playback all the way to the
 * LyricsPanel. It checks which processes get hooks and how setMetadata calls and seeks move the
 * active line. It checks that offsets are stored per song, and that a failed settings sheet opens
 * a legacy AlertDialog whose controls write the preferences. setUp binds both tracks in the
 * module's preferences before Host.start, so those bindings are what the panel shows.
 */
package dev.zaldalor.hook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import dev.zaldalor.core.Candidate;
import dev.zaldalor.core.Song;
import dev.zaldalor.source.BindingStore;
import dev.zaldalor.ui.LyricsPanel;
import dev.zaldalor.ui.SettingsDialog;

import io.github.libxposed.api.XposedFramework;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.host.Host;
import stubs.host.ShadowQueueController;
import stubs.host.ShadowSessionControls;

/** The module as the framework stand-in loads it into the host stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowQueueController.class, ShadowSessionControls.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LyricsModuleTest {
    // Two tracks by the same artist with different titles and albums, so per-song state can be
    // told apart.
    private static final Host.Track FIRST = new Host.Track("晴天", "周杰伦", "叶惠美", 269_000, 1);
    private static final Host.Track SECOND = new Host.Track("七里香", "周杰伦", "七里香", 299_000, 1);

    private final XposedFramework framework = new XposedFramework();
    // The module's preferences file: bind() writes bindings here and the settings assertions read
    // it.
    private final SharedPreferences preferences = RuntimeEnvironment.getApplication()
            .getSharedPreferences("dev.zaldalor.preferences", Context.MODE_PRIVATE);
    private Method setMetadata;
    private Host host;

    @Before
    public void setUp() throws Exception {
        // The hooked method, used both to count hooks on it and to invoke it through
        // framework.call so the hooks run.
        setMetadata = MediaSession.class.getMethod("setMetadata", MediaMetadata.class);
        bind(FIRST);
        bind(SECOND);
        host = Host.start(framework);
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void hooksGoInOnceAndOnlyForTheHostsMainProcess() throws Exception {
        XposedFramework elsewhere = new XposedFramework();
        // The module is loaded for a secondary process and then for the host's main package, but
        // packageReady comes only after the secondary load and then for another package; none of
        // these may add a hook.
        elsewhere.load(new File(System.getProperty("zaldalor.module.apk")),
                Host.PACKAGE + ":background");
        elsewhere.packageReady(Host.PACKAGE, getClass().getClassLoader());
        elsewhere.load(new File(System.getProperty("zaldalor.module.apk")), Host.PACKAGE);
        elsewhere.packageReady("com.example.other", getClass().getClassLoader());
        assertEquals(0, elsewhere.hooks(setMetadata));

        framework.packageReady(Host.PACKAGE, getClass().getClassLoader());
        assertEquals(1, framework.hooks(setMetadata));
        List<String> logs = framework.logs();
        // The first log line must be the framework report, and no error (E/) line may appear
        // anywhere.
        assertTrue(logs.get(0), logs.get(0).startsWith("I/ZaldaLor: framework="));
        assertTrue(logs.contains("I/ZaldaLor: 9.41.52 modern player hooks installed"));
        assertTrue(logs.stream().noneMatch(line -> line.startsWith("E/")));
    }

    @Test
    public void hostPlaybackReachesTheRuntimeAndABoundSongIsShown() throws Throwable {
        host.play(List.of(FIRST), 0, 5_500);
        LyricsPanel panel = open();
        assertEquals(0xFF888888, ((TextView) find(panel, "晴天 1")).getCurrentTextColor());
        assertEquals(Color.WHITE, ((TextView) find(panel, "晴天 2")).getCurrentTextColor());

        // A tapped line seeks the host's player, whose new state moves the active line.
        find(panel, "晴天 1").performClick();
        // idleFor advances the looper clock by 150 ms, so work posted with a delay also runs;
        // plain idle runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        PlaybackState state = (PlaybackState) LyricsRuntimeTest.field(runtime(), "playback");
        assertEquals(1_000, state.getPosition());
        assertEquals(Color.WHITE, ((TextView) find(panel, "晴天 1")).getCurrentTextColor());
        assertEquals(0xFF888888, ((TextView) find(panel, "晴天 2")).getCurrentTextColor());

        // Calls the hooked setMetadata with null metadata on a new session; the panel then shows
        // its no-song message.
        framework.call(setMetadata, new MediaSession(RuntimeEnvironment.getApplication(), "x"),
                (Object) null);
        idle();
        assertTrue(texts(panel).contains("当前没有歌曲信息"));
    }

    @Test
    public void offsetsAreStoredPerSong() throws Throwable {
        List<Host.Track> queue = List.of(FIRST, SECOND);
        host.play(queue, 0, 0);
        open();
        LyricsRuntime runtime = runtime();
        runtime.adjustOffset(key(FIRST), 500, true);
        // A control still showing another song changes nothing.
        runtime.adjustOffset(key(SECOND), 3_000, false);
        host.play(queue, 1, 0);
        idle();
        // SECOND starts at 0, which shows that the 3 s request made while FIRST played was
        // dropped.
        assertEquals(0, runtime.offsetMs());
        // A 20 s request is stored as 10 000, as the last assertion shows.
        runtime.adjustOffset(key(SECOND), 20_000, false);
        host.play(queue, 0, 0);
        idle();
        // Back on FIRST, its own 500 comes back from the per-song store.
        assertEquals(500, runtime.offsetMs());
        // Offsets live in the dev.zaldalor.offsets file under "offset:" plus the song key.
        assertEquals(10_000, RuntimeEnvironment.getApplication().getSharedPreferences(
                "dev.zaldalor.offsets", Context.MODE_PRIVATE).getInt("offset:" + key(SECOND), 0));
    }

    @Test
    public void theSettingsButtonOpensTheSheetAndAFailedPageOpensTheLegacyDialog()
            throws Throwable {
        host.play(List.of(FIRST), 0, 0);
        LyricsPanel panel = open();
        click(panel, "歌词设置", 0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        WebView page = LyricsRuntimeTest.sheet();
        // The page comes from a host under the reserved .invalid domain, and no legacy dialog
        // exists until the page reports failure.
        assertEquals("https://ytm-lyrics.invalid/settings.html", shadowOf(page).getLastLoadedUrl());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        ((SettingsDialog.Bridge) shadowOf(page).getJavascriptInterface("YtmSettingsBridge"))
                .failed();
        // Calling failed() on the registered bridge, as the page would, brings up the legacy
        // AlertDialog and a toast saying the basic settings opened.
        idle();
        assertEquals("设置组件加载失败，已打开基础设置", ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        View root = dialog.getWindow().getDecorView();

        // The 提前 0.5 秒 button moves the lyrics 0.5 s earlier, which the runtime holds as +500 ms.
        click(root, "提前 0.5 秒", 0);
        assertEquals(500, runtime().offsetMs());
        // The button and now the offset label read the same.
        assertEquals(2, Collections.frequency(texts(root), "提前 0.5 秒"));
        ((CheckBox) find(root, "显示来源译文")).setChecked(false);
        assertFalse(preferences.getBoolean("show-translation", true));
        ((CheckBox) find(root, "1. 网易云音乐")).setChecked(false);
        assertFalse(preferences.getBoolean("enabled:netease", true));
        // The third 上移 (move up) button lifts the third source one place; the stored order becomes
        // netease,lrclib,qqmusic, so lrclib was third before, and the list renumbers it as 2.
        click(root, "上移", 2);
        assertEquals("netease,lrclib,qqmusic", preferences.getString("source-order", ""));
        assertNotNull(find(root, "2. LRCLIB"));
        ((CheckBox) find(root, "预载接下来 3 首歌词")).setChecked(false);
        idle();
        assertTrue(texts(root).contains("预载已关闭"));
    }

    // Binds the track's Song to an lrclib candidate whose LRC has two lines, "title 1" at 00:01.00
    // and "title 2" at 00:05.00; the tests find lines by these texts.
    private void bind(Host.Track track) {
        Song song = new Song("", track.title(), track.artist(), track.album(), 0, null);
        new BindingStore(preferences).put(song, new Candidate("lrclib", track.title(),
                track.title(), track.artist(), track.album(), track.durationMs(), null,
                "[00:01.00]" + track.title() + " 1\n[00:05.00]" + track.title() + " 2\n", false));
    }

    // Must build the Song the same way as bind(), or the key would not match the stored binding.
    private static String key(Host.Track track) {
        return new Song("", track.title(), track.artist(), track.album(), 0, null).key();
    }

    private LyricsPanel open() throws Throwable {
        // The panel is child 0 of the lyrics tab, and idling lets the module fill it before the
        // tests read it.
        LyricsPanel panel = (LyricsPanel) host.openLyricsTab().getChildAt(0);
        idle();
        return panel;
    }

    private LyricsRuntime runtime() {
        return (LyricsRuntime) LyricsRuntimeTest.field(host.modules().get(0), "runtime");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the index-th view whose text or content description is text. */
    private static void click(View root, String text, int index) {
        List<View> matches = new ArrayList<>();
        collect(root, text, matches, new ArrayList<>());
        // Fewer than index + 1 matches throws IndexOutOfBoundsException, so a missing label fails
        // the test here.
        matches.get(index).performClick();
        idle();
    }

    private static View find(View root, String text) {
        List<View> matches = new ArrayList<>();
        collect(root, text, matches, new ArrayList<>());
        // Returns null when nothing matches; a caller that casts and clicks it then fails with
        // NullPointerException.
        return matches.isEmpty() ? null : matches.get(0);
    }

    private static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, null, new ArrayList<>(), texts);
        return texts;
    }

    private static void collect(View view, String text, List<View> matches, List<String> texts) {
        // Buttons and checkboxes are TextViews too, so their labels count; that is why the 提前 0.5
        // 秒 text appears twice.
        String label = view instanceof TextView shown ? shown.getText().toString() : null;
        if (label != null) texts.add(label);
        // A view matches by its text or by its content description; String.valueOf turns a missing
        // description into "null".
        if (text != null && (text.equals(label)
                || text.contentEquals(String.valueOf(view.getContentDescription())))) {
            matches.add(view);
        }
        // Depth-first in child order, so matches and texts come in view-tree order.
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), text, matches, texts);
            }
        }
    }
}
