/*
 * Maps the host's numeric playback kind to Song.PlaybackType, and reads that number from an action
 * through a chain of reflective calls.
 */
package dev.zaldalor.hook;

import dev.zaldalor.core.Song;

import java.lang.reflect.Method;

final class HostPlaybackType {
    static final String METADATA_KEY = "dev.zaldalor.PLAYBACK_TYPE";

    private HostPlaybackType() {}

    /**
     * 1 and 6 give AUDIO, and 2 and 3 give VIDEO. Anything else, including the 0 that wireType
     * returns for a missing link, gives UNKNOWN.
     */
    static Song.PlaybackType decode(long value) {
        if (value == 1 || value == 6) return Song.PlaybackType.AUDIO;
        if (value == 2 || value == 3) return Song.PlaybackType.VIDEO;
        return Song.PlaybackType.UNKNOWN;
    }

    static Method endpointReader(ClassLoader loader) throws ReflectiveOperationException {
        Method method = Class.forName("hlk", false, loader).getDeclaredMethod("H",
                Class.forName("ajrz", false, loader));
        method.setAccessible(true);
        return method;
    }

    /**
     * Any link that comes back null ends the walk with 0. The endpoint's getNumber result is
     * narrowed to int.
     */
    static int wireType(Object action, Method endpointReader) throws ReflectiveOperationException {
        if (action == null) return 0;
        Object tracking = HostPanelFactory.call(action, "n");
        if (tracking == null) return 0;
        Object data = HostPanelFactory.get(tracking, "b");
        if (data == null) return 0;
        Object endpoint = endpointReader.invoke(null, data);
        if (endpoint == null) return 0;
        return ((Number) HostPanelFactory.call(endpoint, "getNumber")).intValue();
    }

    /**
     * Looks the reader up again on each call, so repeated callers can pass a cached reader
     * instead.
     */
    static int wireType(Object action) throws ReflectiveOperationException {
        if (action == null) return 0;
        return wireType(action, endpointReader(action.getClass().getClassLoader()));
    }
}
