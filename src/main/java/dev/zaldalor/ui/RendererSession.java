/*
 * Tracks one renderer's lifecycle through a Driver: it starts the renderer only while the session
 * is both attached and active, and tears it down through destroy when the session is detached or
 * the renderer fails. A failure blocks restarting. A retryable failure gets up to two delayed
 * automatic recoveries, after which only retry, which resets the count, starts it again.
 */
package dev.zaldalor.ui;

final class RendererSession {
  interface Driver {
    void changed();

    void create();

    void destroy();

    void schedule(Runnable task, long delayMs);

    void cancel(Runnable task);
  }

  private final Driver driver;
  private boolean attached;
  private boolean active;
  private boolean ready;
  private boolean running;
  private boolean blocked;
  private boolean pending;
  private int attempts;
  private Runnable scheduled;
  private String status = "正在启动逐字显示";

  RendererSession(Driver driver) {
    this.driver = driver;
  }

  boolean ready() {
    return ready;
  }

  String status() {
    return status;
  }

  int attempts() {
    return attempts;
  }

  void attached(boolean attached) {
    this.attached = attached;
    if (!attached) {
      cancel();
      stop();
    } else {
      resume();
    }
  }

  void active(boolean active) {
    this.active = active;
    if (!active) {
      cancel();
    } else {
      resume();
    }
  }

  void readyPage() {
    if (!running) return;
    ready = true;
    status = "";
    driver.changed();
  }

  void failed(String message, boolean retryable) {
    if (!running) return;
    stop();
    blocked = true;
    // For example, a first retryable failure has attempts 0, so recovery 1/2 is scheduled after
    // 1000 ms. A second has attempts 1 and waits 3000 ms. A third finds attempts 2 and stays
    // blocked.
    pending = retryable && attempts < 2;
    status = pending
      ? "逐字显示中断，待自动恢复（" + (attempts + 1) + "/2）"
      : retryable
        ? "逐字显示恢复已达上限，点“重试”再试"
        : "逐字显示不可用：" + message;
    driver.changed();
    resume();
  }

  void retry() {
    // A running page that is already ready is left alone, while one that is still starting or has
    // failed is restarted.
    if (running && ready) return;
    cancel();
    stop();
    attempts = 0;
    blocked = false;
    pending = false;
    status = "正在重新启动逐字显示";
    driver.changed();
    resume();
  }

  private void resume() {
    // Allows at most one start or pending recovery at a time, and only while the session is
    // attached and active.
    if (!attached || !active || running || scheduled != null) return;
    if (pending) {
      // Delayed automatic recovery; ignored if cancelled or replaced before it runs.
      Runnable task = new Runnable() {
        @Override
        public void run() {
          // A task that was cancelled or replaced after posting finds scheduled changed and does
          // nothing.
          if (scheduled != this) return;
          scheduled = null;
          if (!attached || !active || !pending) return;
          pending = false;
          attempts++;
          status = "正在自动恢复逐字显示（" + attempts + "/2）";
          start();
        }
      };
      scheduled = task;
      driver.schedule(task, attempts == 0 ? 1000L : 3000L);
      return;
    }
    if (!blocked) start();
  }

  private void start() {
    running = true;
    ready = false;
    blocked = false;
    if (status.isEmpty()) status = "正在启动逐字显示";
    driver.changed();
    driver.create();
  }

  private void stop() {
    ready = false;
    if (!running) return;
    running = false;
    driver.destroy();
  }

  private void cancel() {
    Runnable task = scheduled;
    if (task == null) return;
    driver.cancel(task);
    scheduled = null;
  }
}
