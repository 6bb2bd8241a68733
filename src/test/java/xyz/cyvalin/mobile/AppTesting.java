/*
 * Base class for the Robolectric tests. Each test class gets one stub site server, which serves
 * JSON from a temporary directory. Before each test that directory is refilled from the stub data,
 * the server's request log is cleared and cookies are dropped. Tests start MainActivity through
 * launch() or loaded(), change the served files with edit(), and drive the UI through helpers that
 * walk the view tree, press dialog buttons and pass fake requests to the WebView client. until()
 * and settle() mix real sleeps with main-looper idling, so that both worker threads and posted
 * main-thread tasks get to finish.
 */
package xyz.cyvalin.mobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.android.controller.ActivityController;

/** Runs the app against the stub site, on a copy of stubs/data that each test may edit. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppTesting {
  static final String ROOT = "https://" + MainActivity.HOST;
  /**
   * Shared by all tests of a class; created once in startSite and deleted in stopSite.
   */
  static Path data;
  static SiteServer site;
  /**
   * Set by each launch call; relaunch and the lifecycle checks reuse the controller from the
   * latest launch.
   */
  ActivityController<MainActivity> controller;
  MainActivity activity;

  @BeforeClass
  public static void startSite() throws Exception {
    data = Files.createTempDirectory("site");
    site = SiteServer.start(data);
  }

  @Before
  public void resetSite() throws Exception {
    // Copying both files with REPLACE_EXISTING undoes any edit a previous test made, so each test
    // starts from the stub data named by the stub.data system property.
    for (String name : new String[] {"config.json", "articles.json"}) {
      Files.copy(Paths.get(System.getProperty("stub.data"), name), data.resolve(name),
          StandardCopyOption.REPLACE_EXISTING);
    }
    // The server records what it received; clearing it keeps assertions about reports limited to
    // the current test.
    site.received.clear();
    // Some tests log in by setting a cookie; removing all cookies keeps that login from reaching
    // the next test.
    CookieManager.getInstance().removeAllCookies(null);
  }

  @AfterClass
  public static void stopSite() throws Exception {
    site.stop();
    try (Stream<Path> files = Files.walk(data)) {
      // Reverse path order puts each file before its parent directory, for example
      // data/config.json before data, so each directory is already empty when it is deleted.
      files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
    }
  }

  /** Edits one of the site's files for this test. */
  interface Change {
    void apply(JSONObject value) throws Exception;
  }

  static void edit(String name, Change change) throws Exception {
    // Reads, changes and rewrites the whole JSON file, so the change sees the current contents,
    // including earlier edits made in the same test.
    JSONObject value = new JSONObject(Files.readString(data.resolve(name)));
    change.apply(value);
    Files.writeString(data.resolve(name), value.toString());
  }

  MainActivity launch() {
    return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
  }

  MainActivity launch(Intent intent) {
    // Setting the component here lets callers pass any action and data while the intent still
    // starts MainActivity.
    intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
    // setup() carries the activity through create, start, resume and making it visible before
    // returning.
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
    return activity;
  }

  static SharedPreferences prefs(String name) {
    return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
  }

  /** Launches and waits until the app has applied the config it fetched from the site. */
  MainActivity loaded() throws Exception {
    // Removing the stored config first means the wait below ends only once this launch has fetched
    // and stored a new one, not on a value left by an earlier launch.
    prefs("tzgm-app").edit().remove("last_config").commit();
    launch();
    until(() -> prefs("tzgm-app").contains("last_config"));
    return activity;
  }

  /** Closes this activity and launches the app again. */
  MainActivity relaunch() throws Exception {
    // The old instance is fully taken down before loaded() builds a new one, so only preferences
    // carry over between the two.
    controller.pause().stop().destroy();
    return loaded();
  }

  /** Follows a tzgm://app/ link on the current page. */
  void command(String name) {
    // A true result means the app handled the tzgm link itself; idling afterwards runs whatever
    // the command posted, such as showing a dialog.
    assertTrue(client().shouldOverrideUrlLoading(web(), request("tzgm://app/" + name, true, "GET")));
    shadowOf(Looper.getMainLooper()).idle();
  }

  static AlertDialog dialog() {
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  static String title(AlertDialog dialog) {
    // String.valueOf turns a missing title into the text "null" instead of throwing.
    return String.valueOf(shadowOf(dialog).getTitle());
  }

  /** Presses one of the latest dialog's buttons. */
  static void press(int which) {
    dialog().getButton(which).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the main looper, moving its clock on, until the condition holds (ten seconds at most). */
  static void until(BooleanSupplier condition) throws Exception {
    // The deadline is real time. Each pass moves the looper clock on by 20 ms so that delayed
    // tasks fall due, and sleeps 20 ms so that worker threads progress.
    long end = System.currentTimeMillis() + 10_000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      Thread.sleep(20);
    }
  }

  /** Lets the workers and the main looper settle for a while. */
  static void settle(long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    while (System.currentTimeMillis() < end) {
      // Unlike until(), idle() only runs tasks that are already due, so the looper clock does not
      // move on.
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
  }

  WebView web() {
    // Takes the first WebView found in a depth-first walk from the window's root view.
    return find(activity.getWindow().getDecorView(), WebView.class).get(0);
  }

  WebViewClient client() {
    return shadowOf(web()).getWebViewClient();
  }

  /** The texts of the visible views, in screen order. */
  List<String> screen() {
    List<String> texts = new ArrayList<>();
    // Hidden views are skipped; the rest keep find's parent-before-children order.
    for (TextView view : find(activity.getWindow().getDecorView(), TextView.class)) {
      if (view.isShown()) texts.add(view.getText().toString());
    }
    return texts;
  }

  /** Clicks the visible view showing this text. */
  void click(String text) {
    click(activity.getWindow().getDecorView(), text);
  }

  static void click(Dialog dialog, String text) {
    click(dialog.getWindow().getDecorView(), text);
    // Unlike the activity overload, this one idles the looper afterwards, so the click's effects
    // are visible when it returns.
    shadowOf(Looper.getMainLooper()).idle();
  }

  static void click(View root, String text) {
    for (TextView view : find(root, TextView.class)) {
      // contentEquals compares against any CharSequence. Only the first shown match is clicked,
      // and having no match fails the test.
      if (view.isShown() && text.contentEquals(view.getText())) {
        view.performClick();
        return;
      }
    }
    throw new AssertionError("no " + text);
  }

  static <T> List<T> find(View root, Class<T> type) {
    List<T> found = new ArrayList<>();
    // Pre-order walk: the root is added before any of its descendants.
    if (type.isInstance(root)) found.add(type.cast(root));
    if (root instanceof ViewGroup) {
      for (int index = 0; index < ((ViewGroup) root).getChildCount(); index++) {
        found.addAll(find(((ViewGroup) root).getChildAt(index), type));
      }
    }
    return found;
  }

  static WebResourceRequest request(String url, boolean mainFrame, String method) {
    // A fake request with no headers, never a redirect and always with a gesture, so that only the
    // URL, frame and method vary between calls.
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return method; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }
}
