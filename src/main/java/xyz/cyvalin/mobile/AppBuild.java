/*
 * Fixed build constants: WebView debug switch, version code and name, config address, channel
 * and the User-Agent that names them.
 */
package xyz.cyvalin.mobile;

final class AppBuild {
  static final boolean DEBUG_WEBVIEW = false;
  static final int VERSION_CODE = 20;
  static final String VERSION_NAME = "1.1.16";
  static final String CONFIG_URL = "https://www.library.example/wp-json/tzgm-mobile/v1/app/config";
  static final String CHANNEL = "direct";
  static final String USER_AGENT = "TZGMApp/" + VERSION_NAME + " code/" + VERSION_CODE;
}
