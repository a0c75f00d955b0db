/*
 * Runs LyricsRuntime against LyricsServices and checks the outcome through the runtime's private
 * message and selected fields and the panel's text. It covers the automatic pick and its status
 * label, and a preload pool that spares the network. It covers manual keyword search, the
 * remembered choice, and refreshing a binding that lacks word timing. It also covers album art
 * becoming a scaled JPEG with a darkened colour, and the translation switch persisting. Most tests
 * go through Host via open(); the artwork and translation tests build a LyricsRuntime directly and
 * feed MediaSession metadata themselves.
 */
package dev.zaldalor.hook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import dev.zaldalor.core.Candidate;
import dev.zaldalor.core.Song;
import dev.zaldalor.core.TimedLyrics;
import dev.zaldalor.source.BindingStore;
import dev.zaldalor.source.PreloadCache;
import dev.zaldalor.ui.ArtworkFrame;
import dev.zaldalor.ui.LyricsPanel;
import dev.zaldalor.ui.SettingsDialog;

import io.github.libxposed.api.XposedFramework;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.json.JSONObject;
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
import stubs.lyrics.LyricsServices;

/** Lookup, manual choice, binding refresh, artwork and translations as the runtime runs them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowQueueController.class, ShadowSessionControls.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LyricsRuntimeTest {
    private static final Host.Track LANTERNS =
            new Host.Track("Paper Lanterns", "Mira Vale", "Harbor Lights", 214_500, 1);
    /** No service carries it. */
    private static final Host.Track UNKNOWN =
            new Host.Track("Dust Meridian", "Nobody Known", "", 200_000, 1);
    // A single LRC line at 12.4 s; candidate() and the translation test use it as the lyrics text.
    private static final String LINE = "We fold the evening into paper boats";
    private static final String LRC = "[00:12.40]" + LINE + "\n";

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences =
            app.getSharedPreferences("dev.zaldalor.preferences", Context.MODE_PRIVATE);
    // Shares the module's preferences file, so bindings put here are what the runtime finds as
    // remembered choices.
    private final BindingStore bindings = new BindingStore(preferences);
    private LyricsServices services;
    private Host host;

    @Before
    public void setUp() throws Exception {
        services = LyricsServices.start(0);
        // Only the origin is set here; Host starts in open(), so tests that skip open() never
        // create one.
        System.setProperty("zaldalor.source.origin", services.origin());
    }

    @After
    public void tearDown() {
        // host stays null in tests that build LyricsRuntime directly.
        if (host != null) host.close();
        System.setProperty("zaldalor.source.origin", "http://127.0.0.1:9");
        services.close();
    }

    @Test
    public void aNewSongShowsTheChosenRecordingWithItsLabel() throws Throwable {
        LyricsPanel panel = open(List.of(LANTERNS, UNKNOWN), 0);
        await(() -> message().endsWith("已自动择优"));

        // The label joins source name, sync kind (word-level here), the source the translation was
        // borrowed from, and the status, with · separators.
        assertEquals("网易云音乐 · 逐字同步 · 补译：QQ 音乐 · 已自动择优", message());
        assertTrue(texts(panel).contains(LINE + "\n我们把黄昏折成纸船"));

        // Played again, the song's pick comes from its pool, still with the borrowed translation.
        host.play(List.of(LANTERNS, UNKNOWN), 1, 0);
        await(() -> message().startsWith("未找到"));
        host.play(List.of(LANTERNS, UNKNOWN), 0, 0);
        idle();
        assertTrue(message(), message().endsWith("已命中播放列表缓存"));
        assertTrue(texts(panel).contains(LINE + "\n我们把黄昏折成纸船"));
    }

    @Test
    public void aCompletePoolSkipsTheNetworkAndFailingSourcesAreReported() throws Throwable {
        // Every source now fails at once: nothing listens there.
        System.setProperty("zaldalor.source.origin", "http://127.0.0.1:9");
        Candidate cached = candidate("lrclib", "cached", LANTERNS);
        // put records the pool under the source order netease,qqmusic,lrclib with true as its last
        // argument; the test expects such a pool to keep the sources out of it.
        new PreloadCache(app.getSharedPreferences("dev.zaldalor.preload", Context.MODE_PRIVATE))
                .put(song(LANTERNS), "netease,qqmusic,lrclib", List.of(cached), true);
        open(List.of(LANTERNS, UNKNOWN), 0);
        // A lookup reaching the sources would have reported their failure by now.
        Thread.sleep(300);
        idle();
        // LRCLIB with line-level sync, taken from the playlist cache.
        assertEquals("LRCLIB · 逐行同步 · 已命中播放列表缓存", message());

        // A forced lookup asks the sources; their failure keeps the cached pick.
        runtime().retry();
        await(() -> message().endsWith("部分来源查询失败"));
        // The status turns to an automatic pick with some sources failed, yet selected below is
        // still the cached candidate.
        assertEquals("LRCLIB · 逐行同步 · 已自动择优 · 部分来源查询失败", message());
        assertEquals("cached", selected().id());

        host.play(List.of(LANTERNS, UNKNOWN), 1, 0);
        await(() -> message().endsWith("保留原生歌词"));
        // With no pool and every source failing, the message starts with the first source's error
        // and ends by keeping the native lyrics, and nothing is selected.
        assertTrue(message(), message().startsWith("网易云音乐："));
        assertNull(selected());
    }

    @Test
    public void typedKeywordsListTimedCandidatesAndTheChoiceIsRemembered() throws Throwable {
        LyricsPanel panel = open(List.of(UNKNOWN), 0);
        await(() -> message().startsWith("未找到"));
        search(panel, " ");
        // Blank keywords are refused with a toast asking for a song title or singer.
        assertEquals("请输入歌名或歌手", ShadowToast.getTextOfLatestToast());

        search(panel, "Oren Lisk");
        await(() -> message().equals("请选择对应的演唱版本"));
        AlertDialog list = choose(panel);
        // NetEase and LRCLIB carry Night Ferry; the instrumental Glass Orchard has no timing.
        List<String> items = List.of(shadowOf(list).getItems()).stream()
                .map(CharSequence::toString).toList();
        // Two timed candidates are listed, both for the same track and artist; the untimed one is
        // left out.
        assertEquals(2, items.size());
        assertTrue(items.toString(), items.stream().allMatch(item -> item.startsWith(
                "Night Ferry - Oren Lisk")));
        // Picks the second item; the binding stored for UNKNOWN must be that candidate and must be
        // the runtime's selection.
        shadowOf(list).clickOnItem(1);
        idle();
        Candidate chosen = bindings.get(song(UNKNOWN));
        assertEquals(selected().id(), chosen.id());
        // The item text names its source, so it must match the source of the chosen candidate.
        assertTrue(items.get(1).contains(chosen.sourceId().equals("lrclib") ? "LRCLIB" : "网易云"));
        assertTrue(message().endsWith("已记住的选择"));

        // Clearing the binding runs the automatic lookup again.
        press(choose(panel), AlertDialog.BUTTON_NEUTRAL);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
        assertNull(bindings.get(song(UNKNOWN)));
        await(() -> message().startsWith("未找到"));
        assertNull(selected());
    }

    @Test
    public void aBindingWithoutWordsIsRefreshedAndAFailedRefreshKeepsIt() throws Throwable {
        bindings.put(song(LANTERNS), candidate("netease", "2061842207", LANTERNS));
        // candidate() builds these with false as its last argument; the first id refreshes into a
        // binding with word timing, and the id 0 refresh fails.
        bindings.put(song(UNKNOWN), candidate("netease", "0", UNKNOWN));
        open(List.of(LANTERNS, UNKNOWN), 0);
        await(() -> message().endsWith("已记住的选择"));
        assertEquals("网易云音乐 · 逐字同步 · 已记住的选择", message());
        assertTrue(bindings.get(song(LANTERNS)).hasWords());

        host.play(List.of(LANTERNS, UNKNOWN), 1, 0);
        await(() -> message().contains("失败"));
        // After the failed refresh the cached line-level lyrics stay, and the message gives the
        // reason the id was rejected.
        assertEquals("网易云音乐 · 逐行同步 · 增强取词失败，继续显示缓存：网易云绑定 ID 无效",
                message());
        assertEquals("0", selected().id());
    }

    @Test
    public void albumArtBecomesASmallJpegAndADarkenedAccent() throws Exception {
        // No source is asked, so no lookup outlives the test.
        for (String id : List.of("netease", "qqmusic", "lrclib")) {
            preferences.edit().putBoolean("enabled:" + id, false).commit();
        }
        // A runtime built without Host; its callback ignores messages, and attach returns the
        // panel it puts into the FrameLayout.
        LyricsRuntime runtime = new LyricsRuntime((text, error) -> { },
                System.getProperty("zaldalor.module.apk"));
        LyricsPanel panel = runtime.attach(new FrameLayout(app));
        Bitmap art = Bitmap.createBitmap(1024, 512, Bitmap.Config.ARGB_8888);
        // A 1024×512 cover filled with rgb(200, 100, 50).
        art.eraseColor(Color.rgb(200, 100, 50));
        MediaSession session = new MediaSession(app, "test");
        runtime.metadata(session, metadata(LANTERNS)
                .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, art).build());
        await(() -> artwork(panel).contains("data:image"));

        // The frame is JSON holding image as a data URL and color as hex; 30 % of 200, 100 and 50
        // gives 60, 30 and 15, hence #3c1e0f.
        JSONObject frame = new JSONObject(artwork(panel));
        String[] image = frame.getString("image").split(",");
        assertEquals("data:image/jpeg;base64", image[0]);
        var jpeg = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(image[1])));
        // The 1024×512 cover comes back as 256×128: a quarter on each side, with the 2:1 shape
        // kept.
        assertEquals(256, jpeg.getWidth());
        assertEquals(128, jpeg.getHeight());
        // 30 % of the cover's colour, rgb(200, 100, 50).
        assertEquals("#3c1e0f", frame.getString("color"));

        // A song without art gets the plain frame at once.
        runtime.metadata(session, metadata(UNKNOWN).build());
        idle();
        // No art gives an empty image and the default colour #24242b in the same frame.
        assertTrue(artwork(panel), artwork(panel).matches(".*\"image\":\"\",.*#24242b.*"));
    }

    @Test
    public void hiddenTranslationsLeaveThePanelAndStayOff() throws Exception {
        // The binding carries a translation built by TimedLyrics.translate from a second LRC with
        // the same 12.4 s timestamp.
        bindings.put(song(LANTERNS), new Candidate("lrclib", "7", LANTERNS.title(),
                LANTERNS.artist(), LANTERNS.album(), LANTERNS.durationMs(), null, LRC, false,
                TimedLyrics.translate(TimedLyrics.fromLrc(LRC, LANTERNS.durationMs()),
                        "[00:12.40]我们把黄昏折成纸船\n"), ""));
        LyricsRuntime runtime = new LyricsRuntime((text, error) -> { }, null);
        LyricsPanel panel = runtime.attach(new FrameLayout(app));
        MediaSession session = new MediaSession(app, "test");
        runtime.metadata(session, metadata(LANTERNS).build());
        idle();
        assertTrue(texts(panel).contains(LINE + "\n我们把黄昏折成纸船"));

        // Switching translations off removes them from the panel at once and writes
        // show-translation as false.
        runtime.translations(false);
        assertTrue(texts(panel).contains(LINE));
        assertFalse(preferences.getBoolean("show-translation", true));

        // A new runtime reads the stored switch, so the translation stays off without being set
        // again.
        LyricsRuntime restarted = new LyricsRuntime((text, error) -> { }, null);
        LyricsPanel again = restarted.attach(new FrameLayout(app));
        restarted.metadata(session, metadata(LANTERNS).build());
        idle();
        assertFalse(restarted.translations());
        assertTrue(texts(again).contains(LINE));
    }

    private LyricsPanel open(List<Host.Track> queue, int index) throws Throwable {
        // Each call gets a new framework, and the Host is kept in the field so tearDown closes it.
        host = Host.start(new XposedFramework());
        host.play(queue, index, 0);
        LyricsPanel panel = (LyricsPanel) host.openLyricsTab().getChildAt(0);
        idle();
        return panel;
    }

    /** Opens the settings sheet, whose page fails, so the legacy settings open; then 选择歌词. */
    private static AlertDialog choose(LyricsPanel panel) {
        click(panel, "歌词设置");
        ((SettingsDialog.Bridge) shadowOf(sheet()).getJavascriptInterface("YtmSettingsBridge"))
                .failed();
        idle();
        // The legacy dialog's 选择歌词 (choose lyrics) button opens the dialog that search and the
        // list tests use.
        click(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "选择歌词");
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The page of the settings sheet shown last. */
    static WebView sheet() {
        // Takes the first WebView in the latest dialog's view tree; LyricsModuleTest uses it too,
        // which is why it is not private.
        return (WebView) views(ShadowDialog.getLatestDialog().getWindow().getDecorView()).stream()
                .filter(WebView.class::isInstance).findFirst().orElseThrow();
    }

    private static void search(LyricsPanel panel, String keywords) {
        // Types into the first EditText of the choice dialog and presses its positive button.
        AlertDialog dialog = choose(panel);
        ((EditText) views(dialog.getWindow().getDecorView()).stream()
                .filter(EditText.class::isInstance).findFirst().orElseThrow()).setText(keywords);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    private static Song song(Host.Track track) {
        return new Song("", track.title(), track.artist(), track.album(), 0, null);
    }

    private static Candidate candidate(String source, String id, Host.Track track) {
        // The last argument is false; aBindingWithoutWordsIsRefreshedAndAFailedRefreshKeepsIt
        // relies on such candidates getting refreshed.
        return new Candidate(source, id, track.title(), track.artist(), track.album(),
                track.durationMs(), null, LRC, false);
    }

    private static MediaMetadata.Builder metadata(Host.Track track) {
        return new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, track.title())
                .putString(MediaMetadata.METADATA_KEY_ARTIST, track.artist())
                .putString(MediaMetadata.METADATA_KEY_ALBUM, track.album())
                .putLong(MediaMetadata.METADATA_KEY_DURATION, track.durationMs());
    }

    private LyricsRuntime runtime() {
        return (LyricsRuntime) field(host.modules().get(0), "runtime");
    }

    private String message() {
        // message and selected are private fields read by reflection; renaming them in
        // LyricsRuntime breaks these tests.
        return (String) field(runtime(), "message");
    }

    private Candidate selected() {
        return (Candidate) field(runtime(), "selected");
    }

    /** The frame the panel's renderer holds, as the page's setArtwork reads it. */
    private static String artwork(LyricsPanel panel) {
        // Reaches through the panel's private renderer to its ArtworkFrame and serializes it with
        // json().
        return ((ArtworkFrame) field(field(panel, "renderer"), "artwork")).json();
    }

    static Object field(Object target, String name) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException error) {
            // Reflection failures become AssertionError so callers need no throws clause;
            // LyricsModuleTest uses this too.
            throw new AssertionError(error);
        }
    }

    /** Runs the main looper until done, for at most 10 s. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        do {
            idle();
            // Checks done after each idle and returns at once; at the deadline it returns silently
            // and leaves the next assertion to fail.
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        } while (System.currentTimeMillis() < deadline);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(View root, String text) {
        // A view matches by exact text or by content description; orElseThrow raises
        // NoSuchElementException when nothing matches.
        views(root).stream().filter(view -> view instanceof TextView shown
                        && text.contentEquals(shown.getText())
                        || text.contentEquals(String.valueOf(view.getContentDescription())))
                .findFirst().orElseThrow().performClick();
        idle();
    }

    private static List<String> texts(View root) {
        return views(root).stream().filter(TextView.class::isInstance)
                .map(view -> ((TextView) view).getText().toString()).toList();
    }

    private static List<View> views(View root) {
        List<View> all = new ArrayList<>(List.of(root));
        // The list grows while it is walked, so each group's children are appended and visited
        // later, giving breadth-first order.
        for (int index = 0; index < all.size(); index++) {
            if (all.get(index) instanceof ViewGroup group) {
                for (int child = 0; child < group.getChildCount(); child++) {
                    all.add(group.getChildAt(child));
                }
            }
        }
        return all;
    }
}
