/*
 * The app's start here, standing in for the phone's launcher: it starts SiteServer on stubs/data,
 * builds MainActivity under Robolectric from the launcher intent (or from -Dstart.url as the
 * intent's data, as a notification tap gives it), runs the main looper and the workers for
 * -Dstart.seconds (5), and prints what the screen shows. README gives the command.
 */
package xyz.cyvalin.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class Start {
  @Test
  public void run() throws Exception {
    SiteServer site = SiteServer.start(Paths.get(System.getProperty("stub.data", "stubs/data")));
    try {
      Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
          .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
      String url = System.getProperty("start.url");
      if (url != null && !url.isEmpty()) launch.setData(Uri.parse(url));
      ActivityController<MainActivity> controller =
          Robolectric.buildActivity(MainActivity.class, launch).setup();
      MainActivity activity = controller.get();
      long end = System.currentTimeMillis() + 1000L * Long.getLong("start.seconds", 5L);
      int toasts = 0;
      // The app runs only for start.seconds of wall-clock time, unlike on a phone, where it keeps
      // running until the user leaves it; each pass moves the main looper's clock on by 50 ms and
      // then sleeps 50 ms of real time so the worker threads can get their answers.
      while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        if (ShadowToast.shownToastCount() > toasts) {
          toasts = ShadowToast.shownToastCount();
          System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Thread.sleep(50);
      }
      System.out.println("screen:");
      print(activity.getWindow().getDecorView(), "  ");
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      if (dialog != null && dialog.isShowing()) {
        System.out.println("dialog: " + shadowOf(dialog).getTitle());
        if (shadowOf(dialog).getMessage() != null) {
          System.out.println("  " + shadowOf(dialog).getMessage());
        }
        for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL,
            AlertDialog.BUTTON_NEGATIVE}) {
          if (dialog.getButton(which) != null && dialog.getButton(which).getText().length() > 0) {
            System.out.println("  [" + dialog.getButton(which).getText() + "]");
          }
        }
      }
      for (Notification notice : shadowOf(activity.getSystemService(NotificationManager.class))
          .getAllNotifications()) {
        System.out.println("notification: " + notice.extras.getCharSequence(Notification.EXTRA_TITLE)
            + " / " + notice.extras.getCharSequence(Notification.EXTRA_TEXT));
      }
      for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
        System.out.println("started: " + started);
      }
      for (String line : site.received) System.out.println("site received: " + line);
      // The activity is always paused, stopped and destroyed here at the end of the run, whereas a
      // launcher leaves it running.
      controller.pause().stop().destroy();
    } finally {
      site.stop();
    }
  }

  /** Prints the visible views: texts, buttons in brackets and the WebView's URL. */
  private static void print(View view, String indent) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof WebView) {
      System.out.println(indent + "web: " + shadowOf((WebView) view).getLastLoadedUrl());
    } else if (view instanceof TextView) {
      CharSequence text = ((TextView) view).getText();
      if (text.length() > 0) {
        System.out.println(indent + (view.isClickable() ? "[" + text + "]" : text));
      }
    } else if (view instanceof ViewGroup) {
      for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
        print(((ViewGroup) view).getChildAt(index), indent);
      }
    }
  }
}
