/*
 * Covers the site-driven side of the app. That includes the tzgm commands and the remote config,
 * with its maintenance, update and notice sections and its schema and package checks. It also
 * includes downloading, hash-checking and installing an update, usage reports to the stub site,
 * the AccountUsage rate limit on its own, and game downloads through the system download list.
 * Tests change config.json before loaded() so the app fetches the change. They read the effects
 * back from toasts, dialogs, started intents, preferences and the site's request log.
 */
package xyz.cyvalin.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The commands, the remote config, the update, statistics and game downloads. */
public class OperationsTest extends AppTesting {

  static String toast() {
    return ShadowToast.getTextOfLatestToast();
  }

  static String shared(Intent chooser) {
    // The share command sends a chooser whose wrapped intent holds the shared text.
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    return chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
  }

  @Test
  public void theFiveCommandsRunFromSitePages() throws Exception {
    loaded();
    command("share");
    // On the bundled start page the shared text is the name line followed by the start URL.
    assertEquals("兔纸游戏库\n" + MainActivity.START, shared(shadowOf(activity).getNextStartedActivity()));
    web().loadUrl(ROOT + "/123.html?tzgm_app=1#top");
    command("share");
    // On a site page the marker query and the fragment are removed before sharing.
    assertEquals("兔纸游戏库\n" + ROOT + "/123.html", shared(shadowOf(activity).getNextStartedActivity()));
    command("clear-cache");
    assertTrue(shadowOf(web()).wasClearCacheCalled());
    assertEquals("图片与网页缓存已清理，收藏和登录状态已保留", toast());
    command("check-update");
    // The stub release matches the installed version, so the check ends with an up-to-date toast.
    // until is needed because the check runs in the background.
    until(() -> "已经是最新版本 v1.1.16".equals(toast()));
    command("notifications");
    assertEquals("新文章通知设置", title(dialog()));
    command("privacy");
    assertEquals("运行统计设置", title(dialog()));
    // Confirming the privacy dialog turns statistics off and stores that choice in the app
    // preferences.
    press(DialogInterface.BUTTON_POSITIVE);
    assertEquals("已关闭本机运行统计", toast());
    assertFalse(prefs("tzgm-app").getBoolean("analytics_allowed", true));
  }

  @Test
  public void maintenanceCoversTheAppAndOffersSupport() throws Exception {
    edit("config.json", config -> config.getJSONObject("maintenance").put("enabled", true));
    loaded();
    // With maintenance on, the app is covered by the maintenance panel with its retry and support
    // buttons.
    assertTrue(screen().containsAll(List.of("正在维护", "网站正在维护，请稍后再来。", "重新检查", "联系客服")));
    click("联系客服");
    // The support button opens the configured support URL outside the app.
    assertEquals("https://www.game-library.example/support/",
        shadowOf(activity).getNextStartedActivity().getDataString());
    shadowOf(web()).setCanGoBack(true);
    // While maintenance covers the app, back finishes it even though the WebView has history.
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
    // With an http support URL, after a relaunch the panel offers an exit button.
    edit("config.json", config -> config.getJSONObject("support").put("url", "http://x.example/"));
    relaunch();
    assertTrue(screen().containsAll(List.of("正在维护", "退出 App")));
  }

  static void release(boolean required) throws Exception {
    // Offers release 21, named 1.1.17, to an installed app whose version code is 20, as the launch
    // report shows.
    edit("config.json", config -> {
      JSONObject update = config.getJSONObject("update").put("required", required);
      update.getJSONObject("release").put("version_code", 21).put("version_name", "1.1.17");
    });
  }

  @Test
  public void aRequiredUpdateBlocksTheApp() throws Exception {
    release(true);
    loaded();
    // A required update covers the app and opens a dialog that cannot be cancelled; its negative
    // button closes the app.
    assertTrue(screen().containsAll(List.of("需要更新 App", "当前版本已停止支持，请更新后继续使用。", "查看更新")));
    assertEquals("新版本 1.1.17", title(dialog()));
    assertFalse(shadowOf(dialog()).isCancelable());
    press(DialogInterface.BUTTON_NEGATIVE);
    assertTrue(activity.isFinishing());
  }

  @Test
  public void anOptionalUpdateWaitsAfterLater() throws Exception {
    release(false);
    loaded();
    assertEquals("新版本 1.1.17", title(dialog()));
    // The message is the release notes followed by the package size, here 5.0 MB.
    assertEquals("修复已知问题。\n\n安装包 5.0 MB", String.valueOf(shadowOf(dialog()).getMessage()));
    // Choosing later keeps the dialog away on the next launch, but the check-update command shows
    // it again.
    press(DialogInterface.BUTTON_NEGATIVE);
    relaunch();
    assertFalse(dialog().isShowing());
    command("check-update");
    until(() -> dialog().isShowing());
    assertEquals("新版本 1.1.17", title(dialog()));
  }

  @Test
  public void aNoticeShowsOnce() throws Exception {
    // The notice shows with a details button; once it has been confirmed, a relaunch does not show
    // it again.
    edit("config.json", config -> config.getJSONObject("notice").put("enabled", true));
    loaded();
    assertEquals("站点公告", title(dialog()));
    assertEquals("查看详情", dialog().getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
    press(DialogInterface.BUTTON_POSITIVE);
    relaunch();
    assertFalse(dialog().isShowing());
  }

  @Test
  public void aConfigForAnotherSchemaOrPackageIsRefused() throws Exception {
    edit("config.json", config -> config.getJSONObject("maintenance").put("enabled", true));
    // Each pass sets one wrong field while maintenance is on. A refused config must neither show
    // the maintenance panel nor be stored.
    for (String[] wrong : new String[][] {{"schema", "2"}, {"package", "xyz.other"}}) {
      edit("config.json", config -> config.put(wrong[0], wrong[1]));
      launch();
      until(() -> {
        // The command is repeated until the failure toast appears, because the launch fetch and
        // each check run in the background.
        command("check-update");
        return "暂时无法检查更新，请稍后重试".equals(toast());
      });
      assertFalse(screen().contains("正在维护"));
      assertFalse(prefs("tzgm-app").contains("last_config"));
      // Restoring both fields before the next pass makes each refusal come from exactly one wrong
      // field.
      edit("config.json", config -> config.put("schema", 1).put("package", "xyz.cyvalin.mobile"));
    }
  }

  /** Offers release 21 of these bytes, taps 下载更新 and lets the download finish. */
  void download(byte[] apk, String sha256) throws Exception {
    // The file is release 21 of this app, signed as the installed app is.
    PackageInfo candidate = new PackageInfo();
    candidate.packageName = "xyz.cyvalin.mobile";
    candidate.setLongVersionCode(21);
    candidate.signatures = new Signature[] {new Signature("0102")};
    PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
    // Giving the installed app the candidate's signatures makes the downloaded archive look signed
    // with the same key.
    shadowOf(packages).getInternalMutablePackageInfo("xyz.cyvalin.mobile").signatures =
        candidate.signatures;
    shadowOf(packages).setPackageArchiveInfo(RuntimeEnvironment.getApplication()
        .getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/tzgm-update-21.apk", candidate);
    release(false);
    edit("config.json", config -> config.getJSONObject("update").getJSONObject("release")
        .put("size", apk.length).put("sha256", sha256));
    loaded();
    // The shadow's first download id is 0, which no real download list gives; one comes first.
    activity.getSystemService(DownloadManager.class)
        .enqueue(new DownloadManager.Request(Uri.parse(ROOT + "/files/earlier.zip")));
    // Accepting the update dialog starts the download and stores its id and target path in the app
    // preferences.
    press(DialogInterface.BUTTON_POSITIVE);
    assertEquals("正在下载更新，完成后将提示安装", toast());
    long id = prefs("tzgm-app").getLong("update_download", -1);
    ShadowDownloadManager downloads = shadowOf(activity.getSystemService(DownloadManager.class));
    // The shadow download is marked successful and the bytes are written to the stored path before
    // the completion broadcast, so the app checks the real file.
    shadowOf(downloads.getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
    String path = prefs("tzgm-app").getString("update_path", null);
    assertTrue(path.endsWith("/tzgm-update-21.apk"));
    Files.write(Paths.get(path), apk);
    activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
  }

  @Test
  public void aVerifiedUpdateGoesToTheInstaller() throws Exception {
    byte[] apk = "release 21".getBytes("UTF-8");
    // The digest is the lowercase hex SHA-256 of the file's bytes, so verification passes.
    download(apk, HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk)));
    // Without permission to install packages, the app first asks for it and sends the user to the
    // settings screen for unknown app sources.
    until(() -> dialog().isShowing() && "允许安装更新".equals(title(dialog())));
    press(DialogInterface.BUTTON_POSITIVE);
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
        shadowOf(activity).getNextStartedActivity().getAction());
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    // Once installs are allowed, resuming the activity starts the installer with the APK MIME
    // type.
    controller.pause().resume();
    Intent install = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertEquals("application/vnd.android.package-archive", install.getType());
  }

  @Test
  public void aFileThatFailsItsHashIsRemoved() throws Exception {
    // The stored digest does not match these bytes, so verification fails.
    download("tampered".getBytes("UTF-8"), "0".repeat(64));
    until(() -> "安装包校验失败，已移除。请联系管理员重新发布同签名的正确安装包。".equals(toast()));
    assertFalse(prefs("tzgm-app").contains("update_download"));
    // Two downloads were enqueued, the earlier one and the update. The failed update is removed,
    // which leaves one.
    assertEquals(1, shadowOf(activity.getSystemService(DownloadManager.class)).getRequestCount());
    release(false);
    edit("config.json", config -> config.getJSONObject("update").getJSONObject("release")
        .put("sha256", "A".repeat(64)));
    relaunch();
    press(DialogInterface.BUTTON_POSITIVE);
    assertEquals("更新信息无效，请联系站点管理员", toast());
  }

  @Test
  public void launchAndAccountStatisticsReachTheSite() throws Exception {
    // A login cookie on the site makes the app send an account report alongside the launch report.
    CookieManager.getInstance().setCookie(ROOT + "/", "wordpress_logged_in_x=reader");
    loaded();
    until(() -> site.received.stream().anyMatch(line -> line.startsWith("account user=")));
    String account = site.received.stream().filter(line -> line.startsWith("account user="))
        .findFirst().get();
    // The report reads "account user=… <installation> package=… version_code=20", so field 2 is
    // the installation token, which the launch report must repeat.
    String install = account.split(" ")[2];
    assertTrue(account.endsWith(" package=xyz.cyvalin.mobile version_code=20"));
    assertTrue(site.received.contains("launch " + install
        + " package=xyz.cyvalin.mobile version_code=20 channel=direct"));
    // The site also logs a nonce line carrying the same user field.
    assertTrue(site.received.contains("account nonce " + account.split(" ")[1]));
  }

  @Test
  public void turningStatisticsOffStopsBothReports() throws Exception {
    loaded();
    until(() -> site.received.stream().anyMatch(line -> line.startsWith("launch")));
    command("privacy");
    press(DialogInterface.BUTTON_POSITIVE);
    site.received.clear();
    CookieManager.getInstance().setCookie(ROOT + "/", "wordpress_logged_in_x=reader");
    relaunch();
    // settle waits 1.5 seconds of real time. With statistics off, neither the launch report nor
    // the account report arrives, despite the login cookie.
    settle(1500);
    assertEquals(List.of(), site.received);
  }

  @Test
  public void accountUsageWaitsForTheLastSendAndSkipsARepeatWithinAMinute() {
    // The arrays let the anonymous Host read a clock the test sets and hand back the callback of
    // the last send.
    long[] clock = {1000};
    Runnable[] done = new Runnable[1];
    int[] sent = {0};
    AccountUsage usage = new AccountUsage(new AccountUsage.Host() {
      @Override public boolean allowed() { return true; }
      @Override public String cookie() { return "session"; }
      @Override public String installation() { return "install"; }
      @Override public long now() { return clock[0]; }
      @Override public void later(Runnable task, long delay) {}
      @Override public void cancel(Runnable task) {}
      @Override public void send(String cookie, String installation, Runnable after) {
        sent[0]++;
        done[0] = after;
      }
    });
    // Before resumed() nothing is sent; the first refresh after it sends.
    usage.refresh();
    assertEquals(0, sent[0]);
    usage.resumed();
    usage.refresh();
    assertEquals(1, sent[0]);
    done[0].run();
    // At 30,000 ms, 29 s after the send at 1,000, the repeat is skipped. At 61,000, a full 60 s
    // later, it is sent.
    clock[0] = 30_000;
    usage.refresh();
    assertEquals(1, sent[0]);
    clock[0] = 61_000;
    usage.refresh();
    assertEquals(2, sent[0]);
    done[0].run();
    // A clock that goes back to 500 does not block a send.
    clock[0] = 500;
    usage.refresh();
    assertEquals(3, sent[0]);
    done[0].run();
    // After close, resuming sends nothing more.
    usage.close();
    usage.resumed();
    assertEquals(3, sent[0]);
  }

  @Test
  public void aGameDownloadGoesToTheDownloadList() throws Exception {
    CookieManager.getInstance().setCookie(ROOT + "/", "wordpress_logged_in_x=reader");
    launch();
    DownloadListener listener = shadowOf(web()).getDownloadListener();
    ShadowDownloadManager downloads = shadowOf(activity.getSystemService(DownloadManager.class));
    // A plain http download is refused with a toast.
    listener.onDownloadStart("http://files.example/a.zip", "agent", null, "application/zip", 1);
    assertEquals("请使用 HTTPS 下载入口", toast());
    // The filename from the content-disposition header has its colon replaced, so a:b.zip becomes
    // a_b.zip. The request also carries the site's cookie.
    listener.onDownloadStart(ROOT + "/files/1", "agent", "attachment; filename=\"a:b.zip\"",
        "application/zip", 1);
    assertEquals("已加入系统下载列表", toast());
    assertEquals(1, downloads.getRequestCount());
    DownloadManager.Request request = downloads.getRequest(0);
    assertEquals("a_b.zip", String.valueOf(shadowOf(request).getTitle()));
    assertTrue(shadowOf(request).getRequestHeaders().toString().contains("wordpress_logged_in_x=reader"));
  }

  @Test
  public void belowAndroid10AGameDownloadAsksForStorageFirst() throws Exception {
    launch();
    DownloadListener listener = shadowOf(web()).getDownloadListener();
    ShadowDownloadManager downloads = shadowOf(activity.getSystemService(DownloadManager.class));
    String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    // Pretending to run on API 28 makes the storage permission necessary before anything is
    // enqueued.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
    try {
      listener.onDownloadStart(ROOT + "/files/a.zip", "agent", null, "application/zip", 1);
      // The download waits for permission under request code 42 and is enqueued only once the
      // permission is granted; a denial shows a toast and adds no request.
      assertEquals(42, shadowOf(activity).getLastRequestedPermission().requestCode);
      assertEquals(0, downloads.getRequestCount());
      shadowOf(activity).grantPermissions(storage);
      activity.onRequestPermissionsResult(42, storage, new int[] {PackageManager.PERMISSION_GRANTED});
      assertEquals("已加入系统下载列表", toast());
      assertEquals(1, downloads.getRequestCount());
      activity.onRequestPermissionsResult(42, storage, new int[] {PackageManager.PERMISSION_DENIED});
      assertEquals("未获得下载目录权限，可使用网页网盘入口下载", toast());
      assertEquals(1, downloads.getRequestCount());
    } finally {
      // SDK_INT is set back to 35 even if an assertion fails, so later tests see that level.
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }
  }
}
