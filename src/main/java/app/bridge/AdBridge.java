package app.bridge;

import android.webkit.JavascriptInterface;

/**
 * A full-screen ad provider, registered on the game WebView as "adBridge".
 */
public interface AdBridge {
	void destroy();

	@JavascriptInterface
	void displayFullScreenAdvertisement();
}
