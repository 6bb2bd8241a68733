/*
 * Exercises article notifications end to end against the stub feed. It covers the first-run dialog
 * that asks for permission and schedules the periodic job, checks started from the settings panel,
 * the foreground poll, the job service, the feed filters, and the pure cursor and link helpers.
 * notified() presets the preferences so a test starts past the intro at a chosen article id.
 * publish() puts new articles at the head of articles.json before a check runs. Notifications are
 * read back by id from the shadow NotificationManager.
 */
package xyz.cyvalin.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowToast;

/** New article notifications, in the foreground, in the background and on a tap. */
public class ArticleTest extends AppTesting {
  Application app;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
  }

  /** Alerts switched on and allowed, with this article id as the last one notified. */
  void notified(long cursor) {
    // Granting the permission and marking the prompt as asked and the feed as initialized lets a
    // launch check straight away instead of showing the intro.
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    ArticleNotifications.prefs(app).edit().putBoolean("asked", true)
        .putBoolean("enabled", true).putBoolean("initialized", true).putLong("cursor", cursor)
        .commit();
  }

  static void publish(long id, String title) throws Exception {
    // The new item goes first and the old items follow it, so repeated calls leave the feed newest
    // first: after publishing 4568 and then 4569, the head is 4569.
    edit("articles.json", feed -> {
      JSONArray items = new JSONArray().put(new JSONObject().put("id", id).put("title", title)
          .put("url", ROOT + "/" + id + ".html"));
      for (int index = 0; index < feed.getJSONArray("items").length(); index++) {
        items.put(feed.getJSONArray("items").get(index));
      }
      feed.put("items", items);
    });
  }

  Notification posted(int id) {
    // Returns null when nothing is posted under that id; the tests use this to assert that no
    // notification exists.
    return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
  }

  static String text(Notification notification, String key) {
    return String.valueOf(notification.extras.getCharSequence(key));
  }

  @Test
  public void theIntroTurnsAlertsOnAndATapOpensTheNewArticle() throws Exception {
    launch();
    // The intro waits for window focus; moving the looper on 1.8 seconds lets its delayed dialog
    // appear.
    controller.windowFocusChanged(true);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
    assertEquals("接收新文章提醒", title(dialog()));
    press(DialogInterface.BUTTON_POSITIVE);
    assertEquals(ArticleNotifications.PERMISSION,
        shadowOf(activity).getLastRequestedPermission().requestCode);
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // The test grants the permission in the shadow and then calls the result callback itself with
    // a granted result.
    activity.onRequestPermissionsResult(43, new String[] {Manifest.permission.POST_NOTIFICATIONS},
        new int[] {PackageManager.PERMISSION_GRANTED});
    assertEquals("新文章通知设置", title(dialog()));
    // Once alerts are on, a persisted job runs every 15 minutes, which is 900,000 ms.
    JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(ArticleNotifications.JOB);
    assertEquals(15 * 60_000L, job.getIntervalMillis());
    assertTrue(job.isPersisted());
    // The first check only records the newest stub article, 4567, without posting anything. The
    // wait also needs the check button to be enabled again before it can be clicked.
    until(() -> ArticleNotifications.prefs(app).getLong("cursor", 0) == 4567 && find(
        dialog().getWindow().getDecorView(), Button.class).stream().anyMatch(button ->
        button.isEnabled() && "立即检查新文章".contentEquals(button.getText())));
    assertNull(posted(ArticleNotifications.NOTICE));
    publish(4568, "新游戏：林间车站");
    publish(4569, "新游戏：月光渡口");
    click(dialog(), "立即检查新文章");
    until(() -> posted(ArticleNotifications.NOTICE) != null);
    Notification summary = posted(ArticleNotifications.NOTICE);
    // Two articles newer than 4567 give the counted title, and the text shows the newest of them,
    // 4569.
    assertEquals("有2篇新文章上架", text(summary, Notification.EXTRA_TITLE));
    assertEquals("新游戏：月光渡口", text(summary, Notification.EXTRA_TEXT));
    // Delivering the notification's saved intent as a new intent opens the newest article, with
    // both the app and notice markers added.
    controller.newIntent(shadowOf(summary.contentIntent).getSavedIntent());
    assertEquals(ROOT + "/4569.html?tzgm_app=1&tzgm_notice=4569", shadowOf(web()).getLastLoadedUrl());
  }

  @Test
  public void theSettingsPanelTestsOpensSettingsAndTurnsAlertsOff() throws Exception {
    // With the cursor at 4567 the stub feed holds nothing new, so no article notification gets in
    // the way of the test notice.
    notified(4567);
    launch();
    web().loadUrl(ROOT + "/7.html?tzgm_app=1");
    activity.notificationSettings();
    click(dialog(), "发送测试通知");
    Notification test = posted(ArticleNotifications.TEST_NOTICE);
    assertEquals("通知测试 · 兔纸游戏库", text(test, Notification.EXTRA_TITLE));
    // Tapping the test notice opens the bundled start page rather than the article that was
    // loaded.
    controller.newIntent(shadowOf(test.contentIntent).getSavedIntent());
    assertEquals(MainActivity.START, shadowOf(web()).getLastLoadedUrl());
    // A second test notice sent right after the first is refused with a toast.
    click(dialog(), "发送测试通知");
    assertEquals("请稍候再测试", ShadowToast.getTextOfLatestToast());
    click(dialog(), "横幅与锁屏设置");
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, settings.getAction());
    assertEquals(ArticleNotifications.CHANNEL, settings.getStringExtra(Settings.EXTRA_CHANNEL_ID));
    // Opening the channel settings hides the panel; after a pause and resume it shows again.
    assertFalse(dialog().isShowing());
    controller.pause().resume();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(dialog().isShowing());
    click(dialog(), "关闭新文章提醒");
    // Switching alerts off cancels the job and removes the test notice; switching them back on
    // schedules the job again.
    assertNull(app.getSystemService(JobScheduler.class).getPendingJob(ArticleNotifications.JOB));
    assertNull(posted(ArticleNotifications.TEST_NOTICE));
    click(dialog(), "开启新文章提醒");
    assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(ArticleNotifications.JOB));
  }

  @Test
  public void theForegroundChecksAtOnceAndEveryMinute() throws Exception {
    // With the cursor at 4566 only article 4567 is new, so the title takes the single-article
    // form.
    notified(4566);
    launch();
    until(() -> posted(ArticleNotifications.NOTICE) != null);
    assertEquals("新文章上架", text(posted(ArticleNotifications.NOTICE), Notification.EXTRA_TITLE));
    publish(4568, "新游戏：林间车站");
    // settle lets the launch check finish at the current clock before the jump. The 60-second jump
    // then triggers the next check, which finds 4568.
    settle(500);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
    until(() -> "新游戏：林间车站".equals(text(posted(ArticleNotifications.NOTICE), Notification.EXTRA_TEXT)));
  }

  @Test
  public void theBackgroundJobChecksAndAsksForARetryOnFailure() throws Exception {
    notified(4565);
    // The job is driven directly. onStartJob returning true means the work goes on in the
    // background until the job reports that it has finished.
    ArticleNotificationJob service = Robolectric.setupService(ArticleNotificationJob.class);
    ShadowJobService job = shadowOf(service);
    assertTrue(service.onStartJob(null));
    until(job::getIsJobFinished);
    assertFalse(job.getIsRescheduleNeeded());
    // Cursor 4565 leaves 4566 and 4567 unseen, hence the count of two.
    assertEquals("有2篇新文章上架", text(posted(ArticleNotifications.NOTICE), Notification.EXTRA_TITLE));
    // Without the enabled field the check counts as failed, and the job asks to be rescheduled.
    edit("articles.json", feed -> feed.remove("enabled"));
    service.onStartJob(null);
    until(job::getIsRescheduleNeeded);
    assertTrue(ArticleNotifications.prefs(app).getLong("last_job_start", 0) > 0);
  }

  @Test
  public void theFeedKeepsOnlySiteArticlesAndSumsThemUp() throws Exception {
    notified(4000);
    // Four items are appended: an id of 0, an off-site link, an empty title and a page that is not
    // an article. All four are dropped, so the count stays at the two stub articles and the cursor
    // stops at 4567 rather than 9003.
    edit("articles.json", feed -> feed.getJSONArray("items")
        .put(new JSONObject().put("id", 0).put("title", "零").put("url", ROOT + "/1.html"))
        .put(new JSONObject().put("id", 9001).put("title", "外站").put("url", "https://other.example/9001.html"))
        .put(new JSONObject().put("id", 9002).put("title", "").put("url", ROOT + "/9002.html"))
        .put(new JSONObject().put("id", 9003).put("title", "页面").put("url", ROOT + "/about.html")));
    assertTrue(ArticleNotifications.fetch(app, () -> false));
    Notification summary = posted(ArticleNotifications.NOTICE);
    assertEquals("有2篇新文章上架", text(summary, Notification.EXTRA_TITLE));
    assertEquals(2, summary.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);
    assertEquals(4567, ArticleNotifications.prefs(app).getLong("cursor", 0));
    edit("articles.json", feed -> feed.put("enabled", false));
    // A feed that says enabled false still counts as a successful check; the app records the
    // site's switch as off.
    assertTrue(ArticleNotifications.fetch(app, () -> false));
    assertFalse(ArticleNotifications.prefs(app).getBoolean("server_enabled", true));
    edit("articles.json", feed -> {
      feed.put("enabled", true);
      // After 51 blank items are appended, the check fails and is recorded as not ok.
      for (int index = 0; index < 51; index++) feed.getJSONArray("items").put(new JSONObject());
    });
    assertFalse(ArticleNotifications.fetch(app, () -> false));
    assertFalse(ArticleNotifications.prefs(app).getBoolean("last_check_ok", true));
  }

  @Test
  public void onlySiteArticlesBecomeDestinationsAndTheCursorOnlyMovesUp() {
    // The query and fragment are dropped, and the app and notice markers are added with the id as
    // the notice value.
    assertEquals(ROOT + "/4567.html?tzgm_app=1&tzgm_notice=4567",
        ArticleNotifications.destination(ROOT + "/4567.html?x=1#top", 4567));
    // Plain http, another host and an id of 0 all give no destination.
    assertNull(ArticleNotifications.destination("http://" + MainActivity.HOST + "/1.html", 1));
    assertNull(ArticleNotifications.destination("https://www.articles.example/1.html", 1));
    assertNull(ArticleNotifications.destination(ROOT + "/1.html", 0));
    // A plain view intent for a site page carries no notice.
    assertNull(ArticleNotifications.fromIntent(new Intent(Intent.ACTION_VIEW,
        android.net.Uri.parse(ROOT + "/1.html"))));
    assertArrayEquals(new long[0], ArticleCursor.unseen(false, 0, new long[] {5}));
    // With the first argument true and cursor 5, ids above 5 are kept once each in ascending
    // order: 7, 3, 6, 7, 0 give 6, 7. With false, nothing counts as unseen.
    assertArrayEquals(new long[] {6, 7}, ArticleCursor.unseen(true, 5, new long[] {7, 3, 6, 7, 0}));
    // newest returns the larger of the cursor and the highest id: 7 here, and 5 when only 4 is
    // offered.
    assertEquals(7, ArticleCursor.newest(5, new long[] {7, 3, 6}));
    assertEquals(5, ArticleCursor.newest(5, new long[] {4}));
  }
}
