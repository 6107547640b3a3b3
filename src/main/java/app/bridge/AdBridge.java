package app.bridge;

/**
 * A full-screen ad provider, registered on the game WebView as "adBridge".
 */
public interface AdBridge {
	void destroy();
}
