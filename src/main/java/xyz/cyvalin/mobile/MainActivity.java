package xyz.cyvalin.mobile;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import org.json.JSONObject;

public final class MainActivity extends Activity {
  /**
   * site() accepts only this host. START adds the tzgm_app=1 marker, which startPageLoading treats
   * as the quick start page and onPageStarted treats as an embedded page.
   */
  static final String HOST = "www.game-library.example";
  static final String START = "https://" + HOST + "/?tzgm_app=1";
  private static final int PAPER = Color.rgb(250, 251, 255);
  private WebView web;
  private LinearLayout toolbar;
  private TextView pageTitle;
  private LinearLayout errorPanel;
  private LinearLayout policyPanel;
  private LinearLayout loadingPanel;
  private ValueCallback<Uri[]> uploadCallback;
  private AppOperations operations;
  private LocalLibrary localLibrary;
  private ArticleNotifications articleNotifications;
  private String failedAddress;
  private String loadingAddress;
  /**
   * Starts at START so the error panel's retry button always has a target. showFailure replaces it
   * with the failed URL only when that URL is on the site.
   */
  private String retryUrl = START;
  private boolean pageLoading;
  private boolean loadingCommitted;
  /**
   * Incremented by every startPageLoading, so a script result that arrives after a newer load has
   * begun can see it is stale and drop itself.
   */
  private int loadingGeneration;
  /**
   * Kept as a single Runnable instance so removeCallbacks can cancel a pending poll.
   */
  private final Runnable checkContent = this::checkVisibleContent;
  /**
   * Re-checks pageLoading when it finally runs, because it may be posted with a delay. It also
   * keeps the card hidden while the error or policy panel covers the page.
   */
  private final Runnable showLoading = () -> {
    if (pageLoading && errorPanel.getVisibility() != View.VISIBLE
        && policyPanel.getVisibility() != View.VISIBLE) {
      loadingPanel.setVisibility(View.VISIBLE);
    }
  };

  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(PAPER);
    installInsets(root);
    makeToolbar(root);
    FrameLayout content = new FrameLayout(this);
    // Height 0 with weight 1 gives the content frame all space left below the toolbar, and the
    // whole root while the toolbar is GONE.
    root.addView(content, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
    web = new WebView(this);
    content.addView(web, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    // Children added later draw on top, so the policy panel covers the error panel, which covers
    // the loading card and the WebView.
    makeLoadingPanel(content);
    makeErrorPanel(content);
    policyPanel = new LinearLayout(this);
    policyPanel.setOrientation(LinearLayout.VERTICAL);
    policyPanel.setGravity(Gravity.CENTER);
    policyPanel.setPadding(dp(28), dp(24), dp(28), dp(24));
    policyPanel.setBackgroundColor(PAPER);
    // Being clickable makes the panel consume taps so they never reach the WebView underneath.
    policyPanel.setClickable(true);
    content.addView(policyPanel, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    policyPanel.setVisibility(View.GONE);
    setContentView(root);
    operations = new AppOperations(this);
    localLibrary = new LocalLibrary(getAssets());
    configureWeb();
    articleNotifications = new ArticleNotifications(this);
    String launchUrl = ArticleNotifications.fromIntent(getIntent());
    // A URL carried by a notification intent wins over saved state. restoreState returns null when
    // nothing could be restored, which falls back to START.
    if (launchUrl != null) loadPage(launchUrl);
    else if (state == null || web.restoreState(state) == null) loadPage(START);
    operations.start();
    // On API 33 and later, back gestures reach navigateBack through the dispatcher. onBackPressed
    // covers older versions.
    if (Build.VERSION.SDK_INT >= 33) {
      getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
          OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::navigateBack);
    }
  }

  private void installInsets(LinearLayout root) {
    getWindow().setStatusBarColor(PAPER);
    getWindow().setNavigationBarColor(Color.WHITE);
    getWindow().getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    // From API 30 the window draws edge to edge and root is padded by the combined system bar,
    // cutout and keyboard insets. Returning CONSUMED stops children from applying them again.
    // Older versions get no listener.
    if (Build.VERSION.SDK_INT >= 30) {
      getWindow().setDecorFitsSystemWindows(false);
      root.setOnApplyWindowInsetsListener((view, windowInsets) -> {
        Insets unsafe = windowInsets.getInsets(WindowInsets.Type.systemBars()
            | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
        view.setPadding(unsafe.left, unsafe.top, unsafe.right, unsafe.bottom);
        return WindowInsets.CONSUMED;
      });
    }
  }

  /**
   * Converts density-independent units to pixels.
   */
  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  private Button action(String text, Runnable click) {
    Button button = new Button(this, null, android.R.attr.borderlessButtonStyle);
    button.setText(text);
    button.setTextSize(14);
    button.setTextColor(Color.rgb(74, 68, 174));
    // Both the TextView minimum and the View minimum are set, so neither measurement lets the
    // button shrink below 48dp.
    button.setMinWidth(dp(48));
    button.setMinimumWidth(dp(48));
    button.setPadding(dp(10), 0, dp(10), 0);
    button.setOnClickListener(view -> click.run());
    return button;
  }

  private void makeToolbar(LinearLayout root) {
    toolbar = new LinearLayout(this);
    toolbar.setGravity(Gravity.CENTER_VERTICAL);
    toolbar.setBackgroundColor(Color.WHITE);
    toolbar.addView(action("返回", this::navigateBack), WRAP_CONTENT, MATCH_PARENT);
    pageTitle = new TextView(this);
    pageTitle.setTextSize(15);
    pageTitle.setSingleLine(true);
    pageTitle.setEllipsize(TextUtils.TruncateAt.END);
    pageTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    toolbar.addView(pageTitle, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
    toolbar.addView(action("分享", this::sharePage), WRAP_CONTENT, MATCH_PARENT);
    root.addView(toolbar, MATCH_PARENT, dp(46));
    // Hidden at first; onPageStarted shows it only for pages that are not embedded site pages.
    toolbar.setVisibility(View.GONE);
  }

  private void makeErrorPanel(FrameLayout root) {
    errorPanel = new LinearLayout(this);
    errorPanel.setBackgroundColor(PAPER);
    errorPanel.setOrientation(LinearLayout.VERTICAL);
    errorPanel.setGravity(Gravity.CENTER);
    TextView message = new TextView(this);
    message.setText("暂时无法打开这个页面");
    message.setTextSize(18);
    message.setGravity(Gravity.CENTER);
    errorPanel.addView(message);
    errorPanel.addView(action("重新连接", () -> loadPage(retryUrl)));
    errorPanel.addView(action("返回游戏库", () -> loadPage(START)));
    root.addView(errorPanel, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    errorPanel.setVisibility(View.GONE);
  }

  private void makeLoadingPanel(FrameLayout root) {
    loadingPanel = new LinearLayout(this);
    loadingPanel.setOrientation(LinearLayout.VERTICAL);
    loadingPanel.setGravity(Gravity.CENTER);
    loadingPanel.setPadding(dp(20), dp(18), dp(20), dp(16));
    GradientDrawable chrome = new GradientDrawable();
    chrome.setColor(Color.argb(248, 255, 255, 255));
    chrome.setCornerRadius(dp(16));
    chrome.setStroke(dp(1), Color.rgb(237, 239, 249));
    loadingPanel.setBackground(chrome);
    loadingPanel.setElevation(dp(8));
    ProgressBar indicator = new ProgressBar(this);
    indicator.setIndeterminateTintList(ColorStateList.valueOf(Color.rgb(93, 99, 246)));
    indicator.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    loadingPanel.addView(indicator, dp(28), dp(28));
    TextView label = new TextView(this);
    label.setText("加载中");
    label.setTextColor(Color.rgb(58, 65, 95));
    label.setTextSize(14);
    label.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams labelLayout = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
    labelLayout.topMargin = dp(10);
    loadingPanel.addView(label, labelLayout);
    loadingPanel.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    // Unlike the full-size error and policy panels, the loading card is a 104dp-wide centered box,
    // so the page stays visible around it.
    root.addView(loadingPanel, new FrameLayout.LayoutParams(dp(104), WRAP_CONTENT, Gravity.CENTER));
    loadingPanel.setVisibility(View.GONE);
  }

  private void loadPage(String url) {
    // Hidden before startPageLoading, otherwise showLoading would refuse to appear while the old
    // error panel is still visible.
    errorPanel.setVisibility(View.GONE);
    startPageLoading(url);
    web.loadUrl(url);
  }

  private void startPageLoading(String url) {
    pageLoading = true;
    loadingCommitted = false;
    failedAddress = null;
    loadingAddress = url;
    // Resets the state for a new load; any earlier script callback now fails its generation check.
    loadingGeneration++;
    // Cancels a delayed show that an earlier load may still have pending.
    loadingPanel.removeCallbacks(showLoading);
    Uri address = Uri.parse(url);
    // The start page usually appears fast, so its indicator is shown only after a short delay.
    boolean quick = site(address) && "/".equals(address.getPath())
        && "1".equals(address.getQueryParameter("tzgm_app"))
        && address.getQueryParameterNames().size() == 1;
    if (quick) {
      loadingPanel.setVisibility(View.GONE);
      loadingPanel.postDelayed(showLoading, 160);
    } else {
      showLoading.run();
    }
    loadingPanel.removeCallbacks(checkContent);
    // Starts the content poll, which re-posts itself every 100 ms until onPageCommitVisible marks
    // the load committed.
    loadingPanel.post(checkContent);
  }

  private void checkVisibleContent() {
    // A finished or cancelled load clears these fields, so a stray queued poll ends here.
    if (!pageLoading || loadingAddress == null) return;
    if (!loadingCommitted) {
      loadingPanel.postDelayed(checkContent, 100);
      return;
    }
    // Captured before the asynchronous evaluation so the callback can tell whether a newer load
    // replaced this one.
    int generation = loadingGeneration;
    // Asks the page whether its main content is actually rendered yet.
    String script = "(()=>{if(location.href!==" + JSONObject.quote(loadingAddress)
        + ")return false;const root=document.getElementById('view')||document.querySelector('main')||document.body;"
        + "if(!root)return document.readyState==='complete';"
        + "if(!root.innerText.trim())return root.id!=='view'&&document.readyState==='complete';"
        + "if(root.id==='view'&&!root.querySelector('h1,h2,.game-title,form,button'))return false;"
        + "return root.getBoundingClientRect().width>0;})()";
    web.evaluateJavascript(script, result -> {
      if (!pageLoading || generation != loadingGeneration) return;
      // The callback receives the JSON form of the script's value, so only a boolean true matches
      // "true". Anything else polls again after 100 ms.
      if ("true".equals(result)) finishPageLoading();
      else loadingPanel.postDelayed(checkContent, 100);
    });
  }

  private void finishPageLoading(String url) {
    // onPageFinished ends loading only after commit and only for the URL being loaded. A finish
    // for another URL leaves the poll to decide.
    if (loadingCommitted && TextUtils.equals(url, loadingAddress)) finishPageLoading();
  }

  private void finishPageLoading() {
    pageLoading = false;
    loadingCommitted = false;
    // Clearing loadingAddress makes any queued poll return at its first check.
    loadingAddress = null;
    loadingPanel.removeCallbacks(showLoading);
    loadingPanel.removeCallbacks(checkContent);
    loadingPanel.setVisibility(View.GONE);
  }

  private void configureWeb() {
    WebSettings settings = web.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(true);
    settings.setUserAgentString(settings.getUserAgentString() + " " + AppBuild.USER_AGENT);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    CookieManager.getInstance().setAcceptCookie(true);
    // First-party cookies are accepted; third-party cookies are refused for this WebView.
    CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);

    web.setWebChromeClient(new WebChromeClient() {
      @Override
      public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
          FileChooserParams params) {
        // Only one chooser may be pending, so an earlier callback is answered with null before it
        // is replaced; WebView expects every callback to be answered.
        if (uploadCallback != null) uploadCallback.onReceiveValue(null);
        uploadCallback = callback;
        try {
          // Request code 41 is matched in onActivityResult.
          startActivityForResult(params.createIntent(), 41);
        } catch (ActivityNotFoundException ignored) {
          // With no app to pick files, the page gets an immediate null answer.
          uploadCallback.onReceiveValue(null);
          uploadCallback = null;
        }
        return true;
      }

      @Override
      public void onReceivedTitle(WebView view, String title) {
        pageTitle.setText(title);
      }
    });

    web.setWebViewClient(new WebViewClient() {
      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Each resource request is offered to localLibrary first; a null response lets the WebView
        // fetch it normally.
        return localLibrary.intercept(request);
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        // Returning true cancels a subframe navigation, so only https subframe loads go ahead.
        if (!request.isForMainFrame()) return !https(url);
        if ("tzgm".equals(url.getScheme()) && "app".equals(url.getHost())) {
          // The command is the last path segment. It runs only while the current page is on the
          // site, and the link itself is never loaded.
          if (site(Uri.parse(currentUrl()))) operations.handle(url.getLastPathSegment());
          return true;
        }
        if (site(url)) {
          String path = url.getPath();
          // Matches "/", paths such as "/123.html" or "/123.html/", and anything under "/user/".
          // "/a.html" does not match.
          boolean htmlPage = "/".equals(path) || path != null && (path.matches("/[0-9]+\\.html/?")
              || path.startsWith("/user/"));
          // Site pages are reloaded with the app marker so the site serves its in-app layout.
          if ("GET".equals(request.getMethod()) && htmlPage && url.getQueryParameter("action") == null
              && !"1".equals(url.getQueryParameter("tzgm_app"))) {
            String appUrl = url.buildUpon().appendQueryParameter("tzgm_app", "1").build().toString();
            startPageLoading(appUrl);
            view.loadUrl(appUrl);
            return true;
          }
          Uri current = Uri.parse(currentUrl());
          // A move to a fragment of the current page triggers no page load, so it restarts loading
          // state only when the URL without fragments differs.
          if (url.getFragment() == null || !current.buildUpon().fragment(null).build()
              .equals(url.buildUpon().fragment(null).build())) startPageLoading(url.toString());
          return false;
        }
        // Any other scheme or host leaves the WebView.
        openOutside(url);
        return true;
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap icon) {
        // A start event for the URL that just failed ends loading and leaves the error panel
        // showing.
        if (TextUtils.equals(url, failedAddress)) {
          finishPageLoading();
          return;
        }
        errorPanel.setVisibility(View.GONE);
        startPageLoading(url);
        Uri address = Uri.parse(url);
        // Embedded pages hide the native toolbar. Others show it with a fixed title until
        // onReceivedTitle replaces it.
        boolean embedded = site(address) && "1".equals(address.getQueryParameter("tzgm_app"));
        toolbar.setVisibility(embedded ? View.GONE : View.VISIBLE);
        if (!embedded) pageTitle.setText("兔纸包站");
      }

      @Override
      public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (request.isForMainFrame()) showFailure(request.getUrl());
      }

      @Override
      public void onReceivedHttpError(WebView view, WebResourceRequest request,
          WebResourceResponse response) {
        // Only main-frame responses with status 400 or higher count as page failures.
        if (request.isForMainFrame() && response.getStatusCode() >= 400) showFailure(request.getUrl());
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        finishPageLoading(url);
        // Writes cookies to persistent storage after each page finishes.
        CookieManager.getInstance().flush();
        operations.pageVisible();
      }

      @Override
      public void onPageCommitVisible(WebView view, String url) {
        operations.pageVisible();
        // When the awaited URL first becomes visible, content is checked at once instead of
        // waiting for the next 100 ms poll.
        if (pageLoading && TextUtils.equals(url, loadingAddress)) {
          loadingCommitted = true;
          loadingPanel.removeCallbacks(checkContent);
          checkVisibleContent();
        }
      }
    });
    web.setDownloadListener((url, userAgent, disposition, mime, length) -> {
      // A download renders no page, so loading ends before operations handles the file.
      finishPageLoading();
      operations.gameDownload(url, userAgent, disposition, mime);
    });
  }

  static boolean https(Uri uri) {
    return uri != null && uri.isHierarchical() && "https".equalsIgnoreCase(uri.getScheme())
        && uri.getHost() != null && uri.getUserInfo() == null;
  }

  static boolean site(Uri uri) {
    // Also requires the site host, ignoring case, on the default port or an explicit 443; port
    // 8443 is rejected.
    return https(uri) && HOST.equalsIgnoreCase(uri.getHost())
        && (uri.getPort() == -1 || uri.getPort() == 443);
  }

  /**
   * Like https() but also accepts http. openOutside uses it to decide what may open externally.
   */
  static boolean webAddress(Uri uri) {
    return uri != null && uri.isHierarchical()
        && ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
        && !TextUtils.isEmpty(uri.getHost())
        && uri.getUserInfo() == null;
  }

  private void showFailure(Uri uri) {
    // Recorded before loading ends so onPageStarted can recognize a later start event for this
    // same URL.
    failedAddress = uri.toString();
    retryUrl = site(uri) ? uri.toString() : START;
    errorPanel.setVisibility(View.VISIBLE);
    finishPageLoading();
  }

  void openOutside(Uri uri) {
    finishPageLoading();
    // Non-web URIs such as mailto: get a message instead of an intent.
    if (!webAddress(uri)) {
      Toast.makeText(this, "无法打开此链接", Toast.LENGTH_SHORT).show();
      return;
    }
    try {
      // The BROWSABLE category limits the target to activities that accept links from a browser.
      startActivity(new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE));
    } catch (ActivityNotFoundException missing) {
      Toast.makeText(this, "手机上没有可打开此链接的应用", Toast.LENGTH_LONG).show();
    }
  }

  private void sharePage() {
    operations.share();
  }

  private void navigateBack() {
    finishPageLoading();
    // Cleared so returning to a previously failed URL loads normally instead of being cut short in
    // onPageStarted.
    failedAddress = null;
    // While operations reports blocking, back closes the activity instead of moving through
    // history.
    if (operations.isBlocking()) {
      finish();
    } else if (web.canGoBack()) {
      web.goBack();
    } else {
      finish();
    }
  }

  String currentUrl() {
    // Before the first page has a URL, callers see START.
    return web.getUrl() == null ? START : web.getUrl();
  }

  void clearWebCache() {
    // Clears the WebView cache including disk files, then the page's own TZGMFast store if the
    // page defines one.
    web.clearCache(true);
    web.evaluateJavascript("if(window.TZGMFast)window.TZGMFast.clear();", null);
  }

  void policy(String title, String message, String primary, Runnable primaryAction,
      String secondary, Runnable secondaryAction) {
    // Loading is ended first so the card is not left spinning under the panel. The panel's views
    // are rebuilt on every call.
    finishPageLoading();
    policyPanel.removeAllViews();
    TextView heading = new TextView(this);
    heading.setText(title);
    heading.setTextSize(23);
    heading.setTextColor(Color.rgb(58, 65, 95));
    heading.setGravity(Gravity.CENTER);
    policyPanel.addView(heading, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    TextView body = new TextView(this);
    body.setText(message);
    body.setTextSize(15);
    body.setTextColor(Color.rgb(123, 132, 154));
    body.setGravity(Gravity.CENTER);
    body.setPadding(0, dp(20), 0, dp(24));
    policyPanel.addView(body, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    policyPanel.addView(action(primary, primaryAction), MATCH_PARENT, dp(48));
    policyPanel.addView(action(secondary, secondaryAction), MATCH_PARENT, dp(48));
    policyPanel.setVisibility(View.VISIBLE);
  }

  void hidePolicy() {
    policyPanel.setVisibility(View.GONE);
  }

  boolean notificationSetupAvailable() {
    // Notification setup is offered only while the window has focus and operations exists and is
    // not blocking.
    return hasWindowFocus() && operations != null && !operations.isBlocking();
  }

  void notificationSettings() {
    if (articleNotifications != null) articleNotifications.settings();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Replacing the stored intent keeps getIntent in line with the newest launch.
    setIntent(intent);
    String url = ArticleNotifications.fromIntent(intent);
    if (url != null) loadPage(url);
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (operations != null) operations.resumed();
    if (articleNotifications != null) articleNotifications.resumed();
  }

  @Override
  protected void onPause() {
    // Pauses in the reverse of the order used by onResume.
    if (articleNotifications != null) articleNotifications.paused();
    if (operations != null) operations.paused();
    super.onPause();
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // Only the chooser's request code is handled. The callback is cleared afterwards so it is
    // answered exactly once.
    if (request == 41 && uploadCallback != null) {
      uploadCallback.onReceiveValue(WebChromeClient.FileChooserParams
          .parseResult(result, data));
      uploadCallback = null;
    }
  }

  @Override
  public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(request, permissions, results);
    if (request == 42) {
      // An empty results array, as from an interrupted request, counts as denied.
      boolean allowed = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
      operations.downloadPermission(allowed);
    }
    // The notification request only makes notifications recheck; the grant result is not read
    // here.
    if (request == ArticleNotifications.PERMISSION && articleNotifications != null)
      articleNotifications.permissionChanged();
  }

  @Override
  public void onBackPressed() {
    navigateBack();
  }

  @Override
  protected void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    // Saves WebView history so onCreate can restore it when no notification URL is given.
    web.saveState(state);
  }

  @Override
  protected void onDestroy() {
    if (articleNotifications != null) articleNotifications.close();
    finishPageLoading();
    operations.close();
    // A chooser still pending gets a null answer before the WebView goes away.
    if (uploadCallback != null) uploadCallback.onReceiveValue(null);
    web.stopLoading();
    ((ViewGroup) web.getParent()).removeView(web);
    // The WebView is stopped and detached from its parent before destroy is called.
    web.destroy();
    super.onDestroy();
  }
}
