package app.billing;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.FileIo;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * JsonCache represents a file on the server that is stored locally. If the local copy is newer than the server, the
 * local copy is used instead.
 */
public class JsonCache
{
    /**
     * Who wants to know when we have JSON.
     */
    public static interface JsonCallback
    {
        void onJson(JSONObject json);
    }

    /**
     * The final URL is this prefix plus the brand key plus ".js". For example, GAMES under HG
     * gives ".../ios-bestselling/hg.js".
     */
    public enum FeedType
    {
        GAMES("https://www.alpha-studio.example/api/ios-bestselling/"),
        RATINGS("https://www.alpha-studio.example/api/ratings/");

        final String url;

        private FeedType(String url)
        {
            this.url = url;
        }
    }

    /**
     * Name used to lookup the file in the cache and app assets (something like "games", "ratings", etc.).
     */
    private final String name;

    /**
     * A cache of JsonCache objects.
     */
    private static ConcurrentHashMap<String, JsonCache> caches = new ConcurrentHashMap<>();

    /**
     * Location from which to load JSON.
     */
    private final String url;

    /**
     * Whether we're currently refreshing.
     */
    private volatile boolean refreshing;

    /**
     * Callbacks to notify once we're done.
     */
    private volatile ArrayList<JsonCallback> pendingCallbacks = new ArrayList<>();

    /**
     * TAG for log messages.
     */
    private final String tag;

    /**
     * Application context, so that no Activity object is held on to.
     */
    private final Context appContext;

    /**
     * Private constructor.
     */
    private JsonCache(Context context, String name, String url)
    {
        this.appContext = context.getApplicationContext();
        this.name = name;
        this.tag = JsonCache.class.getSimpleName() + "-" + name;
        this.url = url;
    }

    /**
     * Notify callbacks we have new JSON.
     */
    private void notifyCallbacks(JSONObject json)
    {
        // The list is swapped before refreshing is cleared. A fetch made while callbacks run goes
        // into the new list and starts its own request.
        ArrayList<JsonCallback> callbacks;
        synchronized(this)
        {
            callbacks = pendingCallbacks;
            pendingCallbacks = new ArrayList<>();
            refreshing = false;
        }
        for(JsonCallback callback : callbacks)
        {
            if(callback != null) callback.onJson(json);
        }
    }

    /**
     * Gets a (cached, if possible) JsonCache for a particular type.
     */
    public static JsonCache forType(Context context, FeedType type)
    {
        return get(context, type.name().toLowerCase(),
                type.url + GameBrand.getBrandKey(context) + ".js");
    }

    /**
     * Either gets the object from the cache or, if not in the cache, creates it.
     */
    public static JsonCache get(Context context, String name, String url)
    {
        // This is a lock-free fast path. The url only matters when the instance is created, and
        // later calls with another url get the existing one.
        JsonCache cache = caches.get(name);
        if(cache != null) return cache;

        synchronized(JsonCache.class)
        {
            cache = caches.get(name);
            if(cache == null)
            {
                cache = new JsonCache(context, name, url);
                caches.put(name, cache);
            }
            return cache;
        }
    }

    /**
     * Tries to load JSON synchronously from some kind of cache.
     */
    public JSONObject loadCachedJson()
    {
        // The bundled asset comes first, falling back to {"lastmod": 0} if it is missing or
        // unparsable. The files-dir copy wins only with a strictly larger lastmod. Never returns
        // null.
        JSONObject result;
        try
        {
            InputStream assetStream = appContext.getAssets().open(name + ".json");
            result = new JSONObject(FileIo.readAll(assetStream));
        }
        catch(Exception e)
        {
            Log.v(tag, "hardcoded file is missing");
            try
            {
                result = new JSONObject("{\"lastmod\": 0}");
            }
            catch(JSONException e1)
            {
                throw new RuntimeException(e1);
            }
        }

        try
        {
            File cachedFile = new File(appContext.getFilesDir(), name + ".json");
            if(!cachedFile.exists())
            {
                Log.v(tag, "cached file is missing");
                return result;
            }
            final JSONObject cachedResult = new JSONObject(FileIo.readAll(new FileInputStream(cachedFile)));

            // A missing lastmod counts as 0, and a tie keeps the bundled asset.
            if(result.optInt("lastmod", 0) >= cachedResult.optInt("lastmod", 0))
            {
                Log.v(tag, "hardcoded newer than cached");
                return result;
            }
            Log.v(tag, "cached newer than hardcoded");
            result = cachedResult;
        }
        catch(Exception e1)
        {
            // ignore this, means the cached result couldn't be read or is corrupted
        }
        return result;
    }

    /**
     * Fetches JSON from the server, storing it in the cache.
     */
    public void fetch(final JsonCallback callback)
    {
        // The callback is queued before the refreshing check, so callers arriving mid-refresh are
        // served by the single in-flight request.
        synchronized(this)
        {
            pendingCallbacks.add(callback);
            if(refreshing) return;

            refreshing = true;
        }
        Log.v(tag, "refreshing");
        HttpClientProvider.getInstance(appContext).getClient().newCall(
                new Request.Builder().url(url).addHeader("cache-control", "max-age=0").build()).enqueue(new Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                Log.e(tag, "error downloading", e);
                // Network failure falls back to the local copy, so callbacks always receive an
                // object.
                notifyCallbacks(loadCachedJson());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                JSONObject localResult = loadCachedJson();
                try
                {
                    // A non-200 status is handled like any other error, so the local copy is
                    // delivered.
                    if(response.code() != 200)
                    {
                        response.close();
                        throw new RuntimeException("Status code: " + response.code());
                    }
                    String downloadedJson = response.body().string();
                    JSONObject downloadedResult = new JSONObject(downloadedJson);
                    // The server copy is stored only when strictly newer. When the lastmod values
                    // are equal, nothing is written.
                    if(localResult.optInt("lastmod", 0) >= downloadedResult.optInt("lastmod", 0))
                    {
                        // if local result is same or newer, just use it
                        Log.v(tag, "local newer or equal to server version");
                        notifyCallbacks(localResult);
                    }
                    else
                    {
                        Log.v(tag, "remote newer than local version");
                        File file = new File(appContext.getFilesDir(), name + ".json");
                        FileOutputStream out = new FileOutputStream(file);
                        // The file is written before callbacks run, so a later loadCachedJson sees
                        // the new copy.
                        FileIo.copy(new ByteArrayInputStream(downloadedJson.getBytes()), out);
                        notifyCallbacks(downloadedResult);
                    }
                }
                catch(Exception e)
                {
                    Log.e(tag, "Couldn't refresh", e);
                    // Parse and write errors both end here, and the local copy is delivered.
                    notifyCallbacks(localResult);
                }
            }
        });
    }
}
