/*
 * Backs the web login page. When login succeeds, the page script calls recordLogin with the email
 * and a JSON string holding "id" and a "purchases" array. Each purchase is lowercased and stored
 * as a purchase override. The email and account id are saved in the "prefs" file, and the screen
 * pops itself off the back stack. render is empty because this page needs no injected data.
 */
package com.lanrador.choicescript.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import androidx.navigation.Navigation;

import app.storage.PurchaseOverrideManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends BaseWebFragment {
   private PurchaseOverrideManager loginStore;
   private SharedPreferences prefs;

   @Override
   public String getPageName() {
      return "login";
   }

   @Override
   public void registerInterfaces() {
      super.registerInterfaces();

      webView.addJavascriptInterface(new Object() {
         @JavascriptInterface
         public void go(String email, String json) {
            try {
               // For json {"id":"a1","purchases":["Foo.AdFree"]}, the override "foo.adfree" is
               // added and "a1" is saved under "login". Overrides added before a parse error stay
               // recorded.
               JSONObject obj = new JSONObject(json);
               String accountId = obj.getString("id");
               JSONArray purchases = obj.getJSONArray("purchases");
               for (int i = 0; i < purchases.length(); i++) {
                  String sku = purchases.getString(i).toLowerCase();
                  loginStore.addOverride(sku);
               }

               // commit writes synchronously, so the login is stored before the screen is left.
               prefs.edit()
                     .putString("email", email)
                     .putString("login", accountId)
                     .commit();

               runOnMainThread(new Runnable() {
                  @Override
                  public void run() {
                     // popBackStack must run on the main thread, while this interface method runs
                     // on the WebView's bridge thread.
                     Navigation.findNavController(getView()).popBackStack();
                  }
               });
            } catch (JSONException e) {
               // A missing "id" or "purchases" key, or malformed JSON, ends in a RuntimeException
               // that includes the raw JSON.
               throw new RuntimeException("Couldn't parse json: " + json, e);
            }
         }
      }, "recordLogin");
   }

   @Override
   public void render() {

   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // The same "prefs" file in which GameDetailsFragment stores "lastPlayed".
      prefs = getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
      loginStore = PurchaseOverrideManager.getInstance(getContext());
   }
}
