/*
 * Routes the cookies of java.net HTTP traffic through the WebView's shared CookieManager, so the
 * app's own requests and the pages in the WebView use one set of cookies. put stores every
 * Set-Cookie value it receives, and get sends them back as one Cookie header. Both go through
 * CookieManager.getInstance() rather than the superclass's store.
 */
package app.cookie;

import android.webkit.CookieManager;

import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Keeps the cookies of the app's own HTTP requests in the WebView's cookie manager. */
public class AppCookieManager extends java.net.CookieManager {

  public AppCookieManager(CookieStore store, CookiePolicy policy) {
    super(store, policy);
  }

  @Override
  public void put(URI uri, Map<String, List<String>> responseHeaders) {
    CookieManager webCookies = CookieManager.getInstance();
    for (Map.Entry<String, List<String>> header : responseHeaders.entrySet()) {
      // Header names are matched ignoring case, as HTTP requires, and each value of a repeated
      // Set-Cookie header is stored on its own.
      if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
        for (String value : header.getValue()) {
          webCookies.setCookie(uri.toString(), value);
        }
      }
    }
  }

  @Override
  public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) {
    String cookie = CookieManager.getInstance().getCookie(uri.toString());
    // getCookie gives null when nothing matches the URI; the empty map then adds no Cookie header.
    if (cookie == null) {
      return Collections.emptyMap();
    }
    // The WebView joins all matching cookies into one string such as "session=abc; visit=1", so a
    // single header carries them.
    return Collections.singletonMap("Cookie", Collections.singletonList(cookie));
  }
}
