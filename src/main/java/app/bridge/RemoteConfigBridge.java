package app.bridge;

import android.app.Activity;
import android.webkit.JavascriptInterface;

/**
 * Remote config values for JavaScript, registered on the game WebView as "androidRemoteConfig".
 * A stand-in: no remote config service is served here, so every key has no remote value.
 */
public class RemoteConfigBridge {
	public RemoteConfigBridge(Activity activity) {
	}

	@JavascriptInterface
	public String get(String key) {
		return null;
	}
}
