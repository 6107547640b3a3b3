package com.lanrador.choicescript.fragments;

import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.webkit.WebViewAssetLoader;

import java.io.File;

public class CreditsFragment extends Fragment {
   private String gameId;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      Bundle args = getArguments();
      if (args != null) {
         gameId = args.getString("gameId");
      }
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {
      File root = new File(getContext().getFilesDir(), "choicescript-active/" + gameId);

      // The path handler serves only paths that begin with this prefix, so files are looked up
      // relative to the game's active folder: "/omnibus/<gameId>/credits.html" maps to
      // root/credits.html.
      final WebViewAssetLoader loader = new WebViewAssetLoader.Builder()
          .setDomain("www.studio.example")
          .addPathHandler("/omnibus/" + gameId + "/", new WebViewAssetLoader.InternalStoragePathHandler(getActivity(), root))
          .build();

      String url = "https://www.studio.example/omnibus/" + gameId + "/credits.html?embedded=1";

      WebView webview = new WebView(getContext());
      webview.setWebViewClient(new WebViewClient() {
         @Override
         public WebResourceResponse shouldInterceptRequest(WebView view, String inputUrl) {
            // The loader returns null for URLs outside its domain and path, which lets the WebView
            // fetch those itself.
            return loader.shouldInterceptRequest(Uri.parse(inputUrl));
         }
      });
      WebSettings settings = webview.getSettings();
      settings.setJavaScriptEnabled(true);
      // Remote inspection of web contents is turned on only when the app is built debuggable.
      if ((getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
         WebView.setWebContentsDebuggingEnabled(true);
      }
      // The page sees the default user agent with " CoGnibus" appended on every request.
      settings.setUserAgentString(settings.getUserAgentString() + " CoGnibus");
      settings.setJavaScriptCanOpenWindowsAutomatically(true);
      // LOAD_NO_CACHE makes the WebView reread the page instead of reusing a cached copy, so the
      // contents of the active folder are what gets shown.
      settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
      webview.loadUrl(url);

      return webview;
   }
}
