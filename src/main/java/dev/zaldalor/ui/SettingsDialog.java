/*
 * Shows a bottom-anchored dialog whose WebView renders a settings page read from the APK, with
 * every request answered locally and network loads blocked. The page signals readiness and sends
 * commands through Bridge, and the dialog pushes Controller state into the page as JSON whenever
 * it changes. Startup must finish within ten seconds, and a main-page load error, a renderer crash
 * or a page-reported failure tears everything down through fail. Pausing the owning activity only
 * dismisses the dialog, while destroying it disposes the WebView and unregisters the lifecycle
 * callbacks.
 */
package dev.zaldalor.ui;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class SettingsDialog {
  public interface Controller {
    SettingsState state();

    void command(SettingsCommand command);

    void failed(String message);
  }

  /**
   * The .invalid top-level domain never resolves, so this origin exists only through the request
   * interception below.
   */
  static final String URL = "https://ytm-lyrics.invalid/settings.html";
  /**
   * Shared by all instances and filled once by html(); a failed read leaves it null, so a later
   * dialog tries again.
   */
  private static String cachedHtml;
  private final Controller controller;
  private final Activity owner;
  private final Application.ActivityLifecycleCallbacks lifecycle;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final Dialog dialog;
  private final TextView loading;
  private WebView web;
  private boolean ready;
  private boolean disposed;
  /**
   * Holds the JSON last pushed to the page, so update can skip state that has not changed.
   */
  private String lastState = "";
  private final Runnable startupTimeout = () -> fail("设置页启动超时");

  /**
   * For example, a 2400-pixel-tall screen gives 2160.
   */
  static int heightPx(int screenHeight) {
    return Math.round(screenHeight * 0.90f);
  }

  public SettingsDialog(Context context, String apkPath, Controller controller) throws IOException {
    this.controller = controller;
    this.owner = activity(context);
    // Lifecycle callbacks and reusable compare against this unwrapped Activity, so a context
    // without one is rejected.
    if (owner == null) throw new IllegalArgumentException("歌词控件需要 Activity");
    lifecycle = new Application.ActivityLifecycleCallbacks() {
      @Override public void onActivityCreated(Activity activity, Bundle bundle) {}
      @Override public void onActivityStarted(Activity activity) {}
      @Override public void onActivityResumed(Activity activity) {}
      // Pausing only hides the dialog and keeps the loaded page for a later show; destruction
      // disposes it.
      @Override public void onActivityPaused(Activity activity) {
        if (activity == owner) dismiss();
      }
      @Override public void onActivityStopped(Activity activity) {}
      @Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
      @Override public void onActivityDestroyed(Activity activity) {
        if (activity == owner) destroy();
      }
    };
    // The page is read before any listener is registered, so an IOException here leaves nothing to
    // unregister.
    LocalLyricsDocument document = new LocalLyricsDocument(URL, html(apkPath));
    dialog = new Dialog(context);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    FrameLayout container = new FrameLayout(context);
    container.setBackgroundColor(Color.TRANSPARENT);
    loading = new TextView(context);
    GradientDrawable background = new GradientDrawable();
    background.setColor(Color.rgb(20, 22, 28));
    float radius = 28f * context.getResources().getDisplayMetrics().density;
    // Radii come in x,y pairs for top-left, top-right, bottom-right and bottom-left, so only the
    // top corners are rounded, matching the bottom-anchored window.
    background.setCornerRadii(new float[] {radius, radius, radius, radius, 0f, 0f, 0f, 0f});
    loading.setBackground(background);
    loading.setText("正在打开歌词设置…");
    loading.setTextColor(Color.LTGRAY);
    loading.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    loading.setGravity(Gravity.CENTER);
    container.addView(loading, new FrameLayout.LayoutParams(-1, -1));
    web = new WebView(context);
    web.setBackgroundColor(Color.TRANSPARENT);
    WebSettings settings = web.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setDomStorageEnabled(false);
    settings.setBlockNetworkLoads(true);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    web.addJavascriptInterface(new Bridge(), "YtmSettingsBridge");
    web.setWebViewClient(new WebViewClient() {
      // Every request is served from the bundled document; nothing reaches the network.
      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        LocalLyricsDocument.Response response = document.request(
          request.getUrl().toString(),
          request.getMethod(),
          request.isForMainFrame()
        );
        // no-store keeps responses out of the WebView cache, and nosniff holds the page to the
        // declared MIME type.
        return new WebResourceResponse(
          response.mimeType(),
          "UTF-8",
          response.status(),
          response.reason(),
          Map.of("Cache-Control", "no-store", "X-Content-Type-Options", "nosniff"),
          new ByteArrayInputStream(response.body())
        );
      }

      @Override
      public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Subresource errors are ignored and only a failed main page ends the dialog; the failure
        // is posted so teardown runs after this callback returns.
        if (request.isForMainFrame()) {
          main.post(() -> fail("设置页加载失败"));
        }
      }

      @Override
      public void onReceivedHttpError(
        WebView view,
        WebResourceRequest request,
        WebResourceResponse response
      ) {
        if (request.isForMainFrame()) {
          main.post(() -> fail("设置页加载失败（HTTP " + response.getStatusCode() + "）"));
        }
      }

      @Override
      public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // Returning true reports the crash as handled so the app process survives, and fail
        // destroys this WebView, which cannot be used again.
        fail("设置页渲染进程退出");
        return true;
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return true;
      }
    });
    container.addView(web, new FrameLayout.LayoutParams(-1, -1));
    dialog.setContentView(container);
    dialog.setCanceledOnTouchOutside(true);
    // Pausing while hidden stops page scripts and timers until show resumes the WebView.
    dialog.setOnDismissListener(source -> {
      if (web != null) web.onPause();
    });
    owner.getApplication().registerActivityLifecycleCallbacks(lifecycle);
    // Cancelled by Bridge.ready or dispose; otherwise it calls fail after ten seconds.
    main.postDelayed(startupTimeout, 10_000L);
    web.loadUrl(URL);
  }

  public void show() {
    if (disposed) return;
    web.onResume();
    dialog.show();
    Window window = dialog.getWindow();
    if (window != null) {
      DisplayMetrics metrics = dialog.getContext().getResources().getDisplayMetrics();
      window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
      window.setDimAmount(0.55f);
      window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
      // Width is capped at 560 dp: at density 3 the cap is 1680 px, so a 1080-pixel-wide screen
      // uses its full width.
      window.setLayout(
        Math.min(metrics.widthPixels, Math.round(560f * metrics.density)),
        heightPx(metrics.heightPixels)
      );
      window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
    // Clearing the cache forces update to push the full state each time the dialog is shown.
    lastState = "";
    update();
  }

  public boolean reusable(Context context) {
    return !disposed && activity(context) == owner;
  }

  public void dismiss() {
    dialog.dismiss();
  }

  public void destroy() {
    dialog.dismiss();
    dispose();
  }

  public void update() {
    // Nothing is pushed before the page is ready or while the dialog is hidden; show and
    // Bridge.ready both call update again.
    if (!ready || disposed || web == null || !dialog.isShowing()) {
      return;
    }
    SettingsState state = controller.state();
    Window window = dialog.getWindow();
    if (window != null) {
      DisplayMetrics metrics = dialog.getContext().getResources().getDisplayMetrics();
      int height = heightPx(metrics.heightPixels);
      // Resizes only when the computed height no longer matches the window's, such as after
      // rotation.
      if (window.getAttributes().height != height) {
        window.setLayout(
          Math.min(metrics.widthPixels, Math.round(560f * metrics.density)),
          height
        );
      }
    }
    String json = state.json();
    if (!lastState.equals(json)) {
      lastState = json;
      // The JSON text is placed directly as the call argument, so state.json must yield a valid
      // script expression.
      web.evaluateJavascript("window.YtmSettingsHost.update(" + json + ");", null);
    }
  }

  private void fail(String message) {
    if (disposed) return;
    // Read before destroy dismisses the dialog: the controller hears only about failures the user
    // saw, and the others are logged.
    boolean visible = dialog.isShowing();
    destroy();
    if (visible) {
      controller.failed(message);
    } else {
      Log.w("ZaldaLor", message);
    }
  }

  /**
   * Runs only once. web is cleared before the WebView is destroyed, so posted tasks and update see
   * null and stop.
   */
  private void dispose() {
    if (disposed) return;
    disposed = true;
    ready = false;
    main.removeCallbacks(startupTimeout);
    owner.getApplication().unregisterActivityLifecycleCallbacks(lifecycle);
    WebView target = web;
    web = null;
    if (target != null) {
      ViewParent parent = target.getParent();
      // The WebView is detached from its parent before destroy, as WebView requires.
      if (parent instanceof ViewGroup group) {
        group.removeView(target);
      }
      target.removeJavascriptInterface("YtmSettingsBridge");
      target.destroy();
    }
  }

  private static Activity activity(Context context) {
    // Walks the wrapper chain to the first Activity; an Application or other non-Activity context
    // runs out of wrappers and yields null.
    while (context instanceof ContextWrapper wrapper) {
      if (context instanceof Activity current) return current;
      context = wrapper.getBaseContext();
    }
    return null;
  }

  // Reads the settings page from the APK once and keeps it for later dialogs.
  private static synchronized String html(String apkPath) throws IOException {
    // synchronized keeps concurrent first calls from reading the APK twice.
    if (cachedHtml != null) return cachedHtml;
    try (ZipFile apk = new ZipFile(apkPath)) {
      ZipEntry entry = apk.getEntry("assets/settings/settings.html");
      if (entry == null) throw new IOException("APK 缺少设置页资源");
      try (InputStream input = apk.getInputStream(entry)) {
        cachedHtml = new String(input.readAllBytes(), StandardCharsets.UTF_8);
      }
    }
    return cachedHtml;
  }

  /**
   * WebView calls these methods on a background thread, so each one hands its work to the main
   * handler.
   */
  public final class Bridge {
    @JavascriptInterface
    public void ready() {
      main.post(() -> {
        if (disposed) return;
        ready = true;
        loading.setVisibility(View.GONE);
        main.removeCallbacks(startupTimeout);
        update();
        // A page that finished loading while the dialog was hidden is paused until show resumes
        // it.
        if (!dialog.isShowing() && web != null) web.onPause();
      });
    }

    @JavascriptInterface
    public void failed() {
      main.post(() -> fail("设置组件加载失败"));
    }

    @JavascriptInterface
    public void command(String json) {
      main.post(() -> {
        // Commands from a page that is not ready or not visible are dropped, and unparseable ones
        // are logged and ignored.
        if (disposed || !ready || !dialog.isShowing()) return;
        try {
          controller.command(SettingsCommand.parse(json));
        } catch (IllegalArgumentException ignored) {
          Log.w("ZaldaLor", "已忽略无效的设置操作");
        }
      });
    }
  }
}
