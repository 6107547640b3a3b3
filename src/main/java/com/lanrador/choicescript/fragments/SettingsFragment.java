/*
 * Shows the settings page. `render` injects three display preferences, the subscription status,
 * the login email, the app version, a platform flag and an email domain, most of them from the
 * `prefs` shared preferences. The page writes changes back through the `update` bridge as one JSON
 * object, and the fragment applies them and re-renders. Other bridges open a debug dialog, the
 * login screen and profile deletion in a browser.
 */
package com.lanrador.choicescript.fragments;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import app.util.FileIo;

import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.telvotia.o.R;

import app.billing.GameBrand;

import app.billing.UnlockSource;

import app.storage.PurchaseOverrideManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends BaseWebFragment {
    /**
     * Assigned in `onCreate`, before the view and its bridges exist, so `render` and every bridge
     * can read it.
     */
    private SharedPreferences prefs;

    private String getPref(String key) {
        return prefs.getString(key, null);
    }

    /**
     * Removes only the login marker and the purchase overrides. The stored email stays, but
     * `render` stops showing it once the marker is gone.
     */
    private void logout() {
        prefs.edit().remove("login").apply();
        PurchaseOverrideManager.getInstance(getContext()).clearOverrides();
    }

    @Override
    public String getPageName() {
        return "settings";
    }

    @Override
    public void registerInterfaces() {
        super.registerInterfaces();
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void go(String prefs) {
                try {
                    JSONObject object = new JSONObject(prefs);
                    SharedPreferences.Editor editor = SettingsFragment.this.prefs.edit();
                    for (String key : FileIo.keysOf(object)) {
                        if ("loginEmail".equals(key)) {
                            logout();
                        } else if ("subscriptionStatus".equals(key)) {
                            boolean subscribe = "subscribed".equals(object.optString("subscriptionStatus"));
                            updateSubscription(subscribe);
                        } else {
                            editor.putString(key, object.optString(key));
                        }
                    }
                    editor.apply();
                    rerenderIfLoaded();
                } catch (JSONException e) {
                    // Malformed JSON from the page is rethrown unchecked on the bridge thread.
                    throw new RuntimeException(e);
                }
            }
        }, "update");

        addJavascriptCallback("debug", new Runnable() {
            @Override
            public void run() {
                // The token request is asynchronous. Binding the listener to the activity means it
                // is dropped when that activity stops, and a failed task shows the text `FAILED`
                // instead of a token.
                FirebaseInstanceId.getInstance().getInstanceId()
                        .addOnCompleteListener(getActivity(),
                                new OnCompleteListener<InstanceIdResult>() {
                                    @Override
                                    public void onComplete(Task<InstanceIdResult> task) {
                                        String token;
                                        if (task.isSuccessful()) {
                                            InstanceIdResult result = task.getResult();
                                            token = result.getToken();
                                        } else {
                                            token = "FAILED";
                                        }
                                        runOnMainThread(new Runnable() {
                                            private void showMediationDebugger(DialogInterface dialog, int which) {
                                                AppLovinSdk.getInstance(getContext()).showMediationDebugger();
                                            }

                                            public void run() {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                                builder.setTitle("Firebase token");
                                                builder.setMessage(token);
                                                // The token is put on the clipboard as soon as the
                                                // dialog is shown, so `Copy` needs no listener and
                                                // only closes the dialog.
                                                builder.setPositiveButton("Copy", null);
                                                // Opens the ad SDK's mediation debugger.
                                                builder.setNeutralButton("Mediation Debugger", (dialog, which) -> {
                                                    showMediationDebugger(dialog, which);
                                                });
                                                builder.show();
                                                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                                clipboard.setPrimaryClip(ClipData.newPlainText("Firebase token", token));
                                            }
                                        });
                                    }
                                });
            }
        });
        addJavascriptCallback("login", new Runnable() {
            public void run() {
                // Bridge calls arrive off the main thread, so navigation is posted to the UI
                // thread.
                runOnMainThread(new Runnable() {
                    public void run() {
                        navigate(R.id.login, new Bundle());
                    }
                });
            }
        });
        addJavascriptCallback("deleteProfile", new Runnable() {
            public void run() {
                runOnMainThread(new Runnable() {
                    public void run() {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://www.google.com"));
                        startActivity(browserIntent);
                    }
                });
            }
        });
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void go(final String email) {
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        String encoded;
                        try {
                            encoded = URLEncoder.encode(email, "utf-8");
                        } catch (UnsupportedEncodingException e) {
                            throw new RuntimeException(e);
                        }
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://www.fictionhouse.example/delete-my-profile/?email=" + encoded));
                        startActivity(browserIntent);
                    }
                });
            }
        }, "deleteProfile");
    }

    @Override
    public void render() {
        String[] preferenceKeys = {"preferredBackground", "preferredZoom", "preferredAnimation"};
        for (String key : preferenceKeys) {
            // A preference never saved is injected as JavaScript `null`.
            injectString(key, getPref(key));
        }
        injectSubscriptionStatus();
        // The email is shown only while the login marker is set. Otherwise the page gets `null`.
        injectString("loginEmail", getPref("login") != null ? getPref("email") : null);
        String packageId = getContext().getPackageName();
        try {
            PackageInfo packageInfo = getContext().getPackageManager().getPackageInfo(packageId, 0);
            // The version name and code are joined with a dot, so version name `2.1` with code
            // `45` injects `2.1.45`.
            injectString("version", packageInfo.versionName + "." + packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
        // `platform` is injected for only one unlock source. For any other, the page gets no value
        // for that key.
        if (UnlockSource.getDefault() == UnlockSource.AMAZON) {
            injectString("platform", "amazon");
        }
        injectString("emailDomain", GameBrand.fromPackage(getContext()).host);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }
}
