/*
 * After host method heo.j runs, reads the queue published on the host's MediaSession and pairs
 * each entry with a Song decoded from the host's own ordered queue elements. The resulting
 * QueuePlan items go to LyricsRuntime.queue. The path is hook, then read, then
 * QueueItemDecoder.read for each matching element, then runtime.queue. It does nothing unless the
 * host version code matches exactly, and errors are logged once without affecting the host's
 * result.
 */
package dev.zaldalor.hook;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.session.MediaSession;

import dev.zaldalor.core.QueuePlan;
import dev.zaldalor.core.Song;

import io.github.libxposed.api.XposedModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

final class QueueAdapter {
    private final XposedModule api;
    private final LyricsRuntime runtime;
    private final LyricsRuntime.Logger logger;
    private boolean warned;

    QueueAdapter(XposedModule api, LyricsRuntime runtime, LyricsRuntime.Logger logger) {
        this.api = api;
        this.runtime = runtime;
        this.logger = logger;
    }

    void install(ClassLoader loader) throws ReflectiveOperationException {
        var hostClass = Class.forName("heo", false, loader);
        var elementClass = Class.forName("hxg", false, loader);
        api.hook(hostClass.getDeclaredMethod("j")).intercept(chain -> {
            var result = chain.proceed();
            try {
                read(chain.getThisObject(), elementClass);
            } catch (ReflectiveOperationException | RuntimeException error) {
                if (!warned) {
                    warned = true;
                    logger.write("播放队列读取失败，保留当前歌曲查询", error);
                }
            }
            return result;
        });
        logger.write("9.41.52 playlist preload hook installed (heo.j / published queue)", null);
    }

    /**
     * Unlike PlaybackTypeAdapter, the version is checked again on every call, and a missing
     * package quietly returns.
     */
    private void read(Object host, Class<?> elementClass) throws ReflectiveOperationException {
        var context = (Context) HostPanelFactory.get(host, "j");
        try {
            var packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (packageInfo.getLongVersionCode() != 94152240L) return;
        } catch (PackageManager.NameNotFoundException ignored) {
            return;
        }

        var surface = HostPanelFactory.call(HostPanelFactory.get(host, "c"), "hP");
        var video = HostPanelFactory.get(surface, "a");
        // With no value in field a the runtime is not called, so whatever queue it last received
        // stays in place.
        if (video == null) return;
        var session = (MediaSession) HostPanelFactory.get(HostPanelFactory.get(video, "c"), "a");
        var published = session.getController().getQueue();
        // An empty list is still sent, so the runtime sees that the queue was cleared.
        if (published == null || published.isEmpty()) {
            runtime.queue(context, session, List.of());
            return;
        }

        // Duplicate queue ids collapse into a single entry in the set.
        var wanted = new HashSet<Long>();
        for (var item : published) wanted.add(item.getQueueId());
        var orderedQueue = HostPanelFactory.call(HostPanelFactory.call(HostPanelFactory.get(host, "b"), "hP"), "n");
        var queueById = new HashMap<Long, Song>();
        // A non-List value throws ClassCastException, which the hook's RuntimeException handler
        // catches.
        for (var element : (List<?>) orderedQueue) {
            var queueId = ((Number) HostPanelFactory.call(element, "m")).longValue();
            // A decoder result of null is still put, so it counts toward size and the early break
            // below still fires. For example, with wanted {5, 7}, the loop stops as soon as both
            // ids have entries.
            if (wanted.contains(queueId) && elementClass.isInstance(element)) {
                queueById.put(queueId, QueueItemDecoder.read(element));
            }
            if (queueById.size() == wanted.size()) break;
        }

        // The plan keeps the published order and length. With published ids [5, 7, 9] and only 5
        // and 9 matched, the items are (5, song), (7, null), (9, song).
        var plan = new ArrayList<QueuePlan.Item>(published.size());
        for (var item : published) {
            plan.add(new QueuePlan.Item(item.getQueueId(), queueById.get(item.getQueueId())));
        }
        runtime.queue(context, session, List.copyOf(plan));
    }
}
