/*
 * A plain stand-in for the Xposed framework, written for this project. It loads a module APK the
 * way the framework does (entry classes named in META-INF/xposed/java_init.list, created with this
 * class loader since classes run on the JVM here), calls the module callbacks, records hooks and
 * runs a hooked call through its interceptors. The host stand-in makes its hooked calls through
 * call().
 */
package io.github.libxposed.api;

import android.content.pm.ApplicationInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class XposedFramework implements XposedModule.Framework {
    private final List<XposedModule> modules = new CopyOnWriteArrayList<>();
    private final Map<Method, List<XposedModule.Interceptor>> hooks = new ConcurrentHashMap<>();
    private final List<String> logs = new CopyOnWriteArrayList<>();

    /**
     * Creates every entry class of the APK, hands it its ApplicationInfo (sourceDir = apk) and
     * calls onModuleLoaded for processName. Returns the modules created.
     */
    public List<XposedModule> load(File apk, String processName) throws IOException,
            ReflectiveOperationException {
        List<XposedModule> loaded = new ArrayList<>();
        try (ZipFile zip = new ZipFile(apk)) {
            ZipEntry list = zip.getEntry("META-INF/xposed/java_init.list");
            if (list == null) throw new IOException("no META-INF/xposed/java_init.list in " + apk);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    zip.getInputStream(list), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    String name = line.trim();
                    if (name.isEmpty()) continue;
                    XposedModule module = (XposedModule) Class.forName(name, true,
                            XposedFramework.class.getClassLoader())
                            .getDeclaredConstructor().newInstance();
                    ApplicationInfo info = new ApplicationInfo();
                    info.sourceDir = apk.getAbsolutePath();
                    module.framework = this;
                    module.moduleInfo = info;
                    loaded.add(module);
                }
            }
        }
        for (XposedModule module : loaded) {
            modules.add(module);
            module.onModuleLoaded(() -> processName);
        }
        return loaded;
    }

    /** Calls onPackageReady of every loaded module for packageName. */
    public void packageReady(String packageName, ClassLoader loader) {
        XposedModule.PackageReadyParam param = new XposedModule.PackageReadyParam() {
            @Override
            public String getPackageName() {
                return packageName;
            }

            @Override
            public ClassLoader getClassLoader() {
                return loader;
            }
        };
        for (XposedModule module : modules) module.onPackageReady(param);
    }

    /**
     * Runs a call of method on thisObject (null for static) through its interceptors in the order
     * they were hooked; the innermost proceed invokes the method itself. An exception the method
     * throws comes out unwrapped.
     */
    public Object call(Method method, Object thisObject, Object... args) throws Throwable {
        return new Link(method, hooks.getOrDefault(method, List.of()), 0, thisObject, args.clone())
                .run();
    }

    /** How many interceptors are recorded for method. */
    public int hooks(Method method) {
        return hooks.getOrDefault(method, List.of()).size();
    }

    /** Every log line so far, as printed. */
    public List<String> logs() {
        return Collections.unmodifiableList(logs);
    }

    @Override
    public String name() {
        return "ZaldaLor stand-in framework";
    }

    @Override
    public String version() {
        return "1.0";
    }

    @Override
    public int apiVersion() {
        return 101;
    }

    @Override
    public void log(int priority, String tag, String message, Throwable throwable) {
        String level = switch (priority) {
            case 2 -> "V";
            case 3 -> "D";
            case 4 -> "I";
            case 5 -> "W";
            case 6 -> "E";
            default -> String.valueOf(priority);
        };
        String line = level + "/" + tag + ": " + message;
        if (throwable != null) {
            StringWriter trace = new StringWriter();
            throwable.printStackTrace(new PrintWriter(trace));
            line += "\n" + trace.toString().stripTrailing();
        }
        logs.add(line);
        System.out.println(line);
    }

    @Override
    public void hook(Method method, XposedModule.Interceptor interceptor) {
        hooks.computeIfAbsent(method, ignored -> new CopyOnWriteArrayList<>()).add(interceptor);
    }

    /** The chain as seen by interceptor index of the method's interceptors. */
    private static final class Link implements XposedModule.Chain {
        private final Method method;
        private final List<XposedModule.Interceptor> interceptors;
        private final int index;
        private final Object thisObject;
        private final Object[] args;

        Link(Method method, List<XposedModule.Interceptor> interceptors, int index,
                Object thisObject, Object[] args) {
            this.method = method;
            this.interceptors = interceptors;
            this.index = index;
            this.thisObject = thisObject;
            this.args = args;
        }

        /** Runs this link: its interceptor, or the method itself past the last one. */
        Object run() throws Throwable {
            if (index < interceptors.size()) {
                return interceptors.get(index).intercept(this);
            }
            method.setAccessible(true);
            try {
                return method.invoke(thisObject, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }

        @Override
        public Object proceed() throws Throwable {
            return proceed(args);
        }

        @Override
        public Object proceed(Object[] args) throws Throwable {
            return new Link(method, interceptors, index + 1, thisObject, args.clone()).run();
        }

        @Override
        public Object getThisObject() {
            return thisObject;
        }

        @Override
        public Object getArg(int index) {
            return args[index];
        }

        @Override
        public List<Object> getArgs() {
            return Collections.unmodifiableList(Arrays.asList(args));
        }
    }
}
