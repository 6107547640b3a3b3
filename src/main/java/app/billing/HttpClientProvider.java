package app.billing;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import http.HttpCache;
import http.HttpChain;
import http.HttpClient;
import http.HttpCredentials;
import http.HttpInterceptor;
import http.HttpRequest;
import http.HttpResponse;

public class HttpClientProvider {
    private static volatile HttpClientProvider instance = null;

    private final HttpClient client;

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
        HttpCache cache = new HttpCache(cacheFolder, 50 * 1024 * 1024L);
        this.client = new HttpClient.Builder()
                .cache(cache)
                .addInterceptor(new AuthInterceptor())
                .build();
    }

    public HttpClient getClient() {
        return client;
    }

    public static class AuthInterceptor implements HttpInterceptor {

        @Override
        public HttpRequest intercept(HttpChain chain, HttpResponse response) throws IOException {
            String apiKey = HttpCredentials.credentials("API_USERNAME_PLACEHOLDER", "API_PASSWORD_PLACEHOLDER");

            HttpRequest requestWithUserAgent = response.request().newBuilder()
                    .header("Authorization", apiKey)
                    .build();

            return requestWithUserAgent;
        }
    }
}
