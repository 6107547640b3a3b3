/*
 * Hosts one game in a WebView, loading its files from internal storage through an asset loader and
 * exposing native services to the page as named JavaScript interfaces. onCreate looks up the game
 * record, chooses a billing bridge by store platform, wires the ad, sound, storage and
 * notification bridges, then loads the game URL and forces a purchase restore. Native code talks
 * back to the page only through callJsFunction. A three-state mode (game, stats, achievements)
 * drives the action bar title, the options menu, Back handling and which page function is invoked;
 * it survives recreation via the saved state bundle. Links the page opens are mapped through
 * intercepts.xml and handed to other apps.
 */
package com.lanrador.choicescript.game;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.webkit.WebViewAssetLoader;

import com.telvotia.o.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import app.billing.GameCatalog;
import app.billing.UnlockSource;
import app.bridge.AdBridge;
import app.bridge.BannerAdController;
import app.bridge.FlavorBridge;
import app.bridge.RemoteConfigBridge;

public abstract class GameActivity extends AppCompatActivity {

	/**
	 * Group 1 is the id parameter up to the next ampersand; group 2 is everything after the
	 * percent-encoded utm_source equals sign inside the referrer.
	 */
	private static final Pattern MARKET_PATTERN = Pattern.compile("^market://details\\?id=([^&]*)&referrer=.*?%26utm_source%3D(.*)$");

	private enum GameMode {GAME, STATS, ACHIEVEMENTS}
	private ImageView splashView;

	/**
	 * Returns true in this class; in game mode it decides whether the action bar shows the title.
	 */
	public boolean isStatsEnabled() {
		return true;
	}

	final String logTag = getClass().getName();
	JSONObject gameData;
	private PurchaseTransferClient purchaseTransferBridge;
	BillingHandler billing = null;
	WebView webView;
	/**
	 * Holds the product ids from getProducts, filled in onCreate.
	 */
	private String[] products;
	BannerAdController bannerAd;
	private String parentName = null;
	private SoundPlayer soundPlayer;
	Map<String, String> interceptMap; // This map maps urls that want to be opened to the url the will actuall be opened (unused=no intercept)
	WebViewAssetLoader assetLoader;
	UnlockSource platform = UnlockSource.getDefault();
	/**
	 * Fixed when the instance is created from the default platform; it picks the billing bridge
	 * and enables market link rewriting.
	 */
	boolean isAmazon = platform == UnlockSource.AMAZON;
	private GameMode mode = GameMode.GAME;
	/**
	 * Billing's last-updated time taken in onCreate; onResume reloads the page when billing
	 * reports a later time.
	 */
	long lastPurchase = 0;
	private long pendingTime = 0;
	private AdBridge adController = null;

	private void switchMode(GameMode mode) {
		applyMode(mode, true);
	}

	/**
	 * With switchMode false only native UI changes, used on creation and when the page itself
	 * drives the change. supportInvalidateOptionsMenu makes onCreateOptionsMenu rebuild the menu
	 * for the new mode.
	 */
	private void applyMode(GameMode mode, boolean switchMode) {
		this.mode = mode;
		final ActionBar actionBar = getSupportActionBar();
		switch (this.mode) {
			case GAME:
				actionBar.setTitle(getTitle());
				actionBar.setDisplayShowTitleEnabled(isStatsEnabled());
				if (switchMode) callJsFunction("showStats");
				break;
			case STATS:
				actionBar.setTitle("Stats");
				actionBar.setDisplayShowTitleEnabled(true);
				if (switchMode) callJsFunction("showStats");
				break;
			case ACHIEVEMENTS:
				actionBar.setTitle("Achievements");
				actionBar.setDisplayShowTitleEnabled(true);
				if (switchMode) callJsFunction("showAchievements");
				break;
			default:
				throw new RuntimeException("Invalid mode");
		}
		supportInvalidateOptionsMenu();
	}

	/**
	 * Arguments are joined with commas and inserted verbatim, so callers must pass JavaScript
	 * literals: callJsFunction("priceCallback", "'1.99'") runs window.priceCallback('1.99'). A
	 * missing page function is skipped and a thrown error is shown in an alert. The load runs on
	 * the UI thread because bridge methods call this from other threads.
	 */
	void callJsFunction(String name, String... arguments) {
		boolean first = true;
		StringBuilder buffer = new StringBuilder();
		for (String a : arguments) {
			if (first) {
				first = false;
			}
			else {
				buffer.append(',');
			}
			buffer.append(a);
		}
		final String script = "if (window." + name + ") try {" + "window." + name + "(" + buffer.toString() + ");} catch (e) { alert(e);}";
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.v(logTag, "JsCallback: " + script);
				webView.loadUrl("javascript:" + script);
			}
		});
	}

	/**
	 * Throws RuntimeException when the game record has no gameId, so gameData must be loaded
	 * first.
	 */
	public String getGameId() {
		try {
			return gameData.getString("gameId");
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	@SuppressWarnings("unused")
	public class QueryStringBridge {
		public String query;
		@JavascriptInterface
		public String get() {
			return query;
		}
	}

	public QueryStringBridge getQueryParams() {
		QueryStringBridge queryString = new QueryStringBridge();
		// Screenshot builds force the screenshots scene; all others get a bare question mark.
		queryString.query = (platform == UnlockSource.SCREENSHOTS) ? "?forcedScene=screenshots" : "?";
		return queryString;
	}


	/**
	 * Path "/mygame/" becomes "/omnibus/mygame/index.html", which falls under the asset loader
	 * prefix set in onCreate, so the request is served from the game's local folder.
	 */
	public String getGameUrl() {
		try {
			Uri uri = Uri.parse(gameData.getString("url"));
			uri = uri.buildUpon().path("/omnibus" + uri.getPath() + "index.html").build();
			return uri.toString();
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	public String[] getProducts() {
		JSONArray productArray = gameData.optJSONArray("products");
		if (productArray == null) {
			// With no products array the game is treated as having one product, the game id
			// followed by ".adfree".
			return new String[]{gameData.optString("gameId") + ".adfree"};
		} else {
			String[] answer = new String[productArray.length()];
			for (int i = 0 ; i < productArray.length() ; i++) {
				answer[i] = productArray.optString(i);
			}
			return answer;
		}
	}

	/**
	 * Each intercept tag adds a src to dest pair. A parse error is logged and the pairs read so
	 * far are still returned.
	 */
	public Map<String, String> loadIntercepts() {
		Map<String, String> answer = new HashMap<String, String>();
		XmlResourceParser parser = getResources().getXml(R.xml.intercepts);
		try {
			while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() == XmlPullParser.START_TAG && "intercept".equals(parser.getName())) {
					answer.put(
							parser.getAttributeValue(null, "src"),
							parser.getAttributeValue(null, "dest"));
				}
				parser.next();
			}
		} catch (Exception e) {
			Log.e(logTag, "Error parsing intercepts.xml", e);
		} finally {
			parser.close();
		}
		return answer;
	}


	/**
	 * Back steps from achievements to stats to the game before leaving the activity.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onBackPressed() {
		if (mode == GameMode.ACHIEVEMENTS) {
			switchMode(GameMode.STATS);
		} else if (mode == GameMode.STATS) {
			switchMode(GameMode.GAME);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The game id comes from the launching intent and selects the catalog record that later
		// steps read.
		String gameId = getIntent().getStringExtra("gameId");
		gameData = GameCatalog.getInstance(getApplication()).findGame(gameId);

		products = getProducts();
		interceptMap = loadIntercepts();

		setContentView(R.layout.main);

		// Restores the mode written by onSaveInstanceState; applyMode runs without notifying the
		// page, which has not loaded yet.
		if (savedInstanceState != null) {
			mode = GameMode.valueOf(savedInstanceState.getString("mode", GameMode.GAME.name()));
		}
		applyMode(mode, false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		splashView = findViewById(R.id.splashScreen);
		webView = findViewById(R.id.appView);
		File cacheFile = new File(getFilesDir(), "choicescript-active/" + gameId);
		Uri url = Uri.parse(gameData.optString("url"));
		// Requests under "/omnibus" plus the game URL path are answered from
		// choicescript-active/<gameId> in internal storage, matching the URL getGameUrl builds.
		assetLoader = new WebViewAssetLoader.Builder().setDomain("www.studio.example").addPathHandler("/omnibus" + url.getPath(), new WebViewAssetLoader.InternalStoragePathHandler(this, cacheFile)).build();

		webView.setWebChromeClient(new GameWebChromeClient(this, this));
		webView.setWebViewClient(new GameWebViewClient());
		webView.addJavascriptInterface(new StorageBridge(this), "androidStorage");
		purchaseTransferBridge = new PurchaseTransferClient(this);
		webView.addJavascriptInterface(purchaseTransferBridge, "purchaseTransfer");
		webView.addJavascriptInterface(new RemoteConfigBridge(this), "androidRemoteConfig");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Lets the page set third-party cookies
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		parentName = getIntent().getStringExtra("choiceScriptParent");
		// Falls back to this activity's own class name when the launcher passed no parent.
		if (parentName == null) parentName = getLocalClassName();

		adController = new InterstitialAdBridge(this, gameId);
		// The banner must exist before refreshAdBanner below, which dereferences it.
		bannerAd = new BannerAdBridge(this, gameId);

		// Every intercept destination is checked and an escaped ampersand aborts creation with a
		// RuntimeException.
		for (String src : interceptMap.values()) {
			if (src.contains("&amp;")) {
				throw new RuntimeException("Invalid link, &amp; is forbidden: " + src);
			}
		}
		webView.addJavascriptInterface(adController, "adBridge");

		// Billing is created before refreshAdBanner because hasAdFree asks it about ownership.
		billing = isAmazon ? new PurchaseBridge(this, parentName) : new BillingBridge(this);
		lastPurchase = billing.getLastUpdated();
		billing.prepare();

		refreshAdBanner();
		webView.addJavascriptInterface(new FlavorBridge(isAmazon), "flavor");
		webView.addJavascriptInterface(getQueryParams(), "androidQueryString");
		soundPlayer = new SoundPlayer(this);
		webView.addJavascriptInterface(soundPlayer, "androidSound");
		// All interfaces are added before the first loadUrl so the page sees them on its first
		// load.
		webView.addJavascriptInterface(billing, "androidBilling");
		webView.addJavascriptInterface(new UrlSupportChecker(this), "urlSupport");
		webView.addJavascriptInterface(new NotificationScheduler(this), "notificationBridge");
		webView.addJavascriptInterface(new StatsModeBridge(), "statsMode");
		webView.addJavascriptInterface(new CloseBridge(), "closer");

		WebSettings webSettings = webView.getSettings();

		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setUserAgentString(webSettings.getUserAgentString() + " CoGnibus");
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		// Remote WebView debugging is turned on only for debuggable builds.
		boolean isDebuggable = 0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
		if (isDebuggable) {
			WebView.setWebContentsDebuggingEnabled(true);
		}

		webView.loadUrl(getGameUrl());

		// Runs after the load is requested; its result reaches the page through restoreCallback.
		billing.forceRestoreTransactions();

	}

	/**
	 * Item ids 0 (Stats) and 3 (Achievements) are the ones onOptionsItemSelected handles. Both
	 * items are shown unless the game record sets the flag to false; achievements mode gets no
	 * item.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (mode == GameMode.ACHIEVEMENTS) {
			return true;
		} else if (mode == GameMode.STATS && gameData.optBoolean("achievementsEnabled", true)) {
			MenuItem achievementMenu = menu.add(0, 3, 3, "Achievements");
			achievementMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			return true;
		} else if (mode == GameMode.GAME && gameData.optBoolean("statsScreenEnabled", true)) {
			MenuItem statsMenu = menu.add(0, 0, 0, "Stats");
			statsMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (bannerAd != null) {
			bannerAd.destroy();
		}

		if (adController != null) {
			adController.destroy();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The Up arrow acts like Back within the modes; in game mode it falls through to the
			// default handling.
			case android.R.id.home: {
				if (mode == GameMode.ACHIEVEMENTS) {
					switchMode(GameMode.STATS);
					return true;
				} else if (mode == GameMode.STATS) {
					switchMode(GameMode.GAME);
					return true;
				}
				break;
			}
			case 0: {
				switchMode(GameMode.STATS);
				return true;
			}
			case 3: {
				switchMode(GameMode.ACHIEVEMENTS);
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.v(logTag, "onPause");
		if (soundPlayer != null) {
			soundPlayer.stop();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.v(logTag, "onResume");
		// Billing is null only if onCreate failed before creating it.
		if (billing != null) {
			billing.restorePurchases();
			refreshAdBanner();
			if (lastPurchase < billing.getLastUpdated()) {
				webView.reload();
			}
		}
		// Clears every notification this app has posted once the game is in front.
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null) {
			notificationManager.cancelAll();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves WebView state with the mode so onCreate can restore the mode after recreation.
		webView.saveState(outState);
		outState.putString("mode", mode.name());
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.v(logTag, "onStart");
		if (billing != null) {
			billing.onStart();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.v(logTag, "onStop");
		if (billing != null) {
			billing.onStop();
		}
		if (soundPlayer != null) {
			soundPlayer.stop();
		}
		if (purchaseTransferBridge != null) {
			// Releases the purchase transfer connection while the activity is not visible.
			purchaseTransferBridge.unbind();
		}
	}

	private class GameWebViewClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView w, String url) {
			Log.v(logTag, "onPageFinished " + url);
			// The splash stays up until the first page finishes loading.
			webView.setVisibility(View.VISIBLE);
			splashView.setVisibility(View.GONE);
		}

		@SuppressWarnings("deprecation")
		@Override
		public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
			Uri uri = Uri.parse(url);
			// Null for anything outside the asset loader's handled paths, letting the WebView
			// fetch it normally.
			WebResourceResponse response = assetLoader.shouldInterceptRequest(uri);
			Log.v(logTag, "shouldInterceptRequest (" + (response != null) + "): " + url);
			return response;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.v(logTag, "Who should handle: " + url);
			if (url == null) {
				return true;
			}
			if ("about:blank".equals(url)) {
				return true;
			}


			// Returning true consumes navigation between game URLs, so the WebView does not reload
			// the game.
			if (url.startsWith(getGameUrl()) && view.getUrl().startsWith(getGameUrl())) {
				return true;
			}
			// Local file URLs are the only ones the WebView loads itself; everything after this
			// leaves the app.
			if (url.startsWith("file:///")) {
				return false;
			}

			if (interceptMap.containsKey(url)) {
				url = interceptMap.get(url);
				Log.v(logTag, "Intercepted: " + url);
			}

			// When isAmazon is set, market detail links are rewritten to a store web link built
			// from the two captured groups.
			if (isAmazon) {
				Log.v(logTag, "Amazon");
				Matcher matcher = MARKET_PATTERN.matcher(url);
				if (matcher.find()) {
					url = "http://www.amazon.com/gp/mas/dl/android?p=" + matcher.group(1) + "&t=ASSOCIATE_TAG&ref=" + matcher.group(2);
					Log.v(logTag, "Amazon reintercepted");
				} else {
					Log.v(logTag, "No match");
				}
			}

			if (url.startsWith("examplestudionook://")) {
				// The custom scheme prefix is 20 characters long, so what remains is the product
				// number passed to the shop intent.
				String ean = url.substring(20);
				Intent intent = new Intent();
				intent.setAction("com.bn.sdk.shop.details");
				intent.putExtra("product_details_ean", ean);
				try { startActivity(intent); } catch (ActivityNotFoundException e) { Log.e(logTag, "No app opens " + url, e); }
				return true;
			} else {
				// Any other URL goes to whichever app handles it; when none does, the failure is
				// only logged.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try { startActivity(intent); } catch (ActivityNotFoundException e) { Log.e(logTag, "No app opens " + url, e); }
				return true;
			}
		}
	}

	/**
	 * Exposed as statsMode so the stats page can ask for its mode and send the player back to the
	 * game.
	 */
	class StatsModeBridge {
		@JavascriptInterface
		public boolean get() {
			return mode == GameMode.STATS;
		}

		@JavascriptInterface
		public void redirectFromStats(
				final String scene,
				final String label,
				final String originLine) {
			runOnUiThread(new Runnable() {
				// Wraps a value in double quotes so it reaches redirectScene as a JavaScript
				// string argument.
				private String quote(String original) {
					return "\"" + original + "\"";
				}

				@Override
				public void run() {
					// Switches native UI only, since the page itself is handling the redirect via
					// redirectScene.
					applyMode(GameMode.GAME, false);
					Log.v(logTag, "DGF scene " + scene);
					Log.v(logTag, "DGF label " + label);
					Log.v(logTag, "DGF originLine " + originLine);
					callJsFunction("redirectScene", quote(scene), quote(label), quote(originLine));
				}
			});
		}


		@JavascriptInterface
		public void returnToGame() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					switchMode(GameMode.GAME);
				}
			});
		}
	}

	class CloseBridge {
		@JavascriptInterface
		public void close() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Calls the base Back handling directly, closing the activity even from stats
					// or achievements mode.
					GameActivity.super.onBackPressed();
				}
			});
		}
	}


	void refreshAdBanner() {
		Log.v(logTag, "DGF manage ad purchase " + bannerAd.isShown());
		// Owning ad-free removes the banner and destroys the interstitial controller; otherwise
		// the banner is shown if hidden. Both branches check isShown first, so repeat calls change
		// nothing.
		if (hasAdFree()) {
			if (bannerAd.isShown()) {
				Log.v(logTag, "DGF hiding banner");
				bannerAd.removeBanner();
			}
			if (adController != null) {
				adController.destroy();
			}
		} else {
			if (!bannerAd.isShown()) {
				bannerAd.showBanner();
			}
		}
	}

	/**
	 * Three routes count as ad-free: owning adfree, a screenshots build, or owning full in the
	 * game with id showdown.
	 */
	boolean hasAdFree() {
		if (billing.isPurchased("adfree")) {
			return true;
		}
		UnlockSource enabledSource = UnlockSource.getDefault();
		if (enabledSource == UnlockSource.SCREENSHOTS) {
			return true;
		}
		if ("showdown".equals(getGameId()) && billing.isPurchased("full")) {
			return true;
		}
		return false;
	}
}
