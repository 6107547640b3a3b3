/*
 * Wraps one AppLovin MAX interstitial ad unit for the game page. The constructor starts loading
 * the ad, JavaScript asks to show it through displayFullScreenAdvertisement, and the listener
 * methods load a new ad after one closes or fails to display. The page gets advertisementCallback
 * when an ad is hidden or fails to display, or at once when no ad can be shown. A failed load
 * retries after a growing delay. A load that completes while a display is pending shows the ad
 * then.
 */
package com.lanrador.choicescript.game;

import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.telvotia.o.R;

public class InterstitialAdBridge implements app.bridge.AdBridge, MaxAdListener
{
	protected final String tag = "AppLovinAdBridge";

	private final GameActivity activity;
	private final MaxInterstitialAd interstitialAd;
	private final String placement;
	/**
	 * Set when the page asked for an ad that could not be shown. It is volatile because JavaScript
	 * bridge calls run on a WebView background thread, not the UI thread.
	 */
	private volatile boolean displayPending = false;
	/**
	 * Counts load failures since the last successful load and sets the retry delay.
	 */
	private int retryCount;

	public InterstitialAdBridge(GameActivity activity, String placement)
	{
		this.activity = activity;
		this.placement = placement;

		String adUnitId = activity.getString( R.string.applovin_interstitial_unit );
		this.interstitialAd = new MaxInterstitialAd( adUnitId, activity );
		this.interstitialAd.setListener( this );

		// The placement is lowercased and compared with the literal insertinsertinsert; when it
		// matches, no ad is loaded.
		if ("insertinsertinsert".equals(placement.toLowerCase())) {
			Log.v(activity.logTag, "Placement not initialized. Not calling AppLovin to request an interstitial ad.");
		} else {
			this.interstitialAd.loadAd();
		}
	}

	@Override
	public void destroy()
	{
		interstitialAd.destroy();
	}

	@JavascriptInterface
	public void displayFullScreenAdvertisement() {
		// This runs on the JavaScript bridge thread, so showing the ad is posted to the UI thread.
		if (!activity.hasAdFree() && this.interstitialAd.isReady()) {
			activity.runOnUiThread( new Runnable( ) {
				@Override
				public void run() {
					Log.v(tag, "will display an interstitial ad for " + placement );
					interstitialAd.showAd( placement );
				}
			});
		} else {
			Log.v(tag, "not ready " + placement );
			// The callback fires now so the page can continue, and the pending flag lets the next
			// successful load show the ad.
			displayPending = true;
			activity.callJsFunction("advertisementCallback");
		}
	}

	@Override
	public void onAdClicked(final MaxAd ad)
	{
		Log.v(tag, "onAdClicked interstitial " + placement );
	}

	@Override
	public void onAdDisplayFailed(final MaxAd ad, final MaxError error)
	{
		Log.v(tag, "onAdDisplayFailed interstitial " + placement );
		activity.callJsFunction("advertisementCallback");
		interstitialAd.loadAd();
	}

	@Override
	public void onAdDisplayed(final MaxAd ad)
	{
		Log.v(tag, "onAdDisplayed interstitial " + placement );
	}

	@Override
	public void onAdHidden(final MaxAd ad)
	{
		Log.v(tag, "onAdHidden interstitial " + placement );
		// The page resumes once the ad closes, and a new ad is requested for the next display.
		activity.callJsFunction("advertisementCallback");
		interstitialAd.loadAd();
	}

	@Override
	public void onAdLoadFailed(final String adUnitId, final MaxError error)
	{
		Log.v(tag, "onAdLoadFailed interstitial " + placement );
		// Retry with exponential backoff, capped at 64 seconds.
		long delayMillis = (long) Math.pow( 2, Math.min( 6, ++retryCount ) ) * 1000;

		// new Handler() binds to the looper of the thread running this callback, which must have
		// one.
		new Handler().postDelayed( new Runnable()
		{
			@Override
			public void run() {
				interstitialAd.loadAd();
			}
		}, delayMillis );
	}

	@Override
	public void onAdLoaded(final MaxAd ad)
	{
		Log.v(tag, "onAdLoaded interstitial " + placement );
		// check if a call to display the ad is pending, and if so, fire it
		retryCount = 0;

		// The flag is cleared before the display call, which sets it again if the ad still cannot
		// be shown.
		if (displayPending) {
			displayPending = false;
			displayFullScreenAdvertisement();
		}
	}
}
