/*
 * A plain stand-in for the host player app's class loader, written for this project. It defines
 * com.google.android.apps.youtube.music.ui.tabs.TabbedView from the class that TabbedView.java
 * compiles to in the unnamed package (see there why), renaming it with ASM, and leaves every other
 * class to its parent.
 */
package stubs.host;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.SimpleRemapper;

import java.io.IOException;
import java.io.InputStream;

public final class HostLoader extends ClassLoader {
    public static final String TABS = "com.google.android.apps.youtube.music.ui.tabs.TabbedView";

    public HostLoader(ClassLoader parent) {
        super(parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!name.equals(TABS)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded != null) return loaded;
            try (InputStream source = getParent().getResourceAsStream("TabbedView.class")) {
                if (source == null) throw new ClassNotFoundException(name);
                ClassWriter writer = new ClassWriter(0);
                new ClassReader(source).accept(new ClassRemapper(writer,
                        new SimpleRemapper("TabbedView", TABS.replace('.', '/'))), 0);
                byte[] bytes = writer.toByteArray();
                return defineClass(name, bytes, 0, bytes.length);
            } catch (IOException e) {
                throw new ClassNotFoundException(name, e);
            }
        }
    }
}
