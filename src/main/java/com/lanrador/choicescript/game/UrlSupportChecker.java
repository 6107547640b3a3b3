/*
 * Tells the page whether an ACTION_VIEW intent for a URL has a handler other than the system
 * fallback activity.
 */
package com.lanrador.choicescript.game;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.util.List;

public class UrlSupportChecker {
    private final GameActivity activity;

    UrlSupportChecker(GameActivity activity) {
        this.activity = activity;
    }

    /**
     * Detect if a URL is supported.
     */
    @JavascriptInterface
    public boolean isSupported(String url) {
        try {
            Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

            PackageManager packageManager = activity.getPackageManager();
            // MATCH_DEFAULT_ONLY keeps only activities that accept the default category, the ones
            // startActivity could launch.
            List<ResolveInfo> possibleActivities =
                    packageManager.queryIntentActivities(urlIntent, PackageManager.MATCH_DEFAULT_ONLY);

            boolean supported = false;
            // Any one non-fallback match makes the result true; an empty list, or one holding only
            // the fallback, leaves it false.
            for (ResolveInfo resolveInfo : possibleActivities) {
                Log.v(activity.logTag, resolveInfo + "");
                ActivityInfo activityInfo = resolveInfo.activityInfo;
                if (activityInfo != null && "com.android.fallback.Fallback".equals(activityInfo.name)) {
                    // The system fallback handler does not count as support
                    continue;
                }
                supported = true;
            }
            return supported;
        } catch (Exception e) {
            Log.e(activity.logTag, "Exception while detecting URL support: " + url, e);
            return false;
        }
    }
}
