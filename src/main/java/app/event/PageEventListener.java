/*
 * Callbacks that report a page's load start, load finish, title and error.
 */
package app.event;

import android.webkit.WebView;

public interface PageEventListener {
  void onPageStarted(String url);

  void onPageFinished(String url);

  void onTitleReceived(WebView view, String title);

  void onError();
}
