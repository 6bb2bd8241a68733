/*
 * Sends the host's cookie and installation pair only while in the foreground. resumed() starts a
 * tick that reruns every five minutes, and paused() and close() cancel it. refresh() skips a
 * repeat of the same pair within a minute, and skips any call while a send is still pending.
 */
package xyz.cyvalin.mobile;

final class AccountUsage {
  private static final long INTERVAL = 5L * 60L * 1000L;
  private static final long THROTTLE = 60L * 1000L;

  interface Host {
    boolean allowed();
    String cookie();
    String installation();
    long now();
    void later(Runnable task, long delay);
    void cancel(Runnable task);
    void send(String cookie, String installation, Runnable done);
  }

  private final Host host;
  private boolean busy;
  private boolean closed;
  private boolean foreground;
  private long lastAttempt;
  private String lastCookie;
  private String lastInstallation;

  private final Runnable tick = new Runnable() {
    @Override public void run() {
      refresh();
      if (foreground && !closed) host.later(this, INTERVAL);
    }
  };

  AccountUsage(Host host) {
    this.host = host;
  }

  void resumed() {
    if (closed) return;
    foreground = true;
    host.cancel(tick);
    tick.run();
  }

  void paused() {
    foreground = false;
    host.cancel(tick);
  }

  void close() {
    closed = true;
    paused();
    lastCookie = null;
    lastInstallation = null;
  }

  void refresh() {
    if (closed || !foreground || busy || !host.allowed()) return;
    String cookie = host.cookie();
    String installation = host.installation();
    if (cookie == null || cookie.isEmpty() || installation == null || installation.isEmpty()) {
      lastCookie = null;
      lastInstallation = null;
      return;
    }
    long now = host.now();
    // A repeat of the last pair is skipped only within a minute of the last attempt. A negative
    // gap, from a clock moved back, sends again.
    if (cookie.equals(lastCookie) && installation.equals(lastInstallation)
        && now - lastAttempt >= 0 && now - lastAttempt < THROTTLE) return;
    busy = true;
    lastAttempt = now;
    lastCookie = cookie;
    lastInstallation = installation;
    // busy clears only when the host runs the done callback, and every refresh returns early until
    // then.
    host.send(cookie, installation, () -> busy = false);
  }
}
