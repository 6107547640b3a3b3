/*
 * Holds one shared OkHttp client for the app, built on first use with a response cache in the
 * external cache directory and an authenticator that answers authentication challenges with Basic
 * credentials.
 */
package app.billing;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import okhttp3.Authenticator;
import okhttp3.Cache;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

public class HttpClientProvider {
    /**
     * Volatile so the unlocked check in getInstance never sees a half-built provider.
     */
    private static volatile HttpClientProvider instance = null;

    private final OkHttpClient client;

    /**
     * The context from the first call picks the cache directory; later contexts are ignored.
     */
    public static HttpClientProvider getInstance(Context context) {
        // Thread-safe double checked locking singleton pattern.
        if (instance == null) {
            synchronized (HttpClientProvider.class) {
                if (instance == null) {
                    instance = new HttpClientProvider(context);
                }
            }
        }

        return instance;
    }

    private HttpClientProvider(Context context) {
        File cacheFolder = new File(context.getExternalCacheDir(), "okhttp");
        // 50 * 1024 * 1024 = 52,428,800 bytes, the most OkHttp keeps on disk before evicting.
        Cache cache = new Cache(cacheFolder, 50 * 1024 * 1024L);
        this.client = new OkHttpClient.Builder()
                .cache(cache)
                .authenticator(new BasicAuthenticator())
                .build();
    }

    public OkHttpClient getClient() {
        return client;
    }

    /**
     * OkHttp calls authenticate after a 401 response and retries with the request it returns,
     * which repeats the original with an Authorization header added.
     */
    public static class BasicAuthenticator implements Authenticator {

        @Override
        public Request authenticate(Route route, Response response) throws IOException {
            String credentials = Credentials.basic("API_USERNAME_PLACEHOLDER", "API_PASSWORD_PLACEHOLDER");

            return response.request().newBuilder()
                    .header("Authorization", credentials)
                    .build();
        }
    }
}
