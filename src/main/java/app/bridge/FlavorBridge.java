package app.bridge;

import android.webkit.JavascriptInterface;

/**
 * Tells JavaScript which store flavour the app is, registered on the game WebView as "flavor".
 */
public class FlavorBridge {
	private final boolean isAmazon;

	public FlavorBridge(boolean isAmazon) {
		this.isAmazon = isAmazon;
	}

	@JavascriptInterface
	public boolean isAmazon() {
		return isAmazon;
	}
}
