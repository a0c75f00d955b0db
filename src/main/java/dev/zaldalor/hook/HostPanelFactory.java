/*
 * Builds host message objects by reflection through the given class loader. Proto reads a static
 * prototype from a named class, asks it for a builder, writes public fields on the builder's
 * instance and builds. Messages nest by passing a built child into the parent's set. model yields
 * a panel carrying ID and the headline, and endpoint yields a payload carrying ID. get and call
 * are static helpers that HostPlaybackType also uses.
 */
package dev.zaldalor.hook;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

final class HostPanelFactory {
    static final String ID = "dev.zaldalor.lyrics-panel";

    private final ClassLoader loader;

    HostPanelFactory(ClassLoader loader) {
        this.loader = loader;
    }

    Object model(String headline) throws ReflectiveOperationException {
        Object identity = new Proto("akpj", "a")
                .set("b", 3).set("c", 1).set("d", ID).build();
        Object title = new Proto("akwe", "a").set("b", 1).set("d", headline).build();
        Object endpoint = new Proto("akpu", "a").set("b", 2).set("e", title).build();
        Object command = new Proto("akpo", "a").set("b", 138681548).set("c", endpoint).build();
        Object icon = new Proto("akpn", "a")
                .set("b", 49399797).set("c", type("apjo").getField("a").get(null)).build();
        return new Proto("akpp", "b").set("e", 18).set("f", identity).set("g", command)
                .set("h", icon).set("m", true).set("D", 95102).set("A", true)
                .set("B", true).set("c", 23068806).build();
    }

    Object endpoint() throws ReflectiveOperationException {
        Object identity = new Proto("akpj", "a")
                .set("b", 3).set("c", 1).set("d", ID).build();
        Object endpoint = new Proto("apsq", "a").set("d", 10).set("e", identity).build();
        Proto payload = new Proto("ajrz", "a");
        // Unlike the other messages, the payload is not filled by a field write. It goes through a
        // builder method looked up by its parameter types, which takes a static value read from
        // apsq plus the built endpoint.
        Method setter = payload.builder.getClass().getMethod("e", type("aich"), Object.class);
        setter.setAccessible(true);
        setter.invoke(payload.builder, type("apsq").getField("b").get(null), endpoint);
        return payload.build();
    }

    Class<?> type(String name) throws ClassNotFoundException {
        return Class.forName(name, false, loader);
    }

    /**
     * getDeclaredField only sees fields of that exact class, so the loop climbs superclasses until
     * one declares the name. If none does, the exception names the runtime class.
     */
    static Object get(Object target, String field) throws ReflectiveOperationException {
        Class<?> type = target.getClass();
        while (type != null) {
            try {
                Field value = type.getDeclaredField(field);
                value.setAccessible(true);
                return value.get(target);
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            }
        }
        throw new NoSuchFieldException(target.getClass().getName() + "." + field);
    }

    /**
     * getMethod finds only public methods, inherited ones included, and the call passes no
     * arguments.
     */
    static Object call(Object target, String method) throws ReflectiveOperationException {
        Method value = target.getClass().getMethod(method);
        value.setAccessible(true);
        return value.invoke(target);
    }

    private final class Proto {
        final Object builder;

        Proto(String owner, String field) throws ReflectiveOperationException {
            Object prototype = type(owner).getField(field).get(null);
            builder = call(prototype, "createBuilder");
        }

        /**
         * instance is read again after copyOnWrite on every write rather than kept, so the write
         * lands on the object the builder holds after that call. Field.set unboxes the values, so
         * each must fit the field's primitive type or it throws IllegalArgumentException.
         */
        Proto set(String field, Object value) throws ReflectiveOperationException {
            call(builder, "copyOnWrite");
            Object instance = get(builder, "instance");
            Field target = instance.getClass().getField(field);
            target.setAccessible(true);
            target.set(instance, value);
            return this;
        }

        Object build() throws ReflectiveOperationException {
            return call(builder, "build");
        }
    }
}
