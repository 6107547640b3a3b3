/*
 * Manages one AppLovin MAX banner for a GameActivity. showBanner builds the banner view, sizes it
 * to full width and the banner_height dimension, adds it to the main layout and requests an ad.
 * removeBanner destroys the view and detaches it. The shown flag records whether a banner is
 * attached, and isShown reports it. Load and display failures are only logged, and the other ad
 * events are ignored.
 */
package com.lanrador.choicescript.game;

import android.util.Log;
import android.view.ViewGroup;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.telvotia.o.R;

public class BannerAdBridge implements app.bridge.BannerAdController {
    /**
     * Uses the runtime class name, so subclasses log under their own name.
     */
    protected final String tag = getClass().getSimpleName();
    final GameActivity activity;
    private final String placement;
    private MaxAdView bannerView;
    boolean shown;

    BannerAdBridge(GameActivity activity, String placement) {
        this.activity = activity;
        this.placement = placement;
    }

    @Override
    public boolean isShown() {
        return shown;
    }

    @Override
    public void removeBanner() {
        // The view is destroyed, then removed from whatever parent holds it, then the reference is
        // cleared so a later destroy() skips it.
        bannerView.destroy();
        ((ViewGroup)bannerView.getParent()).removeView(bannerView);
        bannerView=null;
        shown=false;
    }

    @Override
    public void showBanner() {
        ViewGroup layout = activity.findViewById(R.id.mainLayout);
        int height = activity.getResources().getDimensionPixelSize(R.dimen.banner_height);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        bannerView = new MaxAdView(activity.getString(R.string.applovin_banner_unit), activity);
        bannerView.setPlacement(placement);
        bannerView.setLayoutParams(params);
        bannerView.setListener(new MaxAdViewAdListener() {
            @Override
            public void onAdExpanded(final MaxAd maxAd) {}
            @Override
            public void onAdCollapsed(final MaxAd maxAd) {}
            @Override
            public void onAdLoaded(final MaxAd maxAd) {}
            @Override
            public void onAdDisplayed(final MaxAd maxAd) {}
            @Override
            public void onAdHidden(final MaxAd maxAd) {}
            @Override
            public void onAdClicked(final MaxAd maxAd) {}
            @Override
            public void onAdLoadFailed(final String s, final MaxError maxError) {
                Log.e(tag, "onAdLoadFailed: " + maxError);
            }
            @Override
            public void onAdDisplayFailed(final MaxAd maxAd, final MaxError maxError) {
                Log.e(tag, "onAdDisplayFailed: " + maxError);
            }
        });
        layout.addView(bannerView);
        // When the placement is the literal INSERTINSERTINSERT, the view is still added and shown
        // is set, but no ad is requested.
        if (!"INSERTINSERTINSERT".equals(placement)) {
            bannerView.loadAd();
        }
        shown=true;
    }

    @Override
    public void destroy() {
        if (bannerView != null) {
            bannerView.destroy();
        }
    }
}
