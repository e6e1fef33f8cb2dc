/*
 * Wraps a WebView inside a RelativeLayout inflated from layout_peacockweb, and sets up JavaScript,
 * storage and cookies for it. Loads made through loadUrl carry a device header. Two inner clients
 * route WebView callbacks into fields shared with this view. Page start and finish drive a
 * progress overlay, a ten-second timeout and a PageEventListener. The chrome client shows
 * JavaScript and permission dialogs and moves fullscreen video into the activity's decor view.
 * Non-web schemes go to other activities, touches are blocked for half a second after each
 * navigation decision, and the context must be an Activity because several paths cast it.
 */
package app.web;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.core.content.ContextCompat;

import app.event.PageEventListener;
import app.log.Logger;
import app.prefs.CookieHelper;
import app.ui.DialogHelper;

import com.dorvoria.today.peacock.AppData;
import com.dorvoria.today.peacock.R;

import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds its whole view tree in the constructor; callers then attach a listener and call loadUrl.
 */
public class PeacockWebView extends RelativeLayout {

    private final Context context;
    /**
     * Becomes false for 500 ms after each shouldOverrideUrlLoading call; while it is false, the
     * touch listener consumes every touch.
     */
    private boolean interactive = true;
    /**
     * Set false on page start and true on finish; TimeoutTask reads it to decide whether to hide
     * the progress overlay.
     */
    private boolean pageFinished = false;

    /**
     * Both handlers post to the main looper, so the timeout and touch-reset tasks run on the UI
     * thread, the same thread as the WebView callbacks that share these flags.
     */
    private final Handler timeoutHandler = new Handler(Looper.getMainLooper());
    private final Handler touchResetHandler = new Handler(Looper.getMainLooper());

    private PageEventListener listener;
    public WebView webView;

    /**
     * These three fields are set together in onShowCustomView and cleared by onHideCustomView; a
     * non-null customView means fullscreen video is showing.
     */
    private FrameLayout fullscreenContainer;
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;

    /**
     * Sent only with loads started through loadUrl below.
     */
    private Map<String, String> extraHeaders;

    /**
     * Gates the timeout, the pageFinished tracking and the listener's onPageFinished call; nothing
     * in this class changes it.
     */
    private boolean timeoutEnabled = true;

    public PeacockWebView( Context context) {
        // Passes null attributes, so no XML attributes are read, and all setup finishes before the
        // constructor returns.
        super(context, null);

        this.context = context;

        setupWebView(context);
    }

    @SuppressLint({"ClickableViewAccessibility", "SetJavaScriptEnabled"})
    private void setupWebView( Context context)  {

        // Inflates with attach set to true, so the layout's children, including webViewContainer
        // and the progress images, become children of this view.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_peacockweb, this, true);


        ViewGroup webContainer = findViewById(R.id.webViewContainer);

        webView = new WebView(context);
        // setAcceptThirdPartyCookies exists only from API 21, so older devices get only the global
        // cookie switch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        } else {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
        }

        // Every touch passes through handleTouch first, so it can be swallowed while interactive
        // is false.
        webView.setOnTouchListener(touchListener);

        PeacockWebViewClient webViewClient = new PeacockWebViewClient();
        PeacockChromeClient webChromeClient = new PeacockChromeClient();

        webView.setWebViewClient(webViewClient);

        webView.setWebChromeClient(webChromeClient);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setSaveFormData(false);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // LOAD_NO_CACHE makes pages load from the network rather than from the HTTP cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Builds filesDir/packageName/databases/ as the database location, taking the package name
        // from AppData.
        String databasePath = context.getFilesDir().getPath() + "/" +
                              AppData.getInstance().getPackageName() +
                              "/databases/";
        webSettings.setDatabasePath(databasePath);

        // Runs in the constructor, so the headers exist before loadUrl can first be called.
        initHeaders();
        ViewGroup.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webContainer.addView(webView, layoutParams);
    }

    private final View.OnTouchListener touchListener = (view, event) -> PeacockWebView.this.handleTouch(view, event);

    // Touches are swallowed while a navigation has just been triggered.
    private boolean handleTouch(View view, MotionEvent event) {
        // Returning true consumes the event so the WebView never receives it; false lets it
        // through as normal.
        if (!interactive) {
            return true;
        }
        return false;
    }

    /**
     * Handles the error dialog's retry button by reloading whatever page the WebView currently
     * holds.
     */
    private void onRetry(DialogInterface dialog, int which) {
        webView.reload();
    }

    public String getUrl() {

        return webView.getUrl();
    }

    private void initHeaders() {
        extraHeaders = new HashMap<>();
        extraHeaders.put("peacock-device", "peacock.today.android");
    }

    public void setOnEventListener(PageEventListener listener) {
        this.listener = listener;
    }

    public void loadUrl(String url) {
        // webView is public and can be cleared from outside; in that case the load is silently
        // dropped.
        if (webView != null) {
            webView.loadUrl(url, extraHeaders);
        }
    }

    /**
     * Gives fullscreen video a black backdrop in the decor view.
     */
    private class FullscreenContainer extends FrameLayout {
        public FullscreenContainer(Context context) {
            super(context);
            this.setBackgroundColor(ContextCompat.getColor(context, android.R.color.black));
        }
    }

    /**
     * As an inner class, it reads and writes the enclosing view's customView, fullscreenContainer
     * and customViewCallback directly.
     */
    private class PeacockChromeClient extends WebChromeClient implements MediaPlayer.OnCompletionListener {


        private void setFullscreen(boolean enabled) {
            // Casts context, so a context that is not an Activity throws ClassCastException here.
            Activity activity = (Activity)context;
            Window win = activity.getWindow();
            WindowManager.LayoutParams winParams = win.getAttributes();
            int bits = WindowManager.LayoutParams.FLAG_FULLSCREEN;
            if (enabled) {
                // OR sets only the fullscreen bit, and AND with its complement clears only that
                // bit, so other window flags stay untouched.
                winParams.flags |= bits;
            } else {
                winParams.flags &= ~bits;
                // Runs before onHideCustomView clears customView, which is why the visibility
                // reset still reaches the view.
                if (customView != null) {
                    customView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
            }
            win.setAttributes(winParams);
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            // The end of the video reuses the normal hide path.
            onHideCustomView();
        }

        @Override
        public void onHideCustomView() {
            // Returns early when no fullscreen view is showing, so a second hide does nothing.
            if (customView == null) {
                return;
            }
            webView.setBackgroundColor(ContextCompat.getColor(context, android.R.color.white));
            // Must run while customView is still set so setFullscreen can reset its visibility.
            setFullscreen(false);
            Activity activity = (Activity)context;
            Window win = activity.getWindow();
            FrameLayout decor = (FrameLayout) win.getDecorView();
            decor.removeView(fullscreenContainer);
            fullscreenContainer = null;
            customView = null;
            // Notifies WebView that the custom view is gone, using the callback saved by
            // onShowCustomView.
            customViewCallback.onCustomViewHidden();
            ((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // Returning true tells WebView that the app shows the dialog itself; the JsResult must
            // then be resolved, which the OK button does.
            DialogHelper.showAlertDialog(
                    context,
                    message,
                    context.getString(android.R.string.ok),
                    (dialogInterface, i) -> PeacockChromeClient.acceptAlert(result, dialogInterface, i),
                    null,
                    null);
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            // The positive button confirms, so JavaScript confirm returns true; the negative
            // button cancels, so it returns false.
            DialogHelper.showConfirmDialog(
                    context,
                    message,
                    (dialogInterface, i) -> PeacockChromeClient.acceptConfirm(result, dialogInterface, i),
                    (dialogInterface, i) -> PeacockChromeClient.rejectConfirm(result, dialogInterface, i));
            return true;
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // Puts the origin on one line and the requested resources below it, which
            // Arrays.toString formats as [a, b].
            String message = request.getOrigin() + "\n" + Arrays.toString(request.getResources());
            // Accepting grants exactly the resources that were requested; declining denies them
            // all.
            DialogHelper.showConfirmDialog(
                    context,
                    message,
                    (dialogInterface, i) -> request.grant(request.getResources()),
                    (dialogInterface, i) -> request.deny());
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            // The listener is optional; the title reaches it before the default handling runs.
            if (listener != null) {
                listener.onTitleReceived(view, title);
            }
            super.onReceivedTitle(view, title);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            super.onShowCustomView(view, callback);
            // Allows one custom view at a time: a second request is dismissed at once through its
            // own callback.
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);

            // Sets a black WebView background while video is fullscreen; onHideCustomView restores
            // white.
            webView.setBackgroundColor(ContextCompat.getColor(context, android.R.color.black));

            Activity activity = (Activity)context;
            Window win = activity.getWindow();
            FrameLayout decor = (FrameLayout) win.getDecorView();
            fullscreenContainer = new FullscreenContainer(context);
            fullscreenContainer.addView(view, layoutParams);
            fullscreenContainer.setBackgroundColor(ContextCompat.getColor(context, android.R.color.black));
            // Attaches over the whole activity window rather than inside this view, so the video
            // covers everything.
            decor.addView(fullscreenContainer, layoutParams);
            customView = view;
            // The media's end takes the fullscreen view away, as hiding it does.
            View video = view instanceof FrameLayout ? ((FrameLayout) view).getFocusedChild() : view;
            if (video instanceof VideoView) {
                ((VideoView) video).setOnCompletionListener(this);
            }
            // The window goes fullscreen and rotates to landscape; onHideCustomView undoes both
            // and returns to portrait.
            setFullscreen(true);
            ((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            // Saved last; onHideCustomView calls it whenever customView is non-null.
            customViewCallback = callback;
        }

        /**
         * Static helpers behind the dialog lambdas; the dialog and button arguments are unused.
         */
        private static void acceptAlert(JsResult result, DialogInterface dialogInterface, int i) {
            result.confirm();
        }

        private static void acceptConfirm(JsResult result, DialogInterface dialogInterface, int i) {
            result.confirm();
        }

        private static void rejectConfirm(JsResult result, DialogInterface dialogInterface, int i) {
            result.cancel();
        }
    }


    /**
     * Click handler with an empty body, installed by showProgress.
     */
    private static void ignoreClick(View view) {
    }

    /**
     * As an inner class, it drives the progress overlay, timeout, cookie persistence and listener
     * from page lifecycle events.
     */
    private class PeacockWebViewClient extends WebViewClient {

        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
            // Resubmits the form every time without asking the user.
            resend.sendToTarget();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The try block prints any exception from the listener or cookie sync instead of
            // throwing it back into WebView.
            try {
                Logger.log("PeacockWebView onPageFinished : " + url);
                showProgress(false);
                // Persists cookies after each page: through the sync manager from CookieHelper
                // before API 21, and through CookieManager.flush from API 21.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    CookieHelper.getInstance().getSyncManager().sync();
                } else {
                    CookieManager.getInstance().flush();
                }

                if (timeoutEnabled) {
                    // Cancels the pending TimeoutTask; removeCallbacksAndMessages(null) drops
                    // every task on timeoutHandler, including any left from earlier page starts.
                    if (!pageFinished) {
                        timeoutHandler.removeCallbacksAndMessages(null);
                    }
                    pageFinished = true;
                    // onPageFinished reaches the listener only while timeoutEnabled is true.
                    if (listener != null && webView != null) {
                        listener.onPageFinished(url);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            try {
                Logger.log("PeacockWebView onPageStarted : " + url);
                showProgress(true);
                // Passing false shows nothing; only onReceivedError passes true.
                showErrorDialog(false);
                if (timeoutEnabled) {
                    pageFinished = false;
                    // Each start posts its own task, so two starts without a finish leave two
                    // tasks pending until onPageFinished clears them.
                    timeoutHandler.postDelayed(new TimeoutTask(), 10000L);
                }
                if (listener != null) {
                    listener.onPageStarted(url);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Logger.log("onReceivedError : " + errorCode);
            // Hides the overlay, then offers a retry dialog whose button reloads the page.
            showProgress(false);
            showErrorDialog(true);
            if (listener != null) {
                listener.onError();
            }
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            // Auth requests are left unanswered.
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(R.string.notification_error_ssl_cert_invalid);
            DialogInterface.OnClickListener positiveListener = (dialogInterface, i) -> PeacockWebViewClient.proceedSsl(handler, dialogInterface, i);
            builder.setPositiveButton("continue", positiveListener);

            DialogInterface.OnClickListener negListener = (dialogInterface, i) -> PeacockWebViewClient.cancelSsl(handler, dialogInterface, i);
            builder.setNegativeButton("cancel", negListener);

            AlertDialog dialog = builder.create();
            dialog.show();
        }

        // Web URLs stay in the WebView; other schemes are handed to external activities.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.log("shouldOverrideUrlLoading url : " + url);
            Intent intent;
            // With a null view or URL, WebView loads the page as usual.
            if (view == null || url == null) {
                return false;
            }

            // Set before any branch, so even ordinary web links block touches for 500 ms.
            interactive = false;
            touchResetHandler.postDelayed(new TouchResetTask(), 500L);

            // Returns false for http, https and javascript: URLs, so WebView loads them itself.
            if (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url) || url.startsWith("javascript:")) {
                return false;
            }

            try {
                Logger.log("intent url : " + url);
                // Parses the URL as an intent URI; a malformed URI also falls back to loading in
                // WebView.
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                Logger.log("intent getDataString : " + intent.getDataString());
                Logger.log("intent getPackage : " + intent.getPackage());

            } catch (URISyntaxException e) {
                Logger.log("URI syntax error : " + url + ":" + e.getMessage());
                return false;
            }

            if (!url.startsWith("http://") &&
                !url.startsWith("https://") &&
                !url.startsWith("javascript:")) {
                try {
                    Uri uri = intent.getData();
                    if (url.startsWith("intent://instagram.com") &&
                        DialogHelper.isActivityAlive((Activity) context)) {
                        intent = new Intent(Intent.ACTION_VIEW, uri);
                        context.startActivity(intent);
                        return true;
                    }
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                return false;
            }

            // Adds the browsable category and clears the explicit component and selector, so the
            // system picks the target from the intent's action and data.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            // Returns true whether or not an activity was found, so WebView never tries to load
            // the non-web URL itself.
            try {
                ((Activity) context).startActivityIfNeeded(intent, -1);
                return true;
            } catch (ActivityNotFoundException e2) {
                e2.printStackTrace();
                return true;
            }
        }

        private static void proceedSsl(SslErrorHandler handler, DialogInterface dialogInterface, int i) {
            handler.proceed();
        }

        private static void cancelSsl(SslErrorHandler handler, DialogInterface dialogInterface, int i) {
            handler.cancel();
        }
    }

    /**
     * Runs 500 ms after a navigation decision and turns touches back on.
     */
    class TouchResetTask implements Runnable {
        @Override
        public void run() {
            interactive = true;
        }
    }

    /**
     * Runs 10 s after a page start and hides the overlay if the page has not finished by then; the
     * load itself keeps going.
     */
    class TimeoutTask implements Runnable {
        @Override
        public void run() {
            if (!pageFinished) {
                showProgress(false);
            }
        }
    }

    /**
     * Only true shows anything: a dialog with error_txt_info_1 and a retry button that reloads
     * through onRetry.
     */
    protected void showErrorDialog(boolean show) {
        if (!show) {
            return;
        }
        DialogInterface.OnClickListener onClickListener = (dialogInterface, i) -> PeacockWebView.this.onRetry(dialogInterface, i);
        DialogHelper.showDialog(context, R.string.error_txt_info_1, R.string.retry, onClickListener);
    }

    public void showProgress(boolean show) {
        // Looks the views up on every call; they come from the layout inflated in setupWebView.
        ImageView imageViewBg = findViewById(R.id.img_progress_background);
        // The empty click handler makes the background clickable, so taps on the visible overlay
        // are consumed instead of reaching views behind it.
        imageViewBg.setOnClickListener(PeacockWebView::ignoreClick);
        ImageView imgView = findViewById(R.id.img_progress);
        // img_progress must have an AnimationDrawable background, or this cast throws.
        AnimationDrawable frameAnimation = (AnimationDrawable) imgView.getBackground();
        if (show) {
            imageViewBg.setVisibility(View.VISIBLE);
            imgView.setVisibility(View.VISIBLE);
            frameAnimation.start();
        } else {
            imageViewBg.setVisibility(View.GONE);
            imgView.setVisibility(View.GONE);
            frameAnimation.stop();
        }
    }
}
