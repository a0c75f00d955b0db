/*
 * Shows SettingsDialog under Robolectric with a Controller that logs commands and failures to
 * seen, and reaches its WebView through Robolectric's shadow to play the page's part. open checks
 * the loaded URL, takes the bridge registered as YtmSettingsBridge and reports ready. It then
 * expects the dialog to push the controller's state as a single update script. The tests cover
 * page commands followed by a page failure, and a page that never reports ready.
 */
package dev.zaldalor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsDialogTest {
    private final List<String> seen = new ArrayList<>();
    /**
     * An empty state with no song; its json() is the exact argument open expects in the update
     * script.
     */
    private final SettingsState state = new SettingsState(null, "播放歌曲后查询歌词", "", "", "", true, true, "",
            0, List.of(), "settings", "", false, false, List.of());

    private SettingsDialog.Bridge open(SettingsDialog dialog) throws Exception {
        dialog.show();
        WebView web = LyricsPanelTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class, null);
        assertEquals(SettingsDialog.URL, shadowOf(web).getLastLoadedUrl());
        SettingsDialog.Bridge bridge = (SettingsDialog.Bridge) shadowOf(web).getJavascriptInterface("YtmSettingsBridge");
        bridge.ready();
        // Queued main-looper work must run before the update script shows up as the last evaluated
        // JavaScript.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.YtmSettingsHost.update(" + state.json() + ");", shadowOf(web).getLastEvaluatedJavascript());
        return bridge;
    }

    private SettingsDialog dialog(Activity activity) throws Exception {
        // The dialog gets the module APK path from the zaldalor.module.apk system property.
        return new SettingsDialog(activity, System.getProperty("zaldalor.module.apk"), new SettingsDialog.Controller() {
            public SettingsState state() { return state; }
            public void command(SettingsCommand command) { seen.add(command.action() + " " + command.offsetMs()); }
            public void failed(String message) { seen.add("failed " + message); }
        });
    }

    @Test
    public void pageCommandsReachTheControllerAndAFailingPageFallsBack() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SettingsDialog dialog = dialog(activity);
        SettingsDialog.Bridge bridge = open(dialog);
        bridge.command("{\"action\":\"step\",\"songKey\":\"\",\"offsetMs\":500}");
        // A step without songKey or offsetMs never reaches the controller, so seen holds only the
        // first step and then the failure.
        bridge.command("{\"action\":\"step\"}");
        bridge.failed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("step 500", "failed 设置组件加载失败"), seen);
        // Once the page has failed, the dialog is no longer reusable for the same Activity.
        assertFalse(dialog.reusable(activity));
    }

    @Test
    public void aPageThatNeverReportsReadyTimesOutQuietlyWhileHidden() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SettingsDialog dialog = dialog(activity);
        assertTrue(dialog.reusable(activity));
        // The dialog is never shown here. Eleven seconds with no ready call is enough for it to
        // give up on the page: it stops being reusable, yet tells the controller nothing.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11));
        assertFalse(dialog.reusable(activity));
        assertEquals(List.of(), seen);
    }
}
