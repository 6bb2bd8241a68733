/*
 * Runs opt-in alerts for new articles, with a main-thread controller tied to MainActivity and
 * static helpers that need only a Context. While the activity is in the foreground, resumed() runs
 * a check at once and then every minute on a main-looper Handler. Each check runs fetch on a
 * single worker thread and posts back to the main thread to clear the busy flag. fetch downloads a
 * JSON feed and keeps the items whose URL passes destination. Under a lock shared by all
 * instances, it compares their ids with a stored cursor, posts one summary notification and saves
 * the new cursor.
 */
package xyz.cyvalin.mobile;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class ArticleNotifications {
    /**
     * Channel creation, the notification builder, permitted, settings and the system-settings
     * intent all look up the channel by this id, so they must agree on it.
     */
    static final String CHANNEL = "article_updates_v1";
    static final String FEED = "https://www.articles.example/wp-json/tzgm-mobile/v1/article-updates";
    static final int PERMISSION = 43;
    /**
     * schedule uses this id to test for a pending job, to cancel it and to build it.
     */
    static final int JOB = 1091;
    /**
     * Each article alert is posted under this one id, so a newer summary replaces the earlier one
     * instead of stacking; turning alerts off cancels both ids.
     */
    static final int NOTICE = 1092;
    static final int TEST_NOTICE = 1093;
    private static final String TEST_ACTION = "xyz.cyvalin.mobile.TEST_NOTIFICATION";
    /**
     * Static, so the lock is shared by every instance and by static fetch calls in the same
     * process.
     */
    private static final Object LOCK = new Object();
    private final MainActivity activity;
    private final Handler handler;
    /**
     * One thread, so this controller never runs two fetches at once; shutdownNow in close
     * interrupts a running fetch, and check's cancel test sees that interruption.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private boolean foreground;
    private boolean closed;
    /**
     * Set and cleared only on the main thread, in check and in the runnable it posts back; while
     * true, further checks are skipped and the panel's check button is disabled.
     */
    private boolean checking;
    private boolean asking;
    /**
     * Set before leaving for system settings so that the next resumed() reopens the settings
     * panel.
     */
    private boolean returnToSettings;
    private AlertDialog settingsDialog;
    /**
     * Wall-clock millis of the last test post that succeeded; it starts at 0, so the first test
     * always passes the eight-second gate.
     */
    private long lastTest;
    /**
     * Re-arms itself after each check, so checks repeat every 60 seconds until paused or close
     * removes it.
     */
    private final Runnable tick = () -> {
        check();
        if (foreground && !closed) later();
    };
    /**
     * Kept as a field because removeCallbacks matches by identity; a new method reference at each
     * call would never match the posted one.
     */
    private final Runnable introduction = this::introduce;

    ArticleNotifications(MainActivity activity) {
        this.activity = activity;
        handler = new Handler(activity.getMainLooper());
    }

    static SharedPreferences prefs(Context context) {
        // One private file holds every key this class uses: enabled, asked, initialized, cursor,
        // last_attempt, last_success, last_check_ok and server_enabled.
        return context.getSharedPreferences("tzgm-article-notifications", Context.MODE_PRIVATE);
    }

    static void channel(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Calling this again for an existing id does not reset the importance or sound the user
        // chose; the platform updates only the name and description of an existing channel.
        NotificationChannel channel = new NotificationChannel(CHANNEL, "新文章提醒", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("发现新发布的游戏文章时提醒。后台约每15分钟检查，省电时可能延后。");
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        channel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
        manager.createNotificationChannel(channel);
    }

    static boolean permitted(Context context) {
        // The runtime POST_NOTIFICATIONS permission exists only from API 33, so older devices go
        // straight to the app and channel checks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return false;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
        // A channel that does not exist yet counts as allowed, so a check made before channel()
        // runs does not fail; only a channel set to IMPORTANCE_NONE blocks.
        return manager.areNotificationsEnabled() && (channel == null
                || channel.getImportance() != NotificationManager.IMPORTANCE_NONE);
    }

    static boolean enabled(Context context) {
        return prefs(context).getBoolean("enabled", false);
    }

    /**
     * Returns whether the periodic job is registered. If alerts are off or not permitted, the job
     * is cancelled and false is returned. An already pending job is left as it is, so repeated
     * resumes do not restart its period.
     */
    static boolean schedule(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (!enabled(context) || !permitted(context)) {
            scheduler.cancel(JOB);
            return false;
        }
        if (scheduler.getPendingJob(JOB) != null) return true;
        JobInfo job = new JobInfo.Builder(JOB, new ComponentName(context, ArticleNotificationJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(15 * 60_000L)
                .setPersisted(true).setBackoffCriteria(30_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .build();
        // Any RuntimeException from the scheduler becomes false, which the settings panel shows as
        // not registered.
        try { return scheduler.schedule(job) == JobScheduler.RESULT_SUCCESS; }
        catch (RuntimeException failure) { return false; }
    }

    /**
     * The check runs at once and later() then arms the one-minute tick. The introduction is
     * removed before being posted, so repeated resumes leave only one pending copy.
     */
    void resumed() {
        foreground = true;
        channel(activity);
        schedule(activity);
        check();
        later();
        handler.removeCallbacks(introduction);
        handler.postDelayed(introduction, 1800L);
        if (returnToSettings) {
            returnToSettings = false;
            // Posted rather than called directly, so the panel opens after the current resume work
            // has finished.
            handler.post(() -> {
                if (foreground && !closed) settings();
            });
        }
    }

    /**
     * Stops the timers only; a fetch already running on the worker goes on until close sets closed
     * or interrupts it.
     */
    void paused() {
        foreground = false;
        handler.removeCallbacks(tick);
        handler.removeCallbacks(introduction);
    }

    void close() {
        paused();
        closed = true;
        // Interrupts the running fetch; the cancel test passed to fetch also becomes true through
        // closed.
        worker.shutdownNow();
        if (settingsDialog != null) settingsDialog.dismiss();
    }

    private void later() {
        // Removing first keeps at most one tick pending, even when later() is called from both
        // resumed() and the tick itself.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, 60_000L);
    }

    private void check() {
        // Every guard is read fresh, so turning alerts off or losing permission stops the checks
        // at the next tick without cancelling the timer.
        if (!foreground || closed || checking || !enabled(activity) || !permitted(activity)) return;
        checking = true;
        worker.execute(() -> {
            try { fetch(activity.getApplicationContext(), () -> closed || Thread.currentThread().isInterrupted()); }
            finally { handler.post(() -> {
                checking = false;
                // Refresh the open settings panel so its status reflects the finished check
                if (settingsDialog != null && settingsDialog.isShowing()) settings();
            }); }
        });
    }

    private void introduce() {
        // The dialog shows only once a choice is made. Dismissing it without pressing a button
        // resets only asking, so it appears again on the next resume.
        if (closed || !foreground || asking || prefs(activity).getBoolean("asked", false)
                || !activity.notificationSetupAvailable()) return;
        asking = true;
        new AlertDialog.Builder(activity).setTitle("接收新文章提醒")
                .setMessage("发布新游戏文章后，在手机通知栏提醒，点击可进入文章。后台约每15分钟检查，锁屏省电时可能延后，不是即时推送。仅读取本站公开文章，不需要其他平台账号。")
                .setPositiveButton("开启提醒", (dialog, which) -> enable())
                .setNegativeButton("暂不开启", (dialog, which) -> prefs(activity).edit().putBoolean("asked", true).apply())
                .setOnDismissListener(dialog -> asking = false).show();
    }

    private void enable() {
        SharedPreferences saved = prefs(activity);
        SharedPreferences.Editor editor = saved.edit().putBoolean("asked", true).putBoolean("enabled", true);
        // On a first switch from off to on, initialized is cleared, and readFeed passes that flag
        // to ArticleCursor.unseen on its next run.
        if (!saved.getBoolean("enabled", false)) editor.putBoolean("initialized", false);
        // commit writes synchronously, so the values are stored before the permission request or
        // the check that follows.
        editor.commit();
        channel(activity);
        // Three outcomes: ask for the runtime permission, send the user to system settings when
        // notifications are blocked another way, or register the job and check now.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && activity.checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERMISSION);
        } else if (!permitted(activity)) systemSettings();
        else {
            schedule(activity);
            check();
        }
    }

    /**
     * Re-runs scheduling and a check under the new permission state, then rebuilds the panel so it
     * shows the result.
     */
    void permissionChanged() {
        schedule(activity);
        check();
        if (foreground && !closed) settings();
    }

    /**
     * Rebuilds the whole dialog from current state on every call and dismisses any earlier one
     * first. It also marks the user as asked, so the introduction is not shown later.
     */
    void settings() {
        if (closed || activity.isFinishing()) return;
        handler.removeCallbacks(introduction);
        prefs(activity).edit().putBoolean("asked", true).apply();
        channel(activity);
        if (settingsDialog != null) settingsDialog.dismiss();
        boolean enabled = enabled(activity);
        boolean permitted = permitted(activity);
        SharedPreferences saved = prefs(activity);
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
        String status = "本机提醒：" + (enabled ? "已开启" : "已关闭")
                + "\n系统通知：" + (permitted ? "已允许" : "未允许，请打开系统设置");
        if (channel != null) {
            status += "\n顶部横幅：";
            // Importance below HIGH is reported first; a high-importance channel with no sound is
            // reported as silent.
            if (channel.getImportance() < NotificationManager.IMPORTANCE_HIGH) {
                status += "当前优先级不足，请在系统设置允许横幅";
            } else if (channel.getSound() == null) {
                status += "当前为静音，请检查系统设置";
            } else {
                status += "具备提醒条件，仍需允许手机悬浮通知";
            }
        }
        // Any interruption filter other than ALL is shown as possibly limiting alerts.
        status += "\n免打扰：" + (manager.getCurrentInterruptionFilter()
                == NotificationManager.INTERRUPTION_FILTER_ALL ? "未开启" : "可能限制提醒");
        long success = saved.getLong("last_success", 0);
        // A stored 0 means no check has succeeded yet, so the time is shown only for positive
        // values.
        status += "\n最近成功检查：" + (success > 0 ? DateFormat.format("MM-dd HH:mm", success) : "尚未完成");
        // contains() hides the line when no check has run; only a stored false shows the failure.
        if (saved.contains("last_check_ok") && !saved.getBoolean("last_check_ok", false))
            status += "\n最近检查失败，联网后可重试";
        if (saved.contains("server_enabled") && !saved.getBoolean("server_enabled", true))
            status += "\n网站已关闭新文章提醒，请联系站长";
        // schedule is called here for its effect as well: opening the panel registers the job if
        // it is missing.
        if (enabled && permitted) status += "\n后台检查：" + (schedule(activity)
                ? "已登记" : "未登记，请重新开启提醒");
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        // 20 dp is turned into pixels for the sides, and half of that for the top and bottom.
        int padding = (int) (20 * activity.getResources().getDisplayMetrics().density);
        panel.setPadding(padding, padding / 2, padding, padding / 2);
        TextView text = new TextView(activity);
        text.setTextSize(15f);
        text.setText(status + "\n\n收到测试通知后，就能确认这台手机的系统通知是否可用。\n\n新文章约每15分钟在后台检查；锁屏省电可能延后，强行停止后须重开。首次开启只记录当前进度，不补发旧文章。");
        panel.addView(text);
        Button toggle = option(panel, enabled ? "关闭新文章提醒" : "开启新文章提醒");
        toggle.setOnClickListener(button -> {
            // enabled is the value captured when this panel was built, so the button does what its
            // label says.
            if (enabled) {
                saved.edit().putBoolean("enabled", false).commit();
                schedule(activity);
                manager.cancel(NOTICE);
                manager.cancel(TEST_NOTICE);
            } else {
                // Dismissed before enable(), which may start a permission request or open system
                // settings. If permission is still missing, the panel is reopened later by
                // permissionChanged or by returnToSettings.
                settingsDialog.dismiss();
                enable();
                if (!permitted(activity)) return;
            }
            settings();
        });
        Button test = option(panel, "发送测试通知");
        test.setEnabled(enabled && permitted);
        test.setOnClickListener(button -> testNotification());
        Button check = option(panel, "立即检查新文章");
        check.setEnabled(enabled && permitted && !checking);
        check.setOnClickListener(button -> {
            // check() sets checking at once, so the rebuilt panel shows this button disabled until
            // the posted completion rebuilds it again.
            check();
            settings();
        });
        Button system = option(panel, "横幅与锁屏设置");
        system.setOnClickListener(button -> systemSettings());
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(panel);
        settingsDialog = new AlertDialog.Builder(activity).setTitle("新文章通知设置")
                .setView(scroll).setNegativeButton("返回", null).create();
        settingsDialog.show();
    }

    private Button option(LinearLayout parent, String label) {
        Button button = new Button(activity);
        button.setText(label);
        button.setAllCaps(false);
        // Each button spans the panel.
        parent.addView(button, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return button;
    }

    private void systemSettings() {
        returnToSettings = true;
        if (settingsDialog != null) settingsDialog.dismiss();
        // The channel page opens when notifications are allowed, the app-wide page otherwise. Both
        // extras are always sent, and each page uses the ones it needs.
        Intent intent = new Intent(permitted(activity)
                ? Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS
                : Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName())
                .putExtra(Settings.EXTRA_CHANNEL_ID, CHANNEL);
        try { activity.startActivity(intent); }
        catch (ActivityNotFoundException failure) {
            try {
                activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + activity.getPackageName())));
            } catch (ActivityNotFoundException unsupported) {
                // No settings screen could be opened, so the flag is cleared; otherwise the next
                // resume would reopen the panel for nothing.
                returnToSettings = false;
                Toast.makeText(activity, "请在手机设置中允许兔纸游戏库的通知、悬浮通知和锁屏通知", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void testNotification() {
        // A tap within eight seconds of the last successful test is refused; failed posts do not
        // start this wait.
        if (System.currentTimeMillis() - lastTest < 8_000L) {
            Toast.makeText(activity, "请稍候再测试", Toast.LENGTH_SHORT).show();
            return;
        }
        if (postTest(activity)) {
            lastTest = System.currentTimeMillis();
            Toast.makeText(activity, "测试通知已交给系统，请查看顶部或下拉通知栏", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(activity, "通知未发送，请先开启提醒并允许系统通知", Toast.LENGTH_LONG).show();
            settings();
        }
    }

    static boolean postTest(Context context) {
        if (!enabled(context) || !permitted(context)) return false;
        channel(context);
        // Its request code and action differ from the article intent's, so FLAG_UPDATE_CURRENT on
        // one never rewrites the other.
        PendingIntent pending = PendingIntent.getActivity(context, 1,
                new Intent(context, MainActivity.class).setAction(TEST_ACTION)
                        .setData(Uri.parse(MainActivity.START))
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = notice(context, "通知测试 · 兔纸游戏库",
                "这是一条测试通知。新游戏发布后，也会在这里提醒你。", pending)
                .setStyle(new Notification.BigTextStyle().bigText("这是一条测试通知。新游戏发布后，也会在这里提醒你。点击返回游戏库。"))
                .setTimeoutAfter(120_000L).build();
        try {
            context.getSystemService(NotificationManager.class).notify(TEST_NOTICE, notification);
            return true;
        } catch (SecurityException revoked) { return false; }
    }

    /**
     * A shared builder for the test and article alerts; callers add the style, and auto-cancel
     * clears the alert when it is tapped.
     */
    private static Notification.Builder notice(Context context, String title, String body, PendingIntent pending) {
        return new Notification.Builder(context, CHANNEL).setSmallIcon(R.drawable.article_notification)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.launcher))
                .setContentTitle(title).setContentText(body).setContentIntent(pending)
                .setPriority(Notification.PRIORITY_HIGH).setVisibility(Notification.VISIBILITY_PUBLIC)
                .setCategory(Notification.CATEGORY_RECOMMENDATION).setAutoCancel(true).setShowWhen(true);
    }

    static String destination(String value, long id) {
        // Rejects null, values longer than 2048 characters and ids of zero or less before any
        // parsing.
        if (value == null || value.length() > 2048 || id <= 0) return null;
        Uri uri = Uri.parse(value);
        String path = uri.getPath();
        // The URL must pass MainActivity.site, have no user info, and have a path such as
        // /4567.html or /4567.html/.
        if (!MainActivity.site(uri) || uri.getUserInfo() != null || path == null
                || !path.matches("/[0-9]+\\.html/?")) return null;
        // Only the checked path is kept; scheme and host are fixed to the site and any query or
        // fragment in the input is dropped. Path /4567.html with id 9 gets the query
        // tzgm_app=1&tzgm_notice=9.
        return new Uri.Builder().scheme("https").authority(MainActivity.HOST).path(path)
                .appendQueryParameter("tzgm_app", "1")
                .appendQueryParameter("tzgm_notice", String.valueOf(id)).build().toString();
    }

    static String fromIntent(Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        if (uri == null) return null;
        // The test intent is accepted only with its exact action and URL.
        if (TEST_ACTION.equals(intent.getAction())
                && MainActivity.START.equals(uri.toString())) {
            return MainActivity.START;
        }
        try {
            // A missing tzgm_notice makes parseLong throw, which returns null. Otherwise the URL
            // is checked and rebuilt again rather than passed on from the intent as it is.
            return destination(uri.toString(), Long.parseLong(uri.getQueryParameter("tzgm_notice")));
        } catch (Exception invalid) { return null; }
    }

    static boolean fetch(Context context, BooleanSupplier cancelled) {
        // A skipped run returns true, so being disabled, lacking permission or being cancelled is
        // not reported as a failed check.
        if (!enabled(context) || !permitted(context) || cancelled.getAsBoolean()) return true;
        prefs(context).edit().putLong("last_attempt", System.currentTimeMillis()).commit();
        boolean ok = readFeed(context, cancelled);
        // A cancelled run leaves last_check_ok as it was, so closing the app never records a
        // failure.
        if (!cancelled.getAsBoolean()) prefs(context).edit().putBoolean("last_check_ok", ok).commit();
        return ok;
    }

    private static boolean readFeed(Context context, BooleanSupplier cancelled) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(FEED).openConnection();
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            // Redirects are not followed, so a 3xx answer gives a non-200 code and counts as a
            // failure.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", AppBuild.USER_AGENT);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return false;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Give up on oversized responses or when the check is cancelled
                    if (body.size() + read > 262_144 || cancelled.getAsBoolean()) return false;
                    body.write(buffer, 0, read);
                }
            }
            JSONObject root = new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
            // A body without an enabled field is treated as invalid, not as disabled.
            if (!root.has("enabled")) return false;
            boolean serverEnabled = root.getBoolean("enabled");
            prefs(context).edit().putBoolean("server_enabled", serverEnabled).commit();
            // A server-side off counts as a successful check but posts nothing and leaves the
            // cursor unchanged.
            if (!serverEnabled) {
                prefs(context).edit().putLong("last_success", System.currentTimeMillis()).commit();
                return true;
            }
            // getJSONArray throws when items is missing, and the outer catch turns that into
            // false; more than 50 items rejects the whole response.
            JSONArray items = root.getJSONArray("items");
            if (items.length() > 50) return false;
            List<JSONObject> valid = new ArrayList<>();
            List<Long> loaded = new ArrayList<>();
            for (int index = 0; index < items.length(); index++) {
                JSONObject item = items.getJSONObject(index);
                // optLong gives 0 for a missing or non-numeric id, so such items fail the id test
                // and are skipped along with bad URLs and empty titles.
                long id = item.optLong("id");
                if (id <= 0 || destination(item.optString("url"), id) == null
                        || item.optString("title").isEmpty()) continue;
                valid.add(item);
                loaded.add(id);
            }
            long[] ids = new long[loaded.size()];
            for (int index = 0; index < ids.length; index++) ids[index] = loaded.get(index);
            JSONObject newest = null;
            // Serializes cursor updates between the foreground check and the background job
            synchronized (LOCK) {
                // Settings are checked again inside the lock because they may have changed during
                // the download; this returns true, so nothing is recorded as a failure.
                if (cancelled.getAsBoolean() || !enabled(context) || !permitted(context)) return true;
                SharedPreferences saved = prefs(context);
                boolean initialized = saved.getBoolean("initialized", false);
                long previous = saved.getLong("cursor", 0);
                long[] candidates = ArticleCursor.unseen(initialized, previous, ids);
                long updated = ArticleCursor.newest(previous, ids);
                if (candidates.length > 0) {
                    Notification.InboxStyle style = new Notification.InboxStyle();
                    int shown = 0;
                    for (JSONObject item : valid) {
                        // Only items above the stored cursor feed the alert. The highest id
                        // becomes the target, and the first five such items, in feed order, become
                        // lines.
                        if (item.optLong("id") <= previous) continue;
                        if (newest == null || item.optLong("id") > newest.optLong("id")) newest = item;
                        if (shown++ < 5) style.addLine(title(item.optString("title")));
                    }
                    // With no item above the cursor, false is returned and the cursor is left
                    // unsaved.
                    if (newest == null) return false;
                    String destination = destination(newest.optString("url"), newest.optLong("id"));
                    // Request code 0 with FLAG_UPDATE_CURRENT makes an older unopened alert's
                    // intent take the newest target.
                    PendingIntent pending = PendingIntent.getActivity(context, 0,
                            new Intent(context, MainActivity.class).setAction("xyz.cyvalin.mobile.NEW_ARTICLE")
                                    .setData(Uri.parse(destination))
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                    String header = candidates.length == 1 ? "新文章上架"
                            : "有" + candidates.length + "篇新文章上架";
                    Notification notification = notice(context, header, title(newest.optString("title")), pending)
                            .setStyle(style.setSummaryText("点击进入文章，App内铃铛查看全部")).build();
                    context.getSystemService(NotificationManager.class).notify(NOTICE, notification);
                }
                // The cursor and initialized are saved even when nothing was posted, so the first
                // run after enabling stores a baseline.
                saved.edit().putBoolean("initialized", true).putLong("cursor", updated)
                        .putLong("last_success", System.currentTimeMillis()).commit();
                return true;
            }
        } catch (Exception failure) { return false; }
        finally { if (connection != null) connection.disconnect(); }
    }

    private static String title(String value) {
        // Control characters become spaces, then the text is cut to 180 UTF-16 units.
        String cleaned = value.replaceAll("[\\p{Cntrl}]", " ");
        return cleaned.length() > 180 ? cleaned.substring(0, 180) : cleaned;
    }
}
