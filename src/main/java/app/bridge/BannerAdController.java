package app.bridge;

/**
 * Shows and removes the banner ad under the game WebView.
 */
public interface BannerAdController {
	boolean isShown();

	void showBanner();

	void removeBanner();

	void destroy();
}
