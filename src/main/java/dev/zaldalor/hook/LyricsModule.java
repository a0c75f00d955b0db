package dev.zaldalor.hook;

import android.content.pm.PackageManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import dev.zaldalor.ui.LyricsPanel;

import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Xposed entry point. Hooks go in only once, and only in the main process of the target package.
 */
public final class LyricsModule extends XposedModule {
    private static final String TARGET = "com.google.android.apps.youtube.music";
    private static final String LOADING = "com.google.android.apps.youtube.music.ui.components.loading.LoadingFrameLayout";
    private static final String TABS = "com.google.android.apps.youtube.music.ui.tabs.TabbedView";

    private static final int PLAYER_TABS_ID = 2131427779;
    private static final int LYRICS_TITLE = 2132018359;

    private String processName;
    private boolean installed;
    private boolean warned;
    private boolean missingTabLogged;
    private LyricsRuntime runtime;

    @Override
    public void onModuleLoaded(ModuleLoadedParam param) {
        processName = param.getProcessName();
        report("framework=" + getFrameworkName() + " "
                + getFrameworkVersion() + ", api=" + getApiVersion(), null);
    }

    @Override
    public void onPackageReady(PackageReadyParam param) {
        // A second ready callback after installation returns here, so hooks are never stacked
        // twice.
        if (!TARGET.equals(param.getPackageName()) || !TARGET.equals(processName)
                || installed) return;
        // This flag is set before any hook is tried, so a failed installation is not retried.
        installed = true;
        runtime = new LyricsRuntime(this::report, getModuleApplicationInfo().sourceDir);

        try {
            hook(MediaSession.class.getDeclaredMethod("setMetadata",
                    MediaMetadata.class)).intercept(chain -> {
                // The runtime is told only after the original call returns. If proceed throws, the
                // notification is skipped.
                Object result = chain.proceed();
                runtime.metadata((MediaSession) chain.getThisObject(),
                        (MediaMetadata) chain.getArg(0));
                return result;
            });
            hook(MediaSession.class.getDeclaredMethod("setPlaybackState",
                    PlaybackState.class)).intercept(chain -> {
                Object result = chain.proceed();
                runtime.playback((MediaSession) chain.getThisObject(),
                        (PlaybackState) chain.getArg(0));
                return result;
            });

            Class<?> tabbedView = Class.forName(TABS, false,
                    param.getClassLoader());
            hook(tabbedView.getDeclaredMethod("C",
                    Class.forName("afop", false, param.getClassLoader()),
                    View.class, View.class)).intercept(chain -> {
                // The arguments are copied so the third one can be swapped before proceed.
                Object[] args = chain.getArgs().toArray();
                try {
                    ViewGroup tabs = (ViewGroup) chain.getThisObject();
                    Object host = field(args[0], "a");
                    // The content view is replaced only when all of these hold: the player tab
                    // container, the one accepted version code, and the value read from the host
                    // matches the lyrics title string. Any other case passes the original
                    // arguments through.
                    if (tabs.getId() == PLAYER_TABS_ID && host != null
                            && args[2] instanceof ViewGroup content
                            && content.getContext().getPackageManager()
                                    .getPackageInfo(TARGET, 0).getLongVersionCode()
                                    == 94_152_240L
                            && content.getResources().getString(LYRICS_TITLE)
                                    .contentEquals(String.valueOf(field(host, "e")))) {
                        LyricsPanel panel = runtime.attach(content);
                        // When attach returns null, the original content view stays in place.
                        if (panel != null) args[2] = panel;
                    }
                } catch (ReflectiveOperationException | RuntimeException | PackageManager.NameNotFoundException e) {
                    // Any failure is logged and the call still proceeds. args[2] is only changed
                    // after every check has passed.
                    report("旧歌词正文替换失败，保留原生入口", e);
                }
                return chain.proceed(args);
            });

            hook(tabbedView.getDeclaredMethod("r", int.class)).intercept(chain -> {
                // This runs after the original method. A failure in the tab adjustment never
                // changes its result.
                Object result = chain.proceed();
                try {
                    attachLyrics((ViewGroup) chain.getThisObject());
                } catch (ReflectiveOperationException | RuntimeException e) {
                    report("歌词页适配失败", e);
                }
                return result;
            });
            hook(Class.forName(LOADING, false, param.getClassLoader())
                    .getDeclaredMethod("h", int.class)).intercept(chain -> {
                Object result = chain.proceed();
                runtime.loadingChanged((ViewGroup) chain.getThisObject());
                return result;
            });
            // This is logged before the adapter installs. If the adapter throws, the hooks above
            // stay active.
            report("9.41.52 hooks installed (media session / lyrics tab / loading state)", null);
            new ModernPlayerAdapter(this, runtime, this::report).install(param.getClassLoader());
        } catch (ReflectiveOperationException | RuntimeException e) {
            report("模块初始化失败", e);
        }
        // Each adapter has its own try block, so it installs even when an earlier step failed.
        try {
            new PlaybackTypeAdapter(this, this::report).install(param.getClassLoader());
        } catch (ReflectiveOperationException | RuntimeException e) {
            report("播放类型接缝不可用，保留原有查询语义", e);
        }
        try {
            new QueueAdapter(this, runtime, this::report).install(param.getClassLoader());
        } catch (ReflectiveOperationException | RuntimeException e) {
            report("预载队列接缝不可用，保留当前歌曲查询", e);
        }
    }

    /**
     * Re-enables the tab button of every tab whose title equals the lyrics title. Only the player
     * tab container on the accepted version code is touched.
     */
    private void attachLyrics(ViewGroup tabs) throws ReflectiveOperationException {
        if (tabs.getId() != PLAYER_TABS_ID) return;
        try {
            long version = tabs.getContext().getPackageManager()
                    .getPackageInfo(TARGET, 0).getLongVersionCode();
            if (version != 94_152_240L) {
                // The warning and toast for an unsupported version appear once per module
                // instance, not on every call.
                if (!warned) {
                    warned = true;
                    report("跳过未适配的 YTM versionCode=" + version, null);
                    Toast.makeText(tabs.getContext(), "YTM Lyrics 目前仅适配 9.41.52",
                            Toast.LENGTH_LONG).show();
                }
                return;
            }
        } catch (PackageManager.NameNotFoundException e) {
            report("无法确认 YTM 版本", e);
            return;
        }

        @SuppressWarnings("unchecked")
        List<Object> tabHosts = (List<Object>) invoke(field(tabs, "a"), "c");
        Object viewModel = field(tabs, "b");
        int size = (Integer) invoke(viewModel, "b");
        // Index i is used in both lists, so differing sizes abort the adjustment.
        if (size != tabHosts.size()) return;

        String title = tabs.getResources().getString(LYRICS_TITLE);
        boolean inserted = false;
        for (int i = 0; i < tabHosts.size(); i++) {
            Object host = tabHosts.get(i);
            Object tabTitle = field(field(host, "d"), "a");
            if (tabTitle == null || !title.contentEquals(String.valueOf(field(tabTitle, "e"))))
                continue;
            Object content = field(host, "c");
            if (!(content instanceof ViewGroup)) continue;
            Object tabView = invoke(viewModel, "c", new Class<?>[]{int.class}, i);
            View tabButton = (View) field(tabView, "g");
            tabButton.setEnabled(true);
            tabButton.setAlpha(1F);
            inserted = true;
        }
        // An empty host list is not reported. The missing-tab message is logged only once.
        if (!inserted && !tabHosts.isEmpty() && !missingTabLogged) {
            missingTabLogged = true;
            report("原生播放器未提供旧歌词 tab；使用 action-bar / engagement-panel 适配", null);
        }
    }

    /**
     * Walks up the superclasses so inherited private fields are found. Throws
     * NoSuchFieldException, naming the runtime class, when no class declares the field.
     */
    private static Object field(Object target, String name) throws ReflectiveOperationException {
        Class<?> type = target.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            }
        }
        throw new NoSuchFieldException(target.getClass().getName() + "." + name);
    }

    private static Object invoke(Object target, String name) throws ReflectiveOperationException {
        return invoke(target, name, new Class<?>[0]);
    }

    /**
     * getMethod finds only public methods, inherited ones included. setAccessible does not widen
     * that lookup.
     */
    private static Object invoke(Object target, String name, Class<?>[] types,
            Object... args) throws ReflectiveOperationException {
        Method method = target.getClass().getMethod(name, types);
        method.setAccessible(true);
        return method.invoke(target, args);
    }

    /**
     * Every message goes to both logcat and the framework log. Errors carry their stack trace at
     * error level.
     */
    private void report(String message, Throwable error) {
        if (error == null) {
            Log.i("ZaldaLor", message);
            log(Log.INFO, "ZaldaLor", message);
            return;
        }
        Log.e("ZaldaLor", message, error);
        log(Log.ERROR, "ZaldaLor", message, error);
    }
}
