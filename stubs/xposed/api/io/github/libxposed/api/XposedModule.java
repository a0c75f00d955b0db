/*
 * A plain stand-in for the Xposed framework's module API (io.github.libxposed.api), written for
 * this project. It holds only the members the module calls; the framework side that loads modules
 * and runs hooked calls is XposedFramework in stubs/xposed/framework. Compile-only for the module.
 */
package io.github.libxposed.api;

import android.content.pm.ApplicationInfo;

import java.lang.reflect.Method;
import java.util.List;

/** Base class of a module. The framework creates it with no arguments, then attaches itself. */
public abstract class XposedModule {
    /** Set by the framework right after construction, before any callback. */
    Framework framework;
    ApplicationInfo moduleInfo;

    /** Called once per process, after the module is loaded. */
    public void onModuleLoaded(ModuleLoadedParam param) {
    }

    /** Called when a package in this process is ready to be hooked. */
    public void onPackageReady(PackageReadyParam param) {
    }

    public final String getFrameworkName() {
        return framework.name();
    }

    public final String getFrameworkVersion() {
        return framework.version();
    }

    public final int getApiVersion() {
        return framework.apiVersion();
    }

    /** The module's own package; sourceDir is its APK. */
    public final ApplicationInfo getModuleApplicationInfo() {
        return moduleInfo;
    }

    public final void log(int priority, String tag, String message) {
        framework.log(priority, tag, message, null);
    }

    public final void log(int priority, String tag, String message, Throwable throwable) {
        framework.log(priority, tag, message, throwable);
    }

    /** Starts a hook on method; it takes effect when intercept is given the interceptor. */
    public final HookBuilder hook(Method method) {
        return interceptor -> framework.hook(method, interceptor);
    }

    public interface ModuleLoadedParam {
        String getProcessName();
    }

    public interface PackageReadyParam {
        String getPackageName();

        ClassLoader getClassLoader();
    }

    public interface HookBuilder {
        void intercept(Interceptor interceptor);
    }

    /** Runs around a hooked call. Returning without proceed skips the original. */
    public interface Interceptor {
        Object intercept(Chain chain) throws Throwable;
    }

    /** One hooked call as an interceptor sees it. proceed runs the next interceptor or the original. */
    public interface Chain {
        Object proceed() throws Throwable;

        Object proceed(Object[] args) throws Throwable;

        Object getThisObject();

        Object getArg(int index);

        List<Object> getArgs();
    }

    /** What the framework provides to its modules. */
    interface Framework {
        String name();

        String version();

        int apiVersion();

        void log(int priority, String tag, String message, Throwable throwable);

        void hook(Method method, Interceptor interceptor);
    }
}
