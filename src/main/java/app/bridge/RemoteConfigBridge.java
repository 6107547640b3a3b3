package app.bridge;

import android.app.Activity;
import android.webkit.JavascriptInterface;

/**
 * Remote config values for JavaScript, registered on the game WebView as "androidRemoteConfig".
 * No remote config source is built in, so every key has no remote value.
 */
public class RemoteConfigBridge {
	public RemoteConfigBridge(Activity activity) {
	}

	@JavascriptInterface
	public String get(String key) {
		return null;
	}
}
