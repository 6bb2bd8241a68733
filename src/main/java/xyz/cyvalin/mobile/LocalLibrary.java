/*
 * Answers some site requests inside a WebView with files bundled in the app's assets. A main-frame
 * GET of the site root whose only query parameter is tzgm_app=1 gets the local index page. A GET
 * under /__tzgm_app__/ gets the listed file with its MIME type. Any other request returns null, so
 * the WebView loads it normally.
 */
package xyz.cyvalin.mobile;

import android.content.res.AssetManager;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

final class LocalLibrary {
  /**
   * This is the list of names that can be served. A name not listed, including a path with
   * subfolders, yields no type and is not intercepted.
   */
  private static final Map<String, String> TYPES = new HashMap<>();
  static {
    TYPES.put("floating.css", "text/css");
    TYPES.put("floating.js", "application/javascript");
    TYPES.put("app.css", "text/css");
    TYPES.put("icons.css", "text/css");
    TYPES.put("app.js", "application/javascript");
    TYPES.put("operations.js", "application/javascript");
    TYPES.put("fast.js", "application/javascript");
    TYPES.put("rabbit.png", "image/png");
    TYPES.put("wordmark.png", "image/png");
    TYPES.put("dashicons.woff2", "font/woff2");
    TYPES.put("placeholder.svg", "image/svg+xml");
    TYPES.put("article-notifications.js", "application/javascript");
    TYPES.put("header.js", "application/javascript");
  }
  private final AssetManager assets;

  LocalLibrary(AssetManager assets) {
    this.assets = assets;
  }

  WebResourceResponse intercept(WebResourceRequest request) {
    Uri uri = request.getUrl();
    if (!MainActivity.site(uri) || !"GET".equals(request.getMethod())) return null;
    String path = uri.getPath();
    String name = null;
    String type = null;
    // The size check rejects a request such as /?tzgm_app=1&x=2, so any extra parameter falls
    // through to the network.
    if (request.isForMainFrame() && "/".equals(path)
        && "1".equals(uri.getQueryParameter("tzgm_app"))
        && uri.getQueryParameterNames().size() == 1) {
      name = "index.html";
      type = "text/html";
    } else if (path != null && path.startsWith("/__tzgm_app__/")) {
      name = path.substring("/__tzgm_app__/".length());
      type = TYPES.get(name);
    }
    if (type == null) return null;
    Map<String, String> headers = new HashMap<>();
    headers.put("Cache-Control", "no-store");
    headers.put("X-Content-Type-Options", "nosniff");
    headers.put("X-TZGM-Local", "1");
    try {
      // Text and JavaScript are served as UTF-8, while images and the font get a null encoding.
      return new WebResourceResponse(
          type,
          type.startsWith("text/") || type.contains("javascript") ? "UTF-8" : null,
          200,
          "OK",
          headers,
          assets.open("library/" + name));
    } catch (Exception failure) {
      // A missing or unreadable asset still gets an answer, a 500 response with a short notice,
      // rather than null.
      return new WebResourceResponse(
          "text/plain",
          "UTF-8",
          500,
          "Missing bundled resource",
          headers,
          new ByteArrayInputStream(
              "Please reinstall the latest app.".getBytes(StandardCharsets.UTF_8)));
    }
  }
}
