/*
 * Runs RendererSession against a fake Driver that logs create, destroy and each scheduled wait.
 * The Driver keeps scheduled tasks in a list that runQueued fires by hand in place of a clock. The
 * tests trace automatic recovery after retryable failures, its limit, a manual retry, a
 * non-retryable failure, and how going inactive cancels and re-arms the pending recovery.
 */
package dev.zaldalor.ui;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RendererSessionTest {
    private final List<String> log = new ArrayList<>();
    private final List<Runnable> queued = new ArrayList<>();
    private final RendererSession session = new RendererSession(new RendererSession.Driver() {
        public void changed() {}
        public void create() { log.add("create"); }
        public void destroy() { log.add("destroy"); }
        public void schedule(Runnable task, long delayMs) { queued.add(task); log.add("wait " + delayMs); }
        public void cancel(Runnable task) { queued.remove(task); }
    });

    /**
     * Iterates a copy so tasks that schedule or cancel while running don't break the loop;
     * anything they add is dropped by clear.
     */
    private void runQueued() { new ArrayList<>(queued).forEach(Runnable::run); queued.clear(); }

    @Test
    public void restartsTwiceAfterRetryableFailuresThenWaitsForRetry() {
        session.attached(true);
        session.active(true);
        session.readyPage();
        session.failed("崩溃", true);
        assertEquals("逐字显示中断，待自动恢复（1/2）", session.status());
        runQueued();
        session.failed("崩溃", true);
        runQueued();
        session.failed("崩溃", true);
        assertEquals("逐字显示恢复已达上限，点“重试”再试", session.status());
        // The recovery wait grows from 1000 to 3000 ms over the two automatic attempts. The third
        // failure destroys and schedules nothing.
        assertEquals(List.of("create", "destroy", "wait 1000", "create", "destroy", "wait 3000", "create", "destroy"), log);
        session.retry();
        assertEquals(0, session.attempts());
        session.failed("坏页", false);
        assertEquals("逐字显示不可用：坏页", session.status());
        // After retry the session creates once more, and the non-retryable failure destroys
        // without queueing a wait.
        assertEquals(List.of("create", "destroy"), log.subList(8, 10));
        assertEquals(0, queued.size());
    }

    @Test
    public void inactiveSessionDropsTheQueuedRecoveryAndReschedulesIt() {
        session.attached(true);
        session.active(true);
        session.failed("崩溃", true);
        session.active(false);
        assertEquals(0, queued.size());
        session.active(true);
        runQueued();
        assertEquals(1, session.attempts());
        // Going inactive cancels the queued task, and going active again schedules a fresh 1000 ms
        // wait, which makes the first attempt.
        assertEquals(List.of("create", "destroy", "wait 1000", "wait 1000", "create"), log);
    }
}
