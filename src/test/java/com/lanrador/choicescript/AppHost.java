package com.lanrador.choicescript;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.provider.FirebaseInitProvider;
import com.lanrador.choicescript.fragments.BaseWebFragment;

import java.lang.reflect.Field;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

/**
 * Does the host's part for the app under Robolectric, as Android would: starts the app's content
 * providers, launches the activity that the manifest's MAIN/LAUNCHER intent names, finishes page
 * loads, and reads back the state that the fragments injected into their pages.
 */
public final class AppHost {
    private AppHost() {
    }

    /** The last launched activity's lifecycle (e.g. pause().resume(): the user leaves and comes back). */
    public static org.robolectric.android.controller.ActivityController<? extends Activity> controller;

    /** Forgets the process-wide singletons, as a new process would. */
    public static void reset() throws Exception {
        for (String name : new String[] {"app.billing.IapManager", "app.billing.GameCatalog",
                "app.billing.BillingManager", "app.billing.HttpClientProvider",
                "app.storage.PurchaseOverrideManager", "com.lanrador.choicescript.room.PurchaseOverrideDatabase",
                "com.lanrador.choicescript.room.FavoriteDatabase", "com.lanrador.choicescript.room.EntryDatabase"}) {
            Field field = Class.forName(name).getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        Field caches = Class.forName("app.billing.JsonCache").getDeclaredField("caches");
        caches.setAccessible(true);
        ((ConcurrentHashMap<?, ?>) caches.get(null)).clear();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static Activity launch() throws Exception {
        reset();
        return start();
    }

    /** Launches without reset(), for a test that set up the app's state (e.g. a feed's URL) first. */
    public static Activity start() throws Exception {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, app().getPackageName() + ".firebaseinitprovider");
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        controller = Robolectric.buildActivity(type, launcher).setup();
        Activity activity = controller.get();
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (at most ten seconds) until the condition holds, running the main looper meanwhile. */
    public static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        idle();
    }

    /** The resumed page fragment on screen, searched through the nested navigation hosts. */
    public static BaseWebFragment page(FragmentActivity activity) {
        return find(activity.getSupportFragmentManager().getFragments());
    }

    private static BaseWebFragment find(java.util.List<Fragment> fragments) {
        for (Fragment fragment : fragments) {
            if (!fragment.isResumed()) continue;
            if (fragment instanceof BaseWebFragment) return (BaseWebFragment) fragment;
            BaseWebFragment inner = find(fragment.getChildFragmentManager().getFragments());
            if (inner != null) return inner;
        }
        return null;
    }

    /** The page's WebView (some pages wrap it in a layout of their own). */
    public static WebView view(BaseWebFragment page) {
        android.view.View view = page.getView();
        if (view instanceof WebView) return (WebView) view;
        android.view.ViewGroup group = (android.view.ViewGroup) view;
        return (WebView) group.getChildAt(group.getChildCount() - 1);
    }

    /**
     * Runs the call on a thread of its own, as the WebView calls a page's objects (Room refuses the
     * main thread), then runs the main looper; what the call threw is thrown here.
     */
    public static <T> T background(java.util.concurrent.Callable<T> call) throws Exception {
        Object[] result = new Object[2];
        Thread thread = new Thread(() -> {
            try {
                result[0] = call.call();
            } catch (java.lang.reflect.InvocationTargetException e) {
                result[1] = e.getCause();
            } catch (Throwable e) {
                result[1] = e;
            }
        });
        thread.start();
        thread.join();
        idle();
        if (result[1] instanceof Exception) throw (Exception) result[1];
        if (result[1] != null) throw (Error) result[1];
        @SuppressWarnings("unchecked") T value = (T) result[0];
        return value;
    }

    /** The page's script calls bridge.method(args) as the WebView does: on a background thread. */
    public static Object invoke(Object bridge, String method, Object... args) throws Exception {
        for (java.lang.reflect.Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return background(() -> m.invoke(bridge, args));
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** The page's script calls object.method(args), object being one that was registered on the WebView. */
    public static Object call(WebView view, String object, String method, Object... args) throws Exception {
        return invoke(web(view).getJavascriptInterface(object), method, args);
    }

    public static Object call(BaseWebFragment page, String object, String method, Object... args) throws Exception {
        return call(view(page), object, method, args);
    }

    public static RecordingWebView web(WebView view) {
        return Shadow.extract(view);
    }

    /** The WebView's part: the page is fetched through the page's own client, then has finished loading. */
    public static BaseWebFragment loaded(BaseWebFragment page) {
        WebView view = view(page);
        String url = web(view).getLastLoadedUrl();
        android.webkit.WebResourceResponse response = web(view).getWebViewClient().shouldInterceptRequest(view, url);
        if (response == null || response.getData() == null) throw new AssertionError("No page is served for " + url);
        web(view).getWebViewClient().onPageFinished(view, url);
        idle();
        return page;
    }

    /** The page's window.injected state as the recorded scripts left it. */
    public static JSONObject injected(BaseWebFragment page) throws Exception {
        JSONObject state = new JSONObject();
        for (String script : web(view(page)).scripts) {
            if (!script.startsWith("window.injected[")) continue;
            int keyEnd = script.indexOf("] = ");
            String key = new JSONArray("[" + script.substring("window.injected[".length(), keyEnd) + "]").getString(0);
            String json = script.substring(keyEnd + 4, script.lastIndexOf("; window.injectState"));
            Object value = json.endsWith("][0]") ? new JSONArray(json.substring(0, json.length() - 3)).get(0)
                    : new JSONTokener(json).nextValue();
            state.put(key, value);
        }
        return state;
    }
}
