/*
 * Hosts one bundled web page in a WebView and feeds native state into it. Each subclass names the
 * page and supplies `render`. `render` runs only while `loaded` is true: first when the page
 * finishes loading, then on resume or when data changes. State reaches the page as JavaScript that
 * assigns into `window.injected` and then calls the page's `injectState`, if the page defines one.
 * The page calls back through named JavaScript interfaces, which are registered before the page
 * loads. Links go through the host's `Navigator` or out to a browser, and `.png`/`.jpg` requests
 * are answered from a disk cache that is refreshed over HTTP.
 */
package com.lanrador.choicescript.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;

import common.ChoiceWebView;
import app.util.FileIo;
import common.Navigator;

import com.google.firebase.messaging.FirebaseMessaging;
import com.telvotia.o.R;

import app.billing.UnlockSource;
import app.billing.GameCatalog;
import app.billing.HttpClientProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONArray;
import org.json.JSONObject;

import androidx.webkit.WebViewAssetLoader;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public abstract class BaseWebFragment extends Fragment implements Navigator {
    /**
     * Set in `onAttach` from the host context and cleared in `onDetach`, so `navigate` and link
     * handling only work while the fragment is attached.
     */
    private Navigator navigator;
    /**
     * Replaced by a new instance on every `onCreateView`. `registerInterfaces` and `render` both
     * use it, so they may only run after that method has created it.
     */
    protected ChoiceWebView webView;
    protected final String logTag = getClass().getSimpleName();
    /**
     * Goes true in `onPageFinished`. It is reset to false when a view is created or destroyed, so
     * `rerenderIfLoaded` never pushes state into a page that is still loading or already gone.
     */
    protected boolean loaded = false;
    /**
     * Exposes a plain `Runnable` to the page as an object with one `go()` method, so that
     * `window.<name>.go()` in JavaScript runs the action. Bridge methods are called on a WebView
     * background thread, which is why callers that touch the UI wrap their work in
     * `runOnMainThread`.
     */
    private static class RunnableBridge {
        private final Runnable action;

        public RunnableBridge(Runnable action) {
            this.action = action;
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void go() {
            action.run();
        }
    }

    /**
     * Builds, for example for key `games`, `window.injected["games"] = [...]; window.injectState
     * && injectState({"games":window.injected["games"]});`. The value is stored even when the page
     * has no `injectState` function, because the `&&` skips only the call. `json` is inserted as
     * raw JavaScript, so it must already be a valid expression, and `window.injected` must already
     * exist on the page.
     */
    private void injectState(String key, String json) {
        String quotedKey = JSONObject.quote(key);
        evaluate(webView, "window.injected[" + quotedKey + "] = " + json + "; window.injectState && injectState({" + quotedKey + ":window.injected[" + quotedKey + "]});");
    }

    @Override
    public void navigate(int action, Bundle args) {
        navigator.navigate(action, args);
    }

    /**
     * The name becomes a global object in the page. A WebView only exposes interfaces added before
     * a page loads, which is why `onCreateView` calls `registerInterfaces` before `loadUrl`.
     */
    public void addJavascriptCallback(String name, Runnable callback) {
        webView.addJavascriptInterface(new RunnableBridge(callback), name);
    }

    /**
     * The script result is discarded. Like other WebView calls, this belongs on the main thread.
     */
    protected void evaluate(WebView webView, String js) {
        webView.evaluateJavascript(js, null);
    }

    public abstract String getPageName();

    /**
     * Subclasses override this to add their own bridges and call `super` first, so every page gets
     * the `notifications` object, whose `go()` subscribes to notifications.
     */
    public void registerInterfaces() {
        addJavascriptCallback("notifications", new Runnable() {
            @Override
            public void run() {
                updateSubscription(true);
            }
        });
    }

    /**
     * Relies on `toString` producing a JavaScript literal. It does for `JSONObject` and
     * `JSONArray`, and for boxed numbers and booleans.
     */
    protected void injectObject(String key, Object object) {
        injectState(key, object.toString());
    }

    /**
     * Wrapping the string in a one-element JSON array gets it quoted and escaped, and `[0]`
     * unwraps it in JavaScript. For example, `say "hi"` becomes `["say \"hi\""][0]`, and a null
     * string becomes `[null][0]`, which is JavaScript `null`.
     */
    protected void injectString(String key, String string) {
        JSONArray json = new JSONArray();
        json.put(string);
        injectState(key, json.toString() + "[0]");
    }

    protected void injectBoolean(String key, boolean value) {
        injectState(key, Boolean.toString(value));
    }

    /**
     * Injects nothing for any unlock source other than `GPS`. Status is `subscribed` only when the
     * stored choice is true (it defaults to true if never saved) and notifications are also
     * enabled for the app at system level.
     */
    protected void injectSubscriptionStatus() {
        if (UnlockSource.getDefault() == UnlockSource.GPS) {
            SharedPreferences prefs = getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
            boolean isEnabled = NotificationManagerCompat.from(getContext()).areNotificationsEnabled();
            boolean subscribed = prefs.getBoolean("subscribed", true);
            String status;
            if (subscribed && isEnabled) status = "subscribed";
            else status = "unsubscribed";
            injectString("subscriptionStatus", status);
        }
    }

    public void rerenderIfLoaded() {
        final Activity activity = getActivity();

        Log.v(logTag, "maybeRerender loaded=" + loaded + " activity " + (activity != null));
        // Any rerender requested before the page has loaded is dropped. `onPageFinished` renders
        // once loading completes, so nothing is lost.
        if (!loaded) return;
        if (activity == null) return;

        if (Looper.myLooper() == Looper.getMainLooper()) {
            Log.v(logTag, "rerender");
            render();
        } else {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    rerenderIfLoaded();
                }
            });
        }
    }

    public abstract void render();

    /**
     * Runs the action inline on the main thread. Otherwise it posts the action to the activity's
     * UI thread, or silently drops it if the fragment is no longer attached.
     */
    public void runOnMainThread(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            Activity activity = getActivity();
            if (activity == null) return;
            activity.runOnUiThread(action);
        }
    }

    /**
     * Subscribes to or unsubscribes from the `all` messaging topic and stores the choice under
     * `subscribed`, which `injectSubscriptionStatus` reads back. The catch only sees exceptions
     * thrown while these calls run. It is reachable from a JavaScript bridge thread, so all
     * dialogs go through `runOnMainThread`.
     */
    protected void updateSubscription(final boolean subscribe) {
        try {
            if (subscribe) {
                FirebaseMessaging.getInstance()
                        .subscribeToTopic("all");
            } else {
                FirebaseMessaging
                        .getInstance().unsubscribeFromTopic("all");
            }
            getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("subscribed", subscribe)
                    .apply();
            boolean isEnabled = NotificationManagerCompat.from(getContext()).areNotificationsEnabled();
            // Subscribing while system notifications are off prompts the user to open settings
            // instead of rerendering. The page then shows `unsubscribed` until notifications are
            // allowed, and `onResume` rerenders when the user comes back.
            if (subscribe && !isEnabled) {
                runOnMainThread(new Runnable() {
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Allow Notifications");
                        builder.setMessage("In order to notify you about our newest games, you'll need to allow notifications in Settings.");
                        builder.setPositiveButton("Go to Settings", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Context context = getContext();
                                Intent intent = new Intent();
                                // The notification-settings screen takes different extras by API
                                // level: the standard package extra from O on, package name and
                                // uid from Lollipop to N, and below that only the app-details
                                // screen is available.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                                    intent.putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());
                                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                                    intent.putExtra("app_package", context.getPackageName());
                                    intent.putExtra("app_uid", context.getApplicationInfo().uid);
                                } else {
                                    intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                                    intent.addCategory("android.intent.category.DEFAULT");
                                    intent.setData(Uri.parse("package:" + context.getPackageName()));
                                }
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            }
                        }).setNegativeButton("Cancel", null).show();
                    }
                });
            } else {
                // The stored choice changed, so the page is re-rendered to show the new status.
                rerenderIfLoaded();
            }
        } catch (Exception e) {
            runOnMainThread(new Runnable() {
                public void run() {
                    new AlertDialog.Builder(getActivity())
                            .setMessage("There was an error updating your subscription. Please try again later.")
                            .setNeutralButton("OK", null)
                            .show();
                }
            });
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement `Navigator`. Any other host fails at attach time rather
        // than on the first link.
        if (context instanceof Navigator) {
            navigator = (Navigator) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement Navigator");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle saved) {
        // A recreated view starts unloaded. The new WebView sets `loaded` again once its page
        // finishes.
        loaded = false;
        WebViewAssetLoader assetLoader = new WebViewAssetLoader.Builder()
                .setDomain("www.fictionhouse.example")
                .addPathHandler("/omnibus/", new WebViewAssetLoader.AssetsPathHandler(getActivity()))
                .build();
        webView = new ChoiceWebView(getActivity());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Third-party cookies are switched on per WebView, and the setting only exists from
            // Lollipop on.
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        String pageName = getPageName();
        // With page name `shop` this becomes `.../omnibus/shop.html`, which the asset loader maps
        // to the bundled asset `shop.html`.
        final String url = "https://www.fictionhouse.example/omnibus/" + pageName + ".html";
        final WebChromeClient chromeClient = new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.d(logTag, consoleMessage.message() + " -- From line "
                        + consoleMessage.lineNumber() + " of "
                        + consoleMessage.sourceId());
                return true;
            }
        };
        webView.setWebChromeClient(chromeClient);
        registerInterfaces();
        webView.setWebViewClient(new WebViewClient() {
            // Maps a cached file's extension, compared in lower case, to a MIME type, so
            // `cover.JPG` gives `image/jpeg`. Only `png` and `jpg` are known, and anything else
            // throws. It is only called for files whose URL ended in `.png` or `.jpg`.
            private String contentType(File file) {
                String filename = file.getName();
                int dotPos = filename.lastIndexOf(".");
                if (dotPos == -1) throw new RuntimeException("No dot in file: " + file);
                String extension = filename.substring(dotPos + 1).toLowerCase();
                if ("png".equals(extension)) {
                    return "image/png";
                } else if ("jpg".equals(extension)) {
                    return "image/jpeg";
                } else {
                    throw new RuntimeException("Couldn't deduce content type: " + file);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Marks the page ready before rendering, because `rerenderIfLoaded` returns early
                // while `loaded` is false.
                loaded = true;
                rerenderIfLoaded();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String requestUrl) {
                if ("about:blank".equals(requestUrl)) {
                    return true;
                } else if (requestUrl.startsWith(url) && view.getUrl().startsWith(url)) {
                    return true;
                } else if (requestUrl.startsWith("file:///")) {
                    return false;
                }

                // links to known games open their details page, anything else goes to the browser
                GameCatalog gameCatalog = GameCatalog.getInstance(getActivity().getApplication());
                final String gameId = gameCatalog.getGameIdByUrl(requestUrl);
                if (gameId != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("game", gameId);
                    navigator.navigate(R.id.game_details, bundle);
                    return true;
                } else {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(requestUrl));
                    browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // With no app able to open the URL, the failure is only logged. The method
                    // still returns true, so the WebView stays on its page.
                    try { startActivity(browserIntent); } catch (ActivityNotFoundException e) { Log.e(logTag, "No app opens " + requestUrl, e); }
                    return true;
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view,
                                                              String requestUrl) {
                // Asset paths are answered by the asset loader and never reach the image cache.
                WebResourceResponse pathResult = assetLoader.shouldInterceptRequest(Uri.parse(requestUrl));
                if (pathResult != null) return pathResult;

                // Returning null lets the WebView load everything else itself. A URL with a query
                // after the extension, such as `a.png?v=2`, is not intercepted.
                if (!requestUrl.endsWith(".png") && !requestUrl.endsWith(".jpg")) return null;

                Activity activity = getActivity();
                if (activity == null) return null;

                URI uri;
                try {
                    uri = new URI(requestUrl);
                } catch (URISyntaxException e) {
                    throw new RuntimeException(e);
                }
                // images are cached on disk; a cached copy is served at once and refreshed in the background
                final File file = new File(activity.getExternalCacheDir(), "images" + "/" + uri.getPath());
                // Writes a successful response to the cache file. The same callback serves the
                // background refresh (`enqueue`) and the blocking first fetch (`execute`).
                Callback callback = new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e(logTag, "Couldn't request cached image " + Log.getStackTraceString(e));
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // an error answer is no image: it is neither cached nor served
                        if (!response.isSuccessful()) {
                            response.close();
                            return;
                        }
                        //noinspection ResultOfMethodCallIgnored
                        file.getParentFile().mkdirs();
                        // The whole image is read into memory before anything touches the disk, so
                        // a failed download leaves the existing cached copy untouched.
                        byte[] bytes = response.body().bytes();
                        InputStream in = new ByteArrayInputStream(bytes);
                        // written beside the cached copy and renamed over it, so a reader of that copy is not cut short
                        File part = new File(file.getPath() + ".part");
                        FileOutputStream out = new FileOutputStream(part);
                        FileIo.copy(in, out);
                        //noinspection ResultOfMethodCallIgnored
                        part.renameTo(file);
                    }
                };
                HttpClientProvider provider = HttpClientProvider.getInstance(BaseWebFragment.this.getContext());
                // `FORCE_NETWORK` bypasses the HTTP client's own cache, so every refresh asks the
                // server rather than reusing a cached answer.
                Request request = new Request.Builder()
                        .cacheControl(CacheControl.FORCE_NETWORK)
                        .url(requestUrl)
                        .build();
                Call call = provider.getClient().newCall(request);
                // A cached file is returned at once while the refresh runs in the background. Any
                // new image is therefore only served on a later request.
                if (file.exists()) {
                    try {
                        call.enqueue(callback);
                        FileInputStream is = new FileInputStream(file);
                        return new WebResourceResponse(contentType(file),
                                "UTF-8", is);
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                } else {
                    try {
                        // On a first request the fetch blocks until the file is written. If the
                        // server answered with an error, no file exists, and opening it throws
                        // `FileNotFoundException`. That exception is logged and null is returned,
                        // so the WebView loads the image itself.
                        callback.onResponse(call, call.execute());
                        FileInputStream is = new FileInputStream(file);
                        return new WebResourceResponse(contentType(file),
                                "UTF-8", is);
                    } catch (IOException e) {
                        Log.e(logTag, "Couldn't request cached image " + Log.getStackTraceString(e));
                        return null;
                    }
                }
            }
        });
        WebSettings settings = webView.getSettings();
        // Needed for the injected state scripts and the JavaScript interfaces.
        settings.setJavaScriptEnabled(true);

        // Remote inspection of page contents is enabled only in debuggable builds.
        boolean debug = (getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (debug) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        String userAgent = settings.getUserAgentString();
        // Appended to the default user agent, so every request from this WebView carries the
        // marker.
        userAgent += " CoGnibus";
        settings.setUserAgentString(userAgent);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // The WebView's HTTP cache is not used for loads, so images are cached only by the
        // intercept above.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Loaded last, after the clients, interfaces and settings are in place, so the first
        // `onPageFinished` and every bridge see the finished setup.
        webView.loadUrl(url);
        return webView;
    }

    @Override
    public void onDestroyView() {
        Log.v(logTag, "onDestroyView");
        super.onDestroyView();
        // Without this, a rerender arriving after the view is gone would call `render` on a
        // WebView that is being destroyed.
        loaded = false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        navigator = null;
    }

    @Override
    public void onPause() {
        Log.v(logTag, "onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.v(logTag, "onResume");
        super.onResume();
        // Re-injects state whenever the fragment returns to the foreground. For example, the
        // notification status is read again after the user comes back from system settings.
        rerenderIfLoaded();
    }

    @Override
    public void onStop() {
        Log.v(logTag, "onStop");
        super.onStop();
    }
}
