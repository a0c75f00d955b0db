/*
 * Hooks the host builder method acaf.n so that, after the host builds its request, the playback
 * type of the current endpoint is read and attached to that request under a fixed string key
 * through ek.c. The class lookups, the reader method and setAccessible run once in install. The
 * hook acts only when the installed host version matches and the endpoint is an instance of hey;
 * otherwise the request passes through unchanged. Any failure is logged once and never blocks the
 * host call.
 */
package dev.zaldalor.hook;

import android.content.Context;
import android.content.pm.PackageManager;

import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Method;

final class PlaybackTypeAdapter {
    private final XposedModule api;
    private final LyricsRuntime.Logger logger;
    /**
     * Boxed so that null means not yet checked; once set it is never reset.
     */
    private Boolean supported;
    private boolean warned;

    PlaybackTypeAdapter(XposedModule api, LyricsRuntime.Logger logger) {
        this.api = api;
        this.logger = logger;
    }

    void install(ClassLoader loader) throws ReflectiveOperationException {
        var requestClass = Class.forName("hey", false, loader);
        var builderClass = Class.forName("acaf", false, loader);
        Method readType = HostPlaybackType.endpointReader(loader);
        var attachType = Class.forName("ek", false, loader)
                .getDeclaredMethod("c", String.class, long.class);
        attachType.setAccessible(true);
        // proceed runs first, so the host always builds its own request, and that same request is
        // returned on every path.
        api.hook(builderClass.getDeclaredMethod("n")).intercept(chain -> {
            var request = chain.proceed();
            try {
                if (!supported(
                        (Context) HostPanelFactory.get(chain.getThisObject(), "f"))) return request;
                var endpoint = HostPanelFactory.get(chain.getThisObject(), "n");
                if (!requestClass.isInstance(endpoint)) return request;
                var type = HostPlaybackType.wireType(HostPanelFactory.call(
                        HostPanelFactory.call(HostPanelFactory.get(endpoint, "c"), "hP"),
                        "l"), readType);
                // Cast to long to match the (String, long) signature looked up in install.
                attachType.invoke(request, HostPlaybackType.METADATA_KEY, (long) type);
            } catch (ReflectiveOperationException | RuntimeException |
                     PackageManager.NameNotFoundException error) {
                // Only the first failure is logged; later failures are silently skipped.
                if (!warned) {
                    warned = true;
                    logger.write("播放类型读取失败，保留原有查询语义", error);
                }
            }
            return request;
        });
        logger.write("9.41.52 playback type hook installed (acaf.n / current watch endpoint)", null);
    }

    private boolean supported(Context context) throws PackageManager.NameNotFoundException {
        // The first successful check is cached for good; a NameNotFoundException leaves the field
        // null, so the next call retries.
        if (supported == null) {
            var packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            supported = packageInfo.getLongVersionCode() == 94152240L;
        }
        return supported;
    }
}
