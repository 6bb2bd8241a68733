/*
 * Checks what the WebView client and chrome client do on their own. It covers which requests are
 * answered from the bundled assets and how links are split between staying in the app, being
 * reloaded with the marker, opening elsewhere or being blocked. It also covers tzgm commands being
 * ignored off the site, the load-error panel and its retry, back handling, state restore and the
 * file chooser. The tests call the client callbacks directly with fake requests built by
 * AppTesting and read the results from the WebView shadow.
 */
package xyz.cyvalin.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.io.InputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/** The start page, the browsing rules and the file chooser. */
public class LaunchTest extends AppTesting {
  @Test
  public void launchOpensTheBundledStartPage() throws Exception {
    launch();
    assertEquals(MainActivity.START, shadowOf(web()).getLastLoadedUrl());
    // The start URL, requested as a main-frame GET, is answered in memory with the bundled HTML
    // page.
    WebResourceResponse page = client().shouldInterceptRequest(web(),
        request(MainActivity.START, true, "GET"));
    assertEquals(200, page.getStatusCode());
    assertEquals("text/html", page.getMimeType());
    assertTrue(new String(page.getData().readAllBytes(), "UTF-8").contains("<main id=\"view\">"));
    String[][] files = {{"floating.css", "text/css"}, {"floating.js", "application/javascript"},
        {"app.css", "text/css"}, {"icons.css", "text/css"}, {"app.js", "application/javascript"},
        {"operations.js", "application/javascript"}, {"fast.js", "application/javascript"},
        {"rabbit.png", "image/png"}, {"wordmark.png", "image/png"},
        {"dashicons.woff2", "font/woff2"}, {"placeholder.svg", "image/svg+xml"},
        {"article-notifications.js", "application/javascript"},
        {"header.js", "application/javascript"}};
    for (String[] file : files) {
      // Each listed name under /__tzgm_app__/ on the site host must come back with status 200, the
      // given MIME type, and exactly the bytes of the asset with that name under library/.
      WebResourceResponse answer = client().shouldInterceptRequest(web(),
          request("https://" + MainActivity.HOST + "/__tzgm_app__/" + file[0], false, "GET"));
      assertEquals(file[0], 200, answer.getStatusCode());
      assertEquals(file[1], answer.getMimeType());
      try (InputStream bundled = activity.getAssets().open("library/" + file[0])) {
        assertTrue(java.util.Arrays.equals(bundled.readAllBytes(), answer.getData().readAllBytes()));
      }
    }
  }

  @Test
  public void onlyTheStartPageAndListedFilesAreBundled() throws Exception {
    launch();
    WebViewClient client = client();
    String root = "https://" + MainActivity.HOST;
    // A null response leaves the request to the network. That happens for unlisted names,
    // subfolders, the start page with extra parameters, the start page as a subframe or by POST,
    // and the asset path on another host.
    assertNull(client.shouldInterceptRequest(web(), request(root + "/__tzgm_app__/x.js", false, "GET")));
    assertNull(client.shouldInterceptRequest(web(), request(root + "/__tzgm_app__/js/app.js", false, "GET")));
    assertNull(client.shouldInterceptRequest(web(), request(root + "/?tzgm_app=1&x=2", true, "GET")));
    assertNull(client.shouldInterceptRequest(web(), request(MainActivity.START, false, "GET")));
    assertNull(client.shouldInterceptRequest(web(), request(MainActivity.START, true, "POST")));
    assertNull(client.shouldInterceptRequest(web(),
        request("https://www.library.example/__tzgm_app__/app.js", false, "GET")));
  }

  @Test
  public void sitePagesGetTheMarkerAndOtherLinksLeave() throws Exception {
    launch();
    String root = "https://" + MainActivity.HOST;
    // A numbered site page is overridden and reloaded with the tzgm_app marker.
    assertTrue(client().shouldOverrideUrlLoading(web(), request(root + "/123.html", true, "GET")));
    assertEquals(root + "/123.html?tzgm_app=1", shadowOf(web()).getLastLoadedUrl());
    // Other site paths, here a.html and the logout link, are left to load as they are.
    assertFalse(client().shouldOverrideUrlLoading(web(), request(root + "/a.html", true, "GET")));
    assertFalse(client().shouldOverrideUrlLoading(web(),
        request(root + "/user/?action=logout", true, "GET")));
    // An outside https link is handed to another app as a browsable VIEW intent.
    assertTrue(client().shouldOverrideUrlLoading(web(),
        request("https://other.example/game", true, "GET")));
    Intent outside = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, outside.getAction());
    assertEquals("https://other.example/game", outside.getDataString());
    assertTrue(outside.hasCategory(Intent.CATEGORY_BROWSABLE));
    // A mailto link is consumed with a toast, and no activity is started.
    assertTrue(client().shouldOverrideUrlLoading(web(), request("mailto:a@b.example", true, "GET")));
    assertEquals("无法打开此链接", ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(activity).getNextStartedActivity());
    // A subframe over plain http is blocked, while the same host over https loads.
    assertTrue(client().shouldOverrideUrlLoading(web(), request("http://ads.example/", false, "GET")));
    assertFalse(client().shouldOverrideUrlLoading(web(), request("https://ads.example/", false, "GET")));
    // site() requires https, no user info and no port other than the default. The host compares
    // case-insensitively, as the uppercase name with :443 shows.
    assertFalse(MainActivity.site(Uri.parse("https://" + MainActivity.HOST + ":8443/")));
    assertTrue(MainActivity.site(Uri.parse("https://WWW.GAME-LIBRARY.EXAMPLE:443/")));
    assertFalse(MainActivity.site(Uri.parse("https://user@" + MainActivity.HOST + "/")));
    assertFalse(MainActivity.site(Uri.parse("http://" + MainActivity.HOST + "/")));
  }

  @Test
  public void commandsRunOnlyFromSitePages() throws Exception {
    launch();
    // Once a page from another host has started, commands from it are swallowed without running,
    // so the cache is not cleared.
    client().onPageStarted(web(), "https://other.example/", null);
    web().loadUrl("https://other.example/");
    assertTrue(client().shouldOverrideUrlLoading(web(), request("tzgm://app/clear-cache", true, "GET")));
    assertFalse(shadowOf(web()).wasClearCacheCalled());
    assertTrue(screen().contains("兔纸包站"));
  }

  @Test
  public void aFailedPageShowsTheErrorPanelAndRetries() throws Exception {
    launch();
    String page = "https://" + MainActivity.HOST + "/99.html?tzgm_app=1";
    web().loadUrl(page);
    // An HTTP error on the main frame shows the error panel, and a restart of the same page keeps
    // the panel up.
    client().onReceivedHttpError(web(), request(page, true, "GET"),
        new WebResourceResponse("text/html", "UTF-8", 502, "Bad Gateway", null, null));
    assertTrue(screen().contains("暂时无法打开这个页面"));
    client().onPageStarted(web(), page, null);
    assertTrue(screen().contains("暂时无法打开这个页面"));
    // Retry reloads the page that failed, not the one now loaded, and hides the panel.
    web().loadUrl(MainActivity.START);
    click("重新连接");
    assertEquals(page, shadowOf(web()).getLastLoadedUrl());
    assertFalse(screen().contains("暂时无法打开这个页面"));
    // After a failure on another host, retry falls back to the start page.
    client().onReceivedError(web(), request("https://other.example/", true, "GET"), null);
    click("重新连接");
    assertEquals(MainActivity.START, shadowOf(web()).getLastLoadedUrl());
  }

  @Test
  public void backGoesThroughHistoryThenCloses() throws Exception {
    launch();
    // Back goes through the WebView history while there is any, and finishes the activity only
    // when none is left.
    shadowOf(web()).setCanGoBack(true);
    activity.onBackPressed();
    assertEquals(1, shadowOf(web()).getGoBackInvocations());
    assertFalse(activity.isFinishing());
    shadowOf(web()).setCanGoBack(false);
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void savedStateRestoresThePage() throws Exception {
    launch();
    String page = "https://" + MainActivity.HOST + "/7.html?tzgm_app=1";
    shadowOf(web()).pushEntryToHistory(page);
    Bundle state = new Bundle();
    // The history entry is saved into the bundle, and a fresh activity built from that bundle
    // restores the page.
    controller.saveInstanceState(state);
    controller.pause().stop().destroy();
    controller = Robolectric.buildActivity(MainActivity.class).setup(state);
    activity = controller.get();
    assertEquals(page, web().getUrl());
  }

  /** Stands in for the WebView provider, which Robolectric lacks, in reading a chooser's result. */
  @Implements(WebChromeClient.FileChooserParams.class)
  public static class ShadowFileChooserParams {
    @Implementation
    protected static Uri[] parseResult(int result, Intent data) {
      return result == Activity.RESULT_OK && data != null && data.getData() != null
          ? new Uri[] {data.getData()} : null;
    }
  }

  @Test
  @Config(shadows = ShadowFileChooserParams.class)
  public void theFileChooserAnswersThePage() throws Exception {
    launch();
    // A single-element array lets the lambda store the value the callback receives.
    Uri[][] chosen = new Uri[1][];
    ValueCallback<Uri[]> callback = value -> chosen[0] = value;
    shadowOf(web()).getWebChromeClient().onShowFileChooser(web(), callback,
        new WebChromeClient.FileChooserParams() {
          @Override public int getMode() { return MODE_OPEN; }
          @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
          @Override public boolean isCaptureEnabled() { return false; }
          @Override public CharSequence getTitle() { return null; }
          @Override public String getFilenameHint() { return null; }
          @Override public Intent createIntent() {
            return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
          }
        });
    // The client starts the chooser's intent for a result; receiving RESULT_OK with a URI passes
    // that URI to the page's callback.
    Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
    Uri file = Uri.parse("content://media/1");
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
    assertEquals(file, chosen[0][0]);
  }
}
