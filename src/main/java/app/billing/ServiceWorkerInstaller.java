/*
 * Brings a game's offline copy up to date from its service worker. It downloads serviceworker.js
 * and pulls CACHE_NAME and the urlsToCache array out of its text with regular expressions. If the
 * active or waiting copy on disk already holds the same text and every listed file, it stops
 * there. Otherwise it downloads each listed url into choicescript-installing/<gameId> and, once
 * the HTTP dispatcher goes idle without a failure, renames that directory to
 * choicescript-waiting/<gameId>. The installing flag keeps a second install from starting while
 * one runs; requests carry the WebView's cookies and the caller's user agent.
 */
package app.billing;

import android.content.Context;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import app.util.FileIo;

public class ServiceWorkerInstaller {
  /**
   * Captures the cache name, made of letters, digits, underscores and hyphens, that follows var
   * CACHE_NAME =.
   */
  private static final Pattern cacheNamePattern = Pattern.compile("var CACHE_NAME ?= ?\"([\\w-]+)");
  /**
   * Captures a JSON array on a single line; the lazy match ends at the first closing bracket, and
   * . does not cross newlines.
   */
  private static final Pattern urlsToCachePattern = Pattern.compile("var urlsToCache ?= ?(\\[.*?\\])");
  private static final Pattern scenesPattern = Pattern.compile("\"scenes\":\\s*(\\{[\\s\\S]+?\\})");
  /**
   * Splits a ?hash= query off a url: scenes/startup.txt?hash=abc gives scenes/startup.txt in group
   * 1.
   */
  private static final Pattern hashPattern = Pattern.compile("^(.*?)\\?hash=(.*)$");

  private final String logTag;
  private final String gameId;
  /**
   * Volatile because network callback threads reset it while callers read it.
   */
  private volatile boolean installing;
  /**
   * Optional; every notice checks it for null, and it is called on network threads.
   */
  private InstallListener listener;

  public ServiceWorkerInstaller(String gameId) {
    this.gameId = gameId;
    logTag = ServiceWorkerInstaller.class.getSimpleName() + "-" + gameId;
  }

  private void require(boolean condition, String message) {
    if (!condition) { throw new RuntimeException(message); }
  }

  /**
   * Reports failure and clears installing so a later install call can run.
   */
  private void fail() {
    if (listener != null) { listener.onFailure(); }
    installing = false;
  }

  /**
   * Returns true when every listed url exists and is non-empty under choicescript-<second
   * argument>/<gameId>; install passes the state name active or waiting as that argument.
   * File.length is 0 for both missing and empty files, so one check covers both, and the inner
   * branch only picks the log text.
   */
  private boolean isCacheComplete(File filesDir, String cacheName, String serviceWorkerText) {
    Matcher matcher = urlsToCachePattern.matcher(serviceWorkerText);
    if (!matcher.find()) {
      Log.v(logTag, cacheName + " service worker doesn't include urlsToCache");
      return false;
    }
    String urlsToCacheJson = matcher.group(1);
    try {
      JSONArray urlsToCacheArray = new JSONArray(urlsToCacheJson);
      List<String> urlsToCache = FileIo.stringsOf(urlsToCacheArray);
      for (String url : urlsToCache) {
        // The . entry and urls containing spaces are not checked on disk.
        if (".".equals(url) || url.contains(" ")) { continue; }

        Matcher hashMatcher = hashPattern.matcher(url);
        if (hashMatcher.find()) { url = hashMatcher.group(1); }

        File file = new File(filesDir, "choicescript-" + cacheName + "/" + gameId + "/" + url);
        if (file.length() == 0) {
          if (!file.exists()) {
            Log.v(logTag, file.getAbsolutePath() + " is missing");
          } else {
            Log.v(logTag, file.getAbsolutePath() + " is empty");
          }
          return false;
        }
      }
    } catch (JSONException exception) {
      Log.v(logTag, cacheName + " service worker includes invalid URLs JSON");
      return false;
    }
    return true;
  }

  public boolean isInstalling() {
    return installing;
  }

  /**
   * url is joined to file names by plain concatenation, so it must end with a slash. The method
   * returns at once, and the work runs in OkHttp callbacks.
   */
  public void install(String url, final String userAgent, final Context context) {
    if (installing) {
      Log.v(logTag, "installation in progress; skipping");
      return;
    }

    Interceptor userAgentInterceptor = new Interceptor() {
      @Override
      public Response intercept(Interceptor.Chain chain) throws IOException {
        return chain.proceed(chain.request().newBuilder()
            .header("User-Agent", userAgent)
            .build());
      }
    };

    // One client serves the worker download and every file download, so its dispatcher going idle
    // marks the end of the whole install.
    OkHttpClient client = new OkHttpClient.Builder()
        .addInterceptor(userAgentInterceptor)
        .authenticator(new HttpClientProvider.BasicAuthenticator())
        .cookieJar(new WebViewCookieJar())
        .build();

    String serviceWorkerUrl = url + "serviceworker.js";
    // Set before enqueueing, so a second call that arrives during the download is skipped.
    installing = true;
    client.newCall(new Request.Builder().url(serviceWorkerUrl).build()).enqueue(new Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        Log.e(logTag, "service worker failed to download", e);
        fail();
      }

      @Override
      public void onResponse(Call call, Response response) throws IOException {
        try {
          String serviceWorkerText = response.body().string();

          Matcher matcher = cacheNamePattern.matcher(serviceWorkerText);
          require(matcher.find(), "Service worker doesn't include a CACHE_NAME");
          String cacheName = matcher.group(1);

          File filesDir = context.getFilesDir();
          // active is checked before waiting. The first copy whose cache name and full text match
          // the download, and whose files are all present, ends the install as a success.
          String[] states = { "active", "waiting" };

          for (String state : states) {
            File file = new File(filesDir, "choicescript-" + state + "/" + gameId + "/serviceworker.js");
            if (file.exists()) {
              String serviceWorkerFileText = FileIo.readAll(new FileInputStream(file));
              Matcher serviceWorkerMatcher = cacheNamePattern.matcher(serviceWorkerFileText);
              if (serviceWorkerMatcher.find() && cacheName.equals(serviceWorkerMatcher.group(1))) {
                if (!serviceWorkerFileText.equals(serviceWorkerText)) {
                  Log.w(logTag, state + " cache seems up to date, but doesn't match downloaded text");
                } else if (isCacheComplete(filesDir, state, serviceWorkerText)) {
                  Log.v(logTag, state + " cache is up to date " + cacheName);
                  if (listener != null) { listener.onSuccess(); }
                  installing = false;
                  return;
                } else {
                  Log.w(logTag, state + " cache seems up to date, but a file is invalid");
                }
              }
            }
          }

          matcher = urlsToCachePattern.matcher(serviceWorkerText);
          require(matcher.find(), "Service worker doesn't include urlsToCache");
          String urlsToCacheJson = matcher.group(1);
          JSONArray urlsToCacheArray = new JSONArray(urlsToCacheJson);

          File installingDir = new File(filesDir, "choicescript-installing/" + gameId);
          // Leftovers of an earlier interrupted install are deleted first, so the fresh directory
          // holds only this worker's files and mkdirs can report true.
          FileIo.deleteRecursively(installingDir);

          File scenesDir = new File(installingDir, "scenes");
          require(scenesDir.mkdirs(), "Couldn't create scenes dir");

          // write serviceworker
          FileIo.writeToFile(serviceWorkerText, new File(installingDir, "serviceworker.js"));

          Set<String> knownUrls = new HashSet<String>();
          // One-element arrays let the anonymous callbacks change the flags; failed also serves as
          // the lock for the first-failure check.
          final boolean[] failed = { false };
          final boolean[] done = { false };

          Callback downloadCallback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
              // Only the first failure is reported; the calls that cancelAll ends fail here too.
              synchronized (failed) {
                if (failed[0]) { return; }
                // Responses that arrive later are ignored by the check in onResponse.
                failed[0] = true;
              }
              Log.e(logTag, "failed downloading url " + call.request().url(), e);
              client.dispatcher().cancelAll();
              fail();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
              try {
                if (failed[0]) { return; }
                if (!response.isSuccessful()) {
                  response.close();
                  throw new IOException("Status code: " + response.code());
                }
                // Only the last two path segments decide the target. A path ending in
                // scenes/startup.txt goes to scenes/startup.txt, while any other path, such as
                // lib/x.js, lands as x.js at the top of the installing directory.
                List<String> paths = call.request().url().pathSegments();
                String maybeScenes = paths.get(paths.size() - 2);
                String filename = paths.get(paths.size() - 1);
                FileOutputStream out;
                if ("scenes".equals(maybeScenes)) {
                  out = new FileOutputStream(new File(installingDir, "scenes/" + filename));
                } else {
                  out = new FileOutputStream(new File(installingDir, filename));
                }
                FileIo.copy(response.body().byteStream(), out);
                Log.v(logTag, "successfully stored " + filename);
              } catch (IOException e) {
                // Error statuses and write errors take the same path as a network failure.
                onFailure(call, e);
              }
            }
          };

          for (String path : FileIo.stringsOf(urlsToCacheArray)) {
            if (".".equals(path)) { continue; }
            knownUrls.add(path);
            // Spaces are percent-encoded before the path is appended to the base url.
            path = path.replace(" ", "%20");
            client.newCall(new Request.Builder().url(url + path).build()).enqueue(downloadCallback);
          }

          // once every queued download has finished, promote the installing dir to waiting
          client.dispatcher().setIdleCallback(new Runnable() {
            @Override
            public void run() {
              // done stops a second idle event from promoting twice, and failed stops promotion
              // after any download failed.
              if (!done[0] && !failed[0]) {
                done[0] = true;
                File waitingFile = new File(filesDir, "choicescript-waiting/" + gameId);
                try {
                  // A failure to delete the old waiting copy is only logged; the rename below then
                  // decides success.
                  FileIo.deleteRecursively(waitingFile);
                } catch (IOException ioe) {
                  Log.v(logTag, "Couldn't delete " + waitingFile, ioe);
                }
                File parentDir = waitingFile.getParentFile();
                if (!parentDir.mkdirs() && !parentDir.exists()) {
                  Log.e(logTag, "Couldn't create choicescript-waiting");
                }
                // If renameTo returns false, the install is reported as failed and the installing
                // directory stays where it is.
                if (installingDir.renameTo(waitingFile)) {
                  Log.v(logTag, "downloaded, waiting");
                  if (listener != null) {
                    listener.onSuccess();
                  }
                  installing = false;
                } else {
                  Log.e(logTag, "Couldn't promote installing to waiting");
                  fail();
                }
              }
            }
          });
        } catch (Exception e) {
          // Any error while handling the worker ends here as a failure report, including require's
          // RuntimeException, bad JSON and file errors.
          Log.e(logTag, "Failure processing serviceworker.js", e);
          fail();
        }
      }
    });
  }

  public void setListener(InstallListener listener) {
    this.listener = listener;
  }

  public interface InstallListener {
    public void onFailure();
    public void onSuccess();
  }

  /**
   * Backs OkHttp's cookies with the WebView CookieManager, so downloads send and keep the same
   * cookies as pages in the WebView.
   */
  private final class WebViewCookieJar implements CookieJar {
    private CookieManager cookieManager;

    private WebViewCookieJar() {
      cookieManager = CookieManager.getInstance();
    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
      String urlString = url.toString();

      for (Cookie cookie : cookies) {
        // Each cookie is stored in its header form under the full request url.
        cookieManager.setCookie(urlString, cookie.toString());
      }
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
      String urlString = url.toString();
      String cookiesString = cookieManager.getCookie(urlString);

      if (cookiesString != null && !cookiesString.isEmpty()) {
        // The string joins the cookies with "; ", and HttpCookie.parse reads one cookie at a time.
        List<Cookie> cookies = new ArrayList<Cookie>();

        for (String pair : cookiesString.split(";")) {
          for (HttpCookie cookie : HttpCookie.parse(pair.trim())) {
            // Each HttpCookie is turned back into text for OkHttp's parser and tied to the request
            // url.
            cookies.add(Cookie.parse(url, cookie.toString()));
          }
        }

        return cookies;
      } else {
        return Collections.emptyList();
      }
    }
  }
}
