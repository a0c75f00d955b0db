/*
 * The project's start, a plain example of the host player app's part, written for this project.
 * Under Robolectric it loads the module APK (system property zaldalor.module.apk) through the
 * framework stand-in into the host stand-in's main process, plays the song given on the command
 * line, opens the lyrics tab, waits for the lookup and prints the panel's status, the chosen
 * source and mode, and the lyrics with the active line marked. The module's log is printed by the
 * framework stand-in as it comes. Lyrics come from the lyrics services stand-in, started here
 * unless zaldalor.source.origin is given.
 *
 *   HostStart TITLE ARTIST ALBUM DURATION_MS POSITION_MS
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import dev.zaldalor.core.Candidate;
import dev.zaldalor.core.Lrc;
import dev.zaldalor.ui.LyricsPanel;

import io.github.libxposed.api.XposedFramework;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.List;

import stubs.lyrics.LyricsServices;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowQueueController.class, ShadowSessionControls.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostStart {
    public static void main(String[] args) {
        if (args.length != 5) {
            System.err.println("usage: HostStart TITLE ARTIST ALBUM DURATION_MS POSITION_MS");
            System.exit(2);
        }
        // Robolectric loads this class again in its sandbox, so the song goes over as a property.
        System.setProperty("zaldalor.start.song", String.join("\n", args));
        Result result = new JUnitCore().run(HostStart.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Throwable {
        String[] song = System.getProperty("zaldalor.start.song").split("\n");
        long position = Long.parseLong(song[4]);
        LyricsServices services = System.getProperty("zaldalor.source.origin") == null
                ? LyricsServices.start(0) : null;
        if (services != null) System.setProperty("zaldalor.source.origin", services.origin());
        try {
            Host host = Host.start(new XposedFramework());
            host.play(List.of(new Host.Track(song[0], song[1], song[2], Long.parseLong(song[3]),
                    1)), 0, position);
            LyricsPanel panel = (LyricsPanel) host.openLyricsTab().getChildAt(0);
            // Lookups in progress say so with a trailing ellipsis.
            long deadline = System.currentTimeMillis() + 30_000;
            do {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            } while (((String) field(panel, "message")).endsWith("…")
                    && System.currentTimeMillis() < deadline);
            print(panel, position);
        } finally {
            if (services != null) {
                services.close();
                System.clearProperty("zaldalor.source.origin");
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void print(LyricsPanel panel, long position)
            throws ReflectiveOperationException {
        System.out.println("状态：" + field(panel, "message"));
        Candidate selected = (Candidate) field(panel, "selected");
        if (selected == null) return;
        System.out.println("来源：" + selected.sourceId() + "　模式："
                + (selected.hasWords() ? "逐字同步" : selected.hasSynced() ? "逐行同步" : "纯文本"));
        List<Lrc.Line> lines = (List<Lrc.Line>) field(panel, "lines");
        List<TextView> rows = (List<TextView>) field(panel, "rows");
        if (rows.isEmpty()) {
            System.out.println(selected.plain());
            return;
        }
        int active = (Integer) field(panel, "active");
        System.out.printf("歌词（▶ 为 %s 处的当前行）：%n", time(position));
        for (int index = 0; index < rows.size(); index++) {
            System.out.println((index == active ? "▶ " : "  ") + time(lines.get(index).timeMs())
                    + "  " + rows.get(index).getText().toString().replace("\n", "\n            "));
        }
    }

    private static String time(long ms) {
        return String.format("%02d:%05.2f", ms / 60_000, ms % 60_000 / 1000.0);
    }

    private static Object field(Object target, String name) throws ReflectiveOperationException {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
