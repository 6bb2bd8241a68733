/*
 * Applies a server-controlled policy to the app. A worker thread fetches a JSON configuration over
 * HTTPS and caches it in shared preferences. apply() then turns its update, maintenance, notice
 * and analytics sections into blocking policy screens, dialogs or nothing. Update APKs are fetched
 * with DownloadManager, and checkDownload verifies them off the UI thread before handing them to
 * the system installer. Network and file work runs on one single-thread executor, and state
 * changes are posted back through ui(), so flags such as checking and verifying are written on the
 * main thread. start() comes first, resumed() and paused() follow the activity lifecycle, and
 * close() ends everything.
 */
package xyz.cyvalin.mobile;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Owns remote configuration, release verification, and account actions. */
final class AppOperations {
    /**
     * Serves two purposes: it is the URL whose cookies are read for the session, and it is the
     * target of both the GET and the POST in reportAccount.
     */
    private static final String ACCOUNT_ENDPOINT = "https://" + MainActivity.HOST + "/wp-admin/admin-ajax.php?action=tzgm_app_usage";

    private final MainActivity activity;
    private final SharedPreferences prefs;
    private final DownloadManager downloads;
    private final AccountUsage usage;
    private final BroadcastReceiver receiver;
    /**
     * One thread runs every background task in turn: config fetches, APK verification, launch
     * records and account reports. A slow fetch therefore delays verification queued behind it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Last accepted configuration. It starts empty, so section() returns empty objects and every
     * opt lookup gives its default until a config is loaded.
     */
    private JSONObject config = new JSONObject();
    /**
     * True from the moment fetch() queues a request until its UI callback runs. While set, further
     * fetches are refused.
     */
    private boolean checking;
    /**
     * Keeps a second verification from starting while the worker is still hashing. Both the
     * completion broadcast and resumed() can call checkDownload.
     */
    private boolean verifying;
    /**
     * The last update dialog shown. showUpdate won't stack another while it is showing, and apply
     * dismisses it when the server no longer offers a newer release.
     */
    private AlertDialog updateDialog;
    /**
     * True while a required-update or maintenance screen covers the app. It also makes
     * AccountUsage's allowed() return false and changes which screens the download flow shows.
     */
    private boolean blocking;
    /**
     * Release whose downloaded APK passed verifyApk. installVerified does nothing while it is
     * null, and it is cleared on every new download and every failure.
     */
    private JSONObject verifiedRelease;
    /**
     * Time of the last successful fetch, written on the worker thread. A failed fetch leaves it
     * unchanged, so the next resume past the five-minute window tries again.
     */
    private long lastFetch;
    /**
     * Set once by close(). ui() and toast() check it so that late callbacks do nothing.
     */
    private boolean closed;
    /**
     * Arguments of a game download held while the storage permission is requested, in the order
     * url, agent, content, mime.
     */
    private String[] pendingGame;
    /**
     * Set when the user is sent to the unknown-sources settings page. resumed() consumes it
     * exactly once.
     */
    private boolean waitingForInstallPermission;
    /**
     * Limits the launch report to once per instance. It is reset only when the user turns
     * statistics back on.
     */
    private boolean recorded;

    AppOperations(MainActivity activity) {
        this.activity = activity;
        prefs = activity.getSharedPreferences("tzgm-app", Context.MODE_PRIVATE);
        downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        Handler usageHandler = new Handler(activity.getMainLooper());
        // Callbacks that AccountUsage calls for its clock, permission gate, session cookie,
        // install id, sending and scheduling. Scheduling goes through a handler on the main
        // looper, so delayed actions run on the UI thread.
        usage =
                new AccountUsage(
                        new AccountUsage.Host() {
                            @Override
                            public long now() {
                                return System.currentTimeMillis();
                            }

                            @Override
                            public boolean allowed() {
                                // Every condition must hold: not closed, no blocking screen,
                                // analytics enabled in the config, the user switch on (it defaults
                                // to true), and the current page accepted by MainActivity.site.
                                return !closed
                                        && !blocking
                                        && section("analytics").optBoolean("enabled")
                                        && prefs.getBoolean("analytics_allowed", true)
                                        && MainActivity.site(Uri.parse(activity.currentUrl()));
                            }

                            @Override
                            public String cookie() {
                                return CookieManager.getInstance().getCookie(ACCOUNT_ENDPOINT);
                            }

                            @Override
                            public String installation() {
                                return prefs.getString("install_id", null);
                            }

                            @Override
                            public void send(
                                    String cookie, String installation, Runnable after) {
                                // reportAccount runs on the worker. The after callback is posted
                                // back in finally, so it runs even when reporting returns early or
                                // throws; ui() still drops it once closed or finishing.
                                worker.execute(
                                        () -> {
                                            try {
                                                reportAccount(cookie, installation);
                                            } finally {
                                                ui(after);
                                            }
                                        });
                            }

                            @Override
                            public void later(Runnable action, long delay) {
                                usageHandler.postDelayed(action, delay);
                            }

                            @Override
                            public void cancel(Runnable action) {
                                usageHandler.removeCallbacks(action);
                            }
                        });
        // Reacts only when the completed download id is the one stored under update_download. A
        // missing extra gives -1, which the id > 0 test rejects, and a missing preference gives
        // -2, which never equals a real id.
        receiver =
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                        if (id > 0 && id == prefs.getLong("update_download", -2)) {
                            checkDownload(true);
                        }
                    }
                };
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // The completion broadcast is sent from outside the app's process. On API 33 and later the
        // registration therefore uses the overload that takes the exported flag.
        if (Build.VERSION.SDK_INT >= 33) {
            activity.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            activity.registerReceiver(receiver, filter);
        }
    }

    /**
     * Tells callers whether a required-update or maintenance screen is currently in force.
     */
    boolean isBlocking() {
        return blocking;
    }

    void start() {
        try {
            // Restores the cached config so that a required update or maintenance screen appears
            // at once, even with no network. A corrupt cache is ignored and the empty config is
            // kept.
            config = new JSONObject(prefs.getString("last_config", "{}"));
            if (section("maintenance").optBoolean("enabled")
                    || section("update").optBoolean("required")) {
                // Only blocking states are applied from the cache. Notices and optional updates
                // wait until fresh data arrives.
                apply(false);
            }
        } catch (Exception ignored) {
        }
        // Always fetches fresh data, whether or not the cache could be read.
        fetch(false);
    }

    void resumed() {
        // Runs in a fixed order: usage tracking resumes first, then any pending install-permission
        // result is handled, then the download state is checked, then the config is refreshed if
        // it is stale.
        usage.resumed();
        if (waitingForInstallPermission) {
            waitingForInstallPermission = false;
            if (activity.getPackageManager().canRequestPackageInstalls()) {
                installVerified();
            } else {
                toast("尚未允许安装，请在检查更新中重试");
            }
        }
        // Runs non-interactively. A finished download goes on to verification or install without
        // progress toasts or a forced refetch.
        checkDownload(false);
        // Refetches when the last successful fetch is more than five minutes (300000 ms) old.
        if (System.currentTimeMillis() - lastFetch > 300000) {
            fetch(false);
        }
    }

    void close() {
        // After this point pending ui() posts and toasts are dropped by the closed flag.
        // shutdownNow interrupts the worker and discards tasks still queued.
        usage.close();
        closed = true;
        activity.unregisterReceiver(receiver);
        worker.shutdownNow();
    }

    /**
     * Worker threads report back only through this method. The action is dropped if close() ran or
     * the activity is finishing, so late results never touch a dead UI.
     */
    private void ui(Runnable action) {
        activity.runOnUiThread(
                () -> {
                    if (!closed && !activity.isFinishing()) action.run();
                });
    }

    private void toast(String message) {
        if (!closed) Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    private void updateFailure(String message) {
        // Clears the verified release so a stale APK can't be installed. When the app is blocked,
        // the policy screen is replaced with a retry button that runs fetch(true) and an exit
        // button.
        verifiedRelease = null;
        toast(message);
        if (blocking) {
            activity.policy(
                    "更新未完成",
                    message,
                    "重试更新",
                    () -> fetch(true),
                    "退出 App",
                    activity::finish);
        }
    }

    /**
     * Never returns null. A missing section, or one that is not an object, yields a fresh empty
     * object, so flags read false, strings read empty and numbers read 0.
     */
    private JSONObject section(String name) {
        JSONObject value = config.optJSONObject(name);
        return value == null ? new JSONObject() : value;
    }

    private static boolean secure(String value) {
        // A null value is parsed as an empty string, and the verdict is left to
        // MainActivity.https.
        return MainActivity.https(Uri.parse(value == null ? "" : value));
    }

    /**
     * Reads the whole stream as UTF-8 and closes it, with a cap of 262144 bytes (256 KiB). The cap
     * is checked before each write.
     */
    private static String read(InputStream stream) throws Exception {
        try (InputStream input = stream;
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                if (output.size() + count > 262144) throw new Exception("Response too large");
                output.write(buffer, 0, count);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static HttpURLConnection connection(String value) throws Exception {
        // Non-HTTPS URLs are refused before any socket is opened.
        if (!secure(value)) throw new Exception("HTTPS required");
        HttpURLConnection connection = (HttpURLConnection) new URL(value).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(12000);
        // Redirects are not followed. A 3xx answer reaches the caller as a non-200 code: fetch
        // treats it as a failure and reportAccount stops.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", AppBuild.USER_AGENT);
        return connection;
    }

    /**
     * The manual flag only controls user feedback: busy and failure toasts, the up-to-date toast,
     * and the extra update dialog during maintenance.
     */
    void fetch(boolean manual) {
        if (checking) {
            if (manual) toast("正在检查，请稍候");
            return;
        }
        // Set on the calling (UI) thread before the task is queued, so a second call made straight
        // after is refused.
        checking = true;
        worker.execute(
                () -> {
                    HttpURLConnection connection = null;
                    try {
                        Uri uri =
                                Uri.parse(AppBuild.CONFIG_URL)
                                        .buildUpon()
                                        .appendQueryParameter(
                                                "version_code",
                                                String.valueOf(AppBuild.VERSION_CODE))
                                        .build();
                        connection = connection(uri.toString());
                        // Any status other than 200, redirects included, falls through to the
                        // failure branch.
                        if (connection.getResponseCode() != 200) throw new Exception("Unavailable");
                        JSONObject value =
                                new JSONObject(read(connection.getInputStream()));
                        // A response is accepted only when its schema is 1 and its package equals
                        // this app's package name. Anything else is a failure, and the cached
                        // config is kept.
                        if (value.optInt("schema") != 1
                                || !activity.getPackageName().equals(value.optString("package"))) {
                            throw new Exception("Invalid app configuration");
                        }
                        lastFetch = System.currentTimeMillis();
                        // The config is swapped and persisted before apply runs, so the next
                        // start() sees the same state. recordLaunch and usage.refresh run after
                        // apply, so they see its new blocking value.
                        ui(
                                () -> {
                                    checking = false;
                                    config = value;
                                    prefs.edit().putString("last_config", value.toString()).apply();
                                    apply(manual);
                                    recordLaunch();
                                    usage.refresh();
                                });
                    } catch (Exception ignored) {
                        // On failure the previous config stays in effect. Only manual checks tell
                        // the user.
                        ui(
                                () -> {
                                    checking = false;
                                    if (manual) toast("暂时无法检查更新，请稍后重试");
                                });
                    } finally {
                        if (connection != null) connection.disconnect();
                    }
                });
    }

    /**
     * Decides in a fixed priority order: required update, then maintenance, then optional update,
     * then the up-to-date toast for manual checks, then the site notice. Each branch returns, so
     * one call shows at most one kind of prompt.
     */
    private void apply(boolean manual) {
        JSONObject update = section("update");
        JSONObject release = update.optJSONObject("release");
        JSONObject maintenance = section("maintenance");
        // A release counts only when its version_code is above VERSION_CODE (20), the code this
        // build sends in its requests. A release of 21 is an update; a release of 20, or a missing
        // code (read as 0), is not.
        boolean hasUpdate =
                release != null && release.optLong("version_code") > AppBuild.VERSION_CODE;
        // Withdraws a dialog left over from an update the server no longer offers.
        if (!hasUpdate && updateDialog != null) updateDialog.dismiss();
        // Blocking needs both a newer release and the required flag. A required flag without a
        // newer release falls through to the maintenance check.
        blocking = hasUpdate && update.optBoolean("required");
        if (blocking) {
            activity.policy(
                    "需要更新 App",
                    "当前版本已停止支持，请更新后继续使用。",
                    "查看更新",
                    () -> showUpdate(release, true),
                    "退出 App",
                    activity::finish);
            // If an update download is already recorded, checkDownload resumes it and may verify
            // and install. Otherwise the required update dialog is shown.
            if (prefs.getLong("update_download", -1) > 0) checkDownload(false);
            else showUpdate(release, true);
            return;
        }
        blocking = maintenance.optBoolean("enabled");
        if (blocking) {
            JSONObject support = section("support");
            // The support button appears only when support is enabled and its URL passes secure().
            // Otherwise the second button exits the app.
            boolean canHelp = support.optBoolean("enabled") && secure(support.optString("url"));
            activity.policy(
                    maintenance.optString("title", "正在维护"),
                    maintenance.optString("body"),
                    "重新检查",
                    () -> fetch(true),
                    canHelp ? support.optString("label", "联系客服") : "退出 App",
                    canHelp
                            ? () -> activity.openOutside(Uri.parse(support.optString("url")))
                            : activity::finish);
            // A manual check during maintenance can still offer an optional update dialog on top
            // of the maintenance screen.
            if (manual && hasUpdate) showUpdate(release, false);
            return;
        }
        // No blocking state remains, so any policy screen from an earlier apply is removed.
        activity.hidePolicy();
        // An optional update is shown on a manual check, or when the skipped code differs, or when
        // the skip window has passed. For example, if the user chose "later" for code 21 at time
        // T, a fetch at T plus one hour stays quiet, while a release of 22 is shown at once.
        if (hasUpdate
                && (manual
                        || prefs.getLong("skip_code", 0) != release.optLong("version_code")
                        || System.currentTimeMillis() > prefs.getLong("skip_until", 0))) {
            showUpdate(release, false);
            return;
        }
        if (manual) {
            toast("已经是最新版本 v" + AppBuild.VERSION_NAME);
            return;
        }
        // Each notice id is shown once. Every way of closing the dialog stores the id as seen: the
        // OK button, the link button and cancelling.
        JSONObject notice = section("notice");
        String noticeId = notice.optString("id");
        if (notice.optBoolean("enabled")
                && !noticeId.equals(prefs.getString("notice_seen", ""))) {
            AlertDialog.Builder dialog =
                    new AlertDialog.Builder(activity)
                            .setTitle(notice.optString("title", "站点公告"))
                            .setMessage(notice.optString("body"))
                            .setPositiveButton(
                                    "知道了",
                                    (item, value) ->
                                            prefs.edit().putString("notice_seen", noticeId).apply());
            // The link button is added only for HTTPS URLs.
            if (secure(notice.optString("url"))) {
                dialog.setNeutralButton(
                        notice.optString("link_text", "查看详情"),
                        (item, value) -> {
                            prefs.edit().putString("notice_seen", noticeId).apply();
                            activity.openOutside(Uri.parse(notice.optString("url")));
                        });
            }
            dialog.setOnCancelListener(
                            item -> prefs.edit().putString("notice_seen", noticeId).apply())
                    .show();
        }
    }

    private void showUpdate(JSONObject release, boolean required) {
        // Does nothing while an update dialog is already showing, so repeated fetches don't stack
        // dialogs.
        if (release == null) return;
        if (updateDialog != null && updateDialog.isShowing()) return;
        // External releases open a download page instead of using DownloadManager, and the size
        // line is replaced by instructions.
        boolean external = release.optBoolean("external");
        // The size is shown in MB with one decimal. Locale.ROOT keeps the decimal point as a dot.
        String size =
                external
                        ? "\n\n此更新通过外部下载页获取，请下载同名新版本并按系统提示安装。"
                        : "\n\n安装包 " + String.format(Locale.ROOT, "%.1f MB", release.optLong("size") / 1048576.0);
        // Required dialogs can't be cancelled, so the user must either download or exit.
        AlertDialog.Builder dialog =
                new AlertDialog.Builder(activity)
                        .setTitle("新版本 " + release.optString("version_name"))
                        .setMessage(release.optString("notes") + size)
                        .setCancelable(!required)
                        .setPositiveButton(
                                external ? "前往下载页" : "下载更新",
                                (item, value) -> {
                                    if (external) {
                                        activity.openOutside(Uri.parse(release.optString("url")));
                                    } else {
                                        downloadUpdate(release);
                                    }
                                });
        // "Later" stores the skipped version code and a window of 86400000 ms (24 hours). apply
        // reads both before showing this release again.
        if (required) dialog.setNegativeButton("退出 App", (item, value) -> activity.finish());
        else
            dialog.setNegativeButton(
                    "稍后提醒",
                    (item, value) ->
                            prefs.edit()
                                    .putLong("skip_code", release.optLong("version_code"))
                                    .putLong("skip_until", System.currentTimeMillis() + 86400000L)
                                    .apply());
        // Kept so that showUpdate can check isShowing and apply can dismiss it.
        updateDialog = dialog.show();
    }

    private void downloadUpdate(JSONObject release) {
        // The release needs an HTTPS URL, a SHA-256 of exactly 64 lowercase hex characters, and a
        // version code above VERSION_CODE. verifyApk later compares against that lowercase form.
        if (!secure(release.optString("url"))
                || !release.optString("sha256").matches("[a-f0-9]{64}")
                || release.optLong("version_code") <= AppBuild.VERSION_CODE) {
            toast("更新信息无效，请联系站点管理员");
            return;
        }
        long old = prefs.getLong("update_download", -1);
        // Only one update download is tracked. The previous one is removed from DownloadManager
        // before the new one is queued.
        if (old > 0) downloads.remove(old);
        // A new download invalidates any earlier verification.
        verifiedRelease = null;
        // Uses the app-specific external downloads directory. It returns null when shared storage
        // is unavailable.
        File directory = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (directory == null) {
            toast("存储空间暂不可用");
            return;
        }
        // The file name carries the version code, for example tzgm-update-21.apk. A leftover file
        // at that path is deleted first, and the download is abandoned if the delete fails.
        File output =
                new File(
                        directory,
                        "tzgm-update-" + release.optLong("version_code") + ".apk");
        if (output.exists() && !output.delete()) {
            toast("无法准备更新文件");
            return;
        }
        try {
            DownloadManager.Request request =
                    new DownloadManager.Request(Uri.parse(release.getString("url")))
                            .setTitle("兔纸游戏库更新 " + release.optString("version_name"))
                            .setMimeType("application/vnd.android.package-archive")
                            .setNotificationVisibility(
                                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                            .setDestinationUri(Uri.fromFile(output));
            // The id, the release JSON and the file path are saved together. checkDownload reads
            // all three later, even after a restart.
            long id = downloads.enqueue(request);
            prefs.edit()
                    .putLong("update_download", id)
                    .putString("update_release", release.toString())
                    .putString("update_path", output.getAbsolutePath())
                    .apply();
            toast("正在下载更新，完成后将提示安装");
            // The blocking screen becomes a progress screen. Its button calls checkDownload
            // interactively to show the percentage.
            if (blocking) {
                activity.policy(
                        "正在下载更新",
                        "下载完成后会校验安装包，再交由安卓系统确认安装。",
                        "查看下载进度",
                        () -> checkDownload(true),
                        "退出 App",
                        activity::finish);
            }
        } catch (Exception ignored) {
            toast("暂时无法下载，请重试");
        }
    }

    /**
     * Handles every download state. With no id it refetches if interactive. While a verification
     * runs it returns. If the row is gone it forgets the id. If the download failed it reports the
     * failure. While it is running it reports progress. Once it has succeeded it verifies on the
     * worker, or installs if already verified.
     */
    void checkDownload(boolean interactive) {
        long id = prefs.getLong("update_download", -1);
        if (id < 0) {
            if (interactive) fetch(true);
            return;
        }
        if (verifying) return;
        try (Cursor cursor =
                downloads.query(new DownloadManager.Query().setFilterById(id))) {
            // The row can disappear, for example after removal from the system download list. The
            // stored id is dropped so later checks start clean.
            if (!cursor.moveToFirst()) {
                prefs.edit().remove("update_download").apply();
                if (interactive) fetch(true);
                return;
            }
            int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            if (status == DownloadManager.STATUS_FAILED) {
                prefs.edit().remove("update_download").apply();
                updateFailure("更新下载失败，请重试下载。");
                return;
            }
            // Pending, running and paused downloads all end up here.
            if (status != DownloadManager.STATUS_SUCCESSFUL) {
                if (interactive) {
                    long total =
                            cursor.getLong(
                                    cursor.getColumnIndexOrThrow(
                                            DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    long done =
                            cursor.getLong(
                                    cursor.getColumnIndexOrThrow(
                                            DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    // The percentage multiplies before dividing. A total that isn't known yet
                    // (zero or less) gives the generic message.
                    toast(
                            total > 0
                                    ? "更新已下载 " + done * 100 / total + "%"
                                    : "更新正在下载中");
                }
                return;
            }
        } catch (Exception ignored) {
            if (interactive) toast("暂时无法读取下载状态");
            return;
        }
        // Once verified, only an interactive call relaunches the installer. This stops every
        // resume from opening it again.
        if (verifiedRelease != null) {
            if (interactive) installVerified();
            return;
        }
        // Set on the UI thread before queuing, so the broadcast and resume paths can't both start
        // a verification.
        verifying = true;
        worker.execute(
                () -> {
                    try {
                        // The release is read from prefs, not from config, so the checks match the
                        // file that was actually downloaded even if the config has changed since.
                        JSONObject release =
                                new JSONObject(prefs.getString("update_release", "{}"));
                        // A stored release that isn't newer than VERSION_CODE is dropped
                        // silently, together with its download.
                        if (release.optLong("version_code") <= AppBuild.VERSION_CODE) {
                            downloads.remove(id);
                            prefs.edit().remove("update_download").apply();
                            ui(() -> verifying = false);
                            return;
                        }
                        verifyApk(new File(prefs.getString("update_path", "")), release);
                        // Remembers the verified release, turns any blocking screen into an
                        // install prompt, and then launches the installer straight away.
                        ui(
                                () -> {
                                    verifying = false;
                                    verifiedRelease = release;
                                    if (blocking) {
                                        activity.policy(
                                                "安装更新",
                                                "安装包已通过校验，请按安卓系统提示完成安装。",
                                                "继续安装",
                                                this::installVerified,
                                                "退出 App",
                                                activity::finish);
                                    }
                                    installVerified();
                                });
                    } catch (Exception error) {
                        Log.w("TZGMUpdate", "Update verification failed", error);
                        downloads.remove(id);
                        prefs.edit()
                                .remove("update_download")
                                .remove("update_path")
                                .remove("update_release")
                                .apply();
                        ui(
                                () -> {
                                    verifying = false;
                                    updateFailure(
                                            "安装包校验失败，已移除。请联系管理员重新发布同签名的正确安装包。");
                                });
                    }
                });
    }

    /**
     * Runs the cheapest checks first: exact byte size, then SHA-256, then package name, then
     * version code, then signer set. It throws at the first mismatch and returns normally only
     * when all pass.
     */
    private void verifyApk(File apk, JSONObject release) throws Exception {
        // getLong throws when the release has no size, which the caller treats as a failed
        // verification.
        if (!apk.isFile() || apk.length() != release.getLong("size")) {
            throw new Exception("Size mismatch");
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(apk)) {
            byte[] buffer = new byte[65536];
            int count;
            while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count);
        }
        // Masking with 0xff stops sign extension, and %02x pads each byte to two digits. The result
        // is 64 lowercase characters, comparable with the value checked in downloadUpdate.
        StringBuilder actualHash = new StringBuilder();
        for (byte item : digest.digest()) {
            actualHash.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        }
        if (!actualHash.toString().equals(release.getString("sha256"))) {
            throw new Exception("Hash mismatch");
        }

        PackageManager packages = activity.getPackageManager();
        // Legacy signatures are always requested. Signing certificates are added on API 28 and
        // later.
        int flags = PackageManager.GET_SIGNATURES;
        if (Build.VERSION.SDK_INT >= 28) flags |= PackageManager.GET_SIGNING_CERTIFICATES;
        PackageInfo candidate = packages.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        PackageInfo installed = packages.getPackageInfo(activity.getPackageName(), flags);
        if (candidate == null || !activity.getPackageName().equals(candidate.packageName)) {
            throw new Exception("Package mismatch");
        }
        // Uses the long version code on API 28 and later, and the int field on older releases.
        long candidateCode =
                Build.VERSION.SDK_INT >= 28
                        ? candidate.getLongVersionCode()
                        : candidate.versionCode;
        // The code must equal the release record and also exceed VERSION_CODE, so the server data
        // alone can't cause a same-version or older install.
        if (candidateCode != release.getLong("version_code")
                || candidateCode <= AppBuild.VERSION_CODE) {
            throw new Exception("Version mismatch");
        }
        // Fall back to legacy signature data when signing info is unavailable.
        Signature[] candidateSignatures = signers(candidate);
        Signature[] installedSignatures = signers(installed);
        if (candidateSignatures == null || candidateSignatures.length == 0) {
            candidateSignatures =
                    signers(
                            packages.getPackageArchiveInfo(
                                    apk.getAbsolutePath(), PackageManager.GET_SIGNATURES));
        }
        if (installedSignatures == null || installedSignatures.length == 0) {
            installedSignatures =
                    signers(
                            packages.getPackageInfo(
                                    activity.getPackageName(), PackageManager.GET_SIGNATURES));
        }
        // Comparing sets ignores order and duplicates, and both sides must be non-empty. For
        // example, a candidate signed by A matches an install signed by A, but a candidate signed
        // by A and B does not.
        if (candidateSignatures == null
                || installedSignatures == null
                || candidateSignatures.length == 0
                || installedSignatures.length == 0
                || !new HashSet<>(Arrays.asList(candidateSignatures))
                        .equals(new HashSet<>(Arrays.asList(installedSignatures)))) {
            throw new Exception("Signature mismatch");
        }
    }

    /**
     * Returns null for null info. On API 28 and later it prefers the APK content signers from
     * signingInfo, and otherwise returns the legacy signatures array.
     */
    private static Signature[] signers(PackageInfo info) {
        if (info == null) return null;
        if (Build.VERSION.SDK_INT >= 28 && info.signingInfo != null) {
            return info.signingInfo.getApkContentsSigners();
        }
        return info.signatures;
    }

    private void installVerified() {
        // Without a verified release nothing is installed.
        if (verifiedRelease == null) return;
        // Without permission to install unknown apps, the user is sent to settings. The waiting
        // flag makes resumed() retry once after returning.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(activity)
                    .setTitle("允许安装更新")
                    .setMessage("请在下一页允许兔纸游戏库安装应用，返回后继续更新。")
                    .setPositiveButton(
                            "前往设置",
                            (item, value) -> {
                                waitingForInstallPermission = true;
                                activity.startActivity(
                                        new Intent(
                                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                                Uri.parse("package:" + activity.getPackageName())));
                            })
                    .setNegativeButton("稍后", null)
                    .show();
            return;
        }
        // The stored id gives the file's URI from DownloadManager. The read grant flag lets the
        // system installer open it.
        Uri uri =
                downloads.getUriForDownloadedFile(prefs.getLong("update_download", -1));
        if (uri == null) {
            toast("更新文件已失效，请重新下载");
            return;
        }
        try {
            activity.startActivity(
                    new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(
                                    uri, "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (Exception ignored) {
            toast("无法启动系统安装器，请从下载列表打开安装包");
        }
    }

    private void recordLaunch() {
        // Requires analytics enabled in the config, the user switch on, and an endpoint accepted
        // by MainActivity.site.
        if (recorded
                || !section("analytics").optBoolean("enabled")
                || !prefs.getBoolean("analytics_allowed", true)) {
            return;
        }
        String endpoint = section("analytics").optString("endpoint");
        if (!MainActivity.site(Uri.parse(endpoint))) return;
        // Set before sending, so a failed send is not retried in this instance.
        recorded = true;
        // The install id is created on the first launch record and reused afterwards.
        // AccountUsage's installation() reads the same key and gets null until then.
        String installation = prefs.getString("install_id", null);
        if (installation == null) {
            installation = UUID.randomUUID().toString();
            prefs.edit().putString("install_id", installation).apply();
        }
        String id = installation;
        worker.execute(
                () -> {
                    HttpURLConnection connection = null;
                    try {
                        JSONObject payload =
                                new JSONObject()
                                        .put("install_id", id)
                                        .put("package", activity.getPackageName())
                                        .put("version_code", AppBuild.VERSION_CODE)
                                        .put("channel", AppBuild.CHANNEL);
                        connection = connection(endpoint);
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/json");
                        byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
                        connection.setFixedLengthStreamingMode(bytes.length);
                        try (OutputStream output = connection.getOutputStream()) {
                            output.write(bytes);
                        }
                        // Reading the status forces the request to complete. The response body and
                        // any errors are ignored.
                        connection.getResponseCode();
                    } catch (Exception ignored) {
                    } finally {
                        if (connection != null) connection.disconnect();
                    }
                });
    }

    void paused() {
        usage.paused();
    }

    /**
     * Called when a page becomes visible, so AccountUsage can re-check allowed() for the new page.
     */
    void pageVisible() {
        usage.refresh();
    }

    /**
     * Runs in two steps on the worker. A GET with the session cookie must return success with a
     * non-empty data.nonce; a POST then sends that nonce with the install id. The user switch is
     * checked before each step, so turning statistics off in between stops the POST.
     */
    private void reportAccount(String cookie, String installation) {
        HttpURLConnection connection = null;
        try {
            if (!prefs.getBoolean("analytics_allowed", true)) return;
            connection = connection(ACCOUNT_ENDPOINT);
            connection.setRequestProperty("Cookie", cookie);
            if (connection.getResponseCode() != 200) return;
            JSONObject result =
                    new JSONObject(read(connection.getInputStream()));
            JSONObject data = result.optJSONObject("data");
            String nonce = data == null ? "" : data.optString("nonce");
            if (!result.optBoolean("success") || nonce.isEmpty()) return;
            // The first connection is closed here and the variable is nulled, so finally only
            // closes the second one.
            connection.disconnect();
            connection = null;
            if (!prefs.getBoolean("analytics_allowed", true)) return;

            JSONObject payload =
                    new JSONObject()
                            .put("nonce", nonce)
                            .put("install_id", installation)
                            .put("package", activity.getPackageName())
                            .put("version_code", AppBuild.VERSION_CODE);
            connection = connection(ACCOUNT_ENDPOINT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Cookie", cookie);
            connection.setRequestProperty("Content-Type", "application/json");
            byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            connection.getResponseCode();
        } catch (Exception ignored) {
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Maps action names to behaviour. Unknown names are ignored silently.
     */
    void handle(String action) {
        if ("notifications".equals(action)) {
            activity.notificationSettings();
            return;
        }
        if ("check-update".equals(action)) {
            fetch(true);
            return;
        }
        if ("share".equals(action)) {
            share();
            return;
        }
        if ("clear-cache".equals(action)) {
            activity.clearWebCache();
            toast("图片与网页缓存已清理，收藏和登录状态已保留");
            return;
        }
        if ("privacy".equals(action)) {
            boolean allowed = prefs.getBoolean("analytics_allowed", true);
            new AlertDialog.Builder(activity)
                    .setTitle("运行统计设置")
                    .setMessage("允许上报随机安装标识、版本号和渠道；登录后，使用当前登录会话统计去重账号数。安装标识和账号标识仅以散列保存，账号明细保留90天。不记录昵称、邮箱、手机号、浏览文章或收藏。此开关同时控制安装和账号统计，账号数不等于自然人数。")
                    .setPositiveButton(
                            allowed ? "关闭统计" : "开启统计",
                            (item, value) -> {
                                // Turning statistics on resets recorded, so the launch is reported
                                // again and usage is refreshed. Turning them off only stores the
                                // flag, which both report paths check.
                                prefs.edit().putBoolean("analytics_allowed", !allowed).apply();
                                if (!allowed) {
                                    recorded = false;
                                    recordLaunch();
                                    usage.refresh();
                                }
                                toast(allowed ? "已关闭本机运行统计" : "已开启本机运行统计");
                            })
                    .setNegativeButton("保持当前设置", null)
                    .show();
        }
    }

    void share() {
        JSONObject sharing = section("share");
        // Sharing is enabled by default when the config has no share section.
        if (!sharing.optBoolean("enabled", true)) {
            toast("分享入口暂未开放");
            return;
        }
        String link = sharing.optString("url", "https://www.library.example/?tzgm_app=1");
        String text = sharing.optString("text", "兔纸游戏库");
        Uri current = Uri.parse(activity.currentUrl());
        // On a site page whose path is digits followed by .html and an optional slash, such as
        // /123.html, that page is shared with its query and fragment removed.
        if (MainActivity.site(current)
                && current.getPath() != null
                && current.getPath().matches("/[0-9]+\\.html/?")) {
            link = current.buildUpon().clearQuery().fragment(null).build().toString();
        }
        // A link that fails secure() falls back to the built-in home link.
        if (!secure(link)) link = "https://www.library.example/?tzgm_app=1";
        Intent send =
                new Intent(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, text + "\n" + link);
        activity.startActivity(Intent.createChooser(send, "分享给朋友"));
    }

    void gameDownload(String url, String agent, String content, String mime) {
        if (!secure(url)) {
            toast("请使用 HTTPS 下载入口");
            return;
        }
        // Before API 29, writing to the public downloads directory needs the storage permission.
        // The arguments are held and the download resumes in downloadPermission.
        if (Build.VERSION.SDK_INT < 29
                && activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            pendingGame = new String[] {url, agent, content, mime};
            activity.requestPermissions(
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 42);
            return;
        }
        try {
            // Characters that are invalid in file names, and control characters, become
            // underscores, so "a:b.zip" becomes "a_b.zip". Long names keep their last 140
            // characters so the extension survives.
            String name =
                    URLUtil.guessFileName(url, content, mime)
                            .replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
            if (name.length() > 140) name = name.substring(name.length() - 140);
            DownloadManager.Request request =
                    new DownloadManager.Request(Uri.parse(url))
                            .setTitle(name)
                            .setNotificationVisibility(
                                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                            .setDestinationInExternalPublicDir(
                                    Environment.DIRECTORY_DOWNLOADS, name);
            if (agent != null) request.addRequestHeader("User-Agent", agent);
            // The session cookie is attached only for URLs that MainActivity.site accepts.
            if (MainActivity.site(Uri.parse(url))) {
                String cookie = CookieManager.getInstance().getCookie(url);
                if (cookie != null) request.addRequestHeader("Cookie", cookie);
            }
            if (mime != null) request.setMimeType(mime);
            downloads.enqueue(request);
            toast("已加入系统下载列表");
        } catch (Exception ignored) {
            toast("无法加入下载列表，正在使用浏览器打开");
            activity.openOutside(Uri.parse(url));
        }
    }

    void downloadPermission(boolean granted) {
        // The held download is consumed once, so a repeated result can't start it twice. A denial,
        // or nothing held, shows a hint instead.
        String[] item = pendingGame;
        pendingGame = null;
        if (granted && item != null) gameDownload(item[0], item[1], item[2], item[3]);
        else toast("未获得下载目录权限，可使用网页网盘入口下载");
    }
}
