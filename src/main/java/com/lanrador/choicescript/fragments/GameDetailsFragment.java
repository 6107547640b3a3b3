/*
 * Shows one game's details page in a web view and answers the page script through named JavaScript
 * interfaces. onCreate reads the "game" argument, saves it as lastPlayed, creates the downloader
 * and the description cache, and starts a description fetch. render injects the catalog entry,
 * ownership flags and any cached description into the page, and starts installing the game files.
 * Requests that need those files go through navigateTo, which posts a GameLaunchRunnable. That
 * runnable, DownloadListener and DismissAndLaunchRunnable read this fragment's package-private
 * fields: gameInfo, url, userAgent, purchasedAdfree and gameDownloader.
 */
package com.lanrador.choicescript.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;

import app.billing.PurchaseCallback;

import app.billing.BillingManager;
import app.billing.GameCatalog;
import app.billing.IapManager;
import app.billing.JsonCache;
import app.billing.ServiceWorkerInstaller;
import app.billing.UnlockSource;

import app.util.FileIo;

import favorites.FavoriteBridge;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.lanrador.choicescript.room.EntryDatabase;
import com.telvotia.o.R;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameDetailsFragment extends BaseWebFragment {
   String gameId;
   /**
    * Created once in onCreate. The launch classes set its listener while a download is awaited and
    * clear it when the download ends or is cancelled.
    */
   ServiceWorkerInstaller gameDownloader;
   /**
    * Filled by findGame in onCreate, then replaced in render by the detailed catalog entry;
    * GameLaunchRunnable reads its "freeToWin" flag.
    */
   JSONObject gameInfo;
   /**
    * url and userAgent are saved by render so that a later launch can restart the install with the
    * same values.
    */
   String url;
   String userAgent;
   boolean purchasedAdfree;
   private JsonCache descriptionDownloader;

   /**
    * Deletes the game's saved state row off the main thread, then posts navigation to the game
    * screen. For gameId "foo" the deleted key is "PSfooPSstate".
    */
   private static class ResetProgressTask extends AsyncTask<GameDetailsFragment, Void, Void> {
      @Override
      protected Void doInBackground(final GameDetailsFragment... fragments) {
         GameDetailsFragment fragment = fragments[0];

         EntryDatabase database = EntryDatabase.getInstance(fragment.getContext());
         database.entryDao().deleteByKey("PS" + fragment.gameId + "PSstate");

         fragment.runOnMainThread(new Runnable() {
            @Override
            public void run() {
               Bundle bundle = new Bundle();
               bundle.putString("gameId", fragment.gameId);
               // navigateTo, not navigate, so the restarted game still passes the check for
               // downloaded files.
               fragment.navigateTo(R.id.game, bundle);
            }
         });

         return null;
      }
   }

   @Override
   public String getPageName() {
      return "game-details";
   }

   @Override
   public void registerInterfaces() {
      super.registerInterfaces();

      // JavaScript interface methods run on a WebView background thread. navigateTo posts its own
      // work to the main thread, so this call needs no wrapping.
      webView.addJavascriptInterface(new Object() {
         @JavascriptInterface
         public void go() {
            Bundle args = new Bundle();
            args.putString("gameId", gameId);
            navigateTo(R.id.game, args);
         }
      }, "play");

      webView.addJavascriptInterface(new Object() {
         @JavascriptInterface
         public void go() {
            runOnMainThread(new Runnable() {
               @Override
               public void run() {
                  AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                  builder.setMessage("Restart the game from the beginning? Are you sure?");
                  builder.setTitle("Start over?");
                  builder.setPositiveButton("Restart", new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialogInterface, int i) {
                        // Deleting the state must finish before the game opens, which is why the
                        // task navigates only after its delete returns.
                        new ResetProgressTask().execute(GameDetailsFragment.this);
                     }
                  });
                  builder.setNegativeButton("Cancel", null);
                  builder.show();
               }
            });
         }
      }, "restart");

      // A game whose only product is "adfree" is bought directly from the store in use. The Amazon
      // path passes the lowercased id and "adfree" separately; the other path passes one SKU, e.g.
      // gameId "Foo" gives "foo.adfree". Any other product list opens the upgrade screen. Both
      // purchase callbacks rerender whatever the outcome, so the page reflects current ownership.
      webView.addJavascriptInterface(new Object() {
         @JavascriptInterface
         public void go() {
            runOnMainThread(new Runnable() {
               @Override
               public void run() {
                  GameCatalog catalog = GameCatalog.getInstance(getActivity().getApplication());
                  JSONObject game = (JSONObject) catalog.getGamesById().get(gameId);
                  JSONArray products = game.optJSONArray("products");

                  if (products.length() == 1 && "adfree".equals(products.optString(0))) {
                     if (UnlockSource.getDefault() == UnlockSource.AMAZON) {
                        IapManager iapManager = IapManager.getInstance(getContext());
                        iapManager.purchase(gameId.toLowerCase(), "adfree", new IapManager.ResultCallback() {
                           @Override
                           public void onResult(boolean success) {
                              rerenderIfLoaded();
                           }
                        });
                     } else {
                        BillingManager manager = BillingManager.getInstance(getActivity().getApplication());
                        manager.launchPurchase(getActivity(), gameId.toLowerCase() + ".adfree", new PurchaseCallback() {
                           @Override
                           public void onPurchaseResult(BillingResult result, List<Purchase> purchases) {
                              rerenderIfLoaded();
                           }
                        });
                     }
                  } else {
                     Bundle args = new Bundle();
                     args.putString("gameId", gameId);
                     navigateTo(R.id.upgrade, args);
                  }
               }
            });
         }
      }, "purchase");

      webView.addJavascriptInterface(new Object() {
         @JavascriptInterface
         public void go() {
            runOnMainThread(new Runnable() {
               @Override
               public void run() {
                  GameCatalog catalog = GameCatalog.getInstance(getActivity().getApplication());
                  JSONObject game = (JSONObject) catalog.getGamesById().get(gameId);
                  final JSONArray products = game.optJSONArray("products");

                  final Bundle args = new Bundle();
                  args.putString("gameId", gameId);

                  // The upgrade screen always opens here; the "restore" flag is added only for
                  // games whose sole product is "adfree".
                  if (products.length() == 1 && "adfree".equals(products.optString(0))) {
                     args.putBoolean("restore", true);
                  }
                  navigateTo(R.id.upgrade, args);
               }
            });
         }
      }, "restorePurchases");

      webView.addJavascriptInterface(new Object() {
         @JavascriptInterface
         public void go(final String filters) {
            final Bundle bundle = new Bundle();
            bundle.putString("filters", filters);
            runOnMainThread(new Runnable() {
               @Override
               public void run() {
                  // navigate is used directly, so the game selection screen opens without the
                  // download check; it passes "filters" on to its search tab.
                  navigate(R.id.game_select, bundle);
               }
            });
         }
      }, "filter");

      webView.addJavascriptInterface(new Object() {
         @JavascriptInterface
         public void go(final boolean favorite) {
            FavoriteBridge favoriteBridge = new FavoriteBridge(GameDetailsFragment.this);
            favoriteBridge.go(gameId, favorite);
         }
      }, "favorite");

      // On a result, the page is first told to stop its loading indicator if it defines one. The
      // description is injected only once the page has loaded. JSON without a "description" key
      // shows an alert instead.
      webView.addJavascriptInterface(new Object() {
         @JavascriptInterface
         public void go() {
            descriptionDownloader.fetch(new JsonCache.JsonCallback() {
               @Override
               public void onJson(final JSONObject json) {
                  runOnMainThread(new Runnable() {
                     @Override
                     public void run() {
                        // cancel the load
                        evaluate(webView, "if (window.cancelDescriptionLoad) cancelDescriptionLoad();");

                        if (json.has("description")) {
                           if (loaded) {
                              injectString("fullDescription", json.optString("description"));
                           }
                        } else {
                           AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                           builder.setMessage("Sorry, we couldn't load the full description for this game.");
                           builder.setTitle("Couldn't Load Description");
                           builder.setPositiveButton("OK", null);
                           builder.show();
                        }
                     }
                  });
               }
            });
         }
      }, "loadDescription");

      webView.addJavascriptInterface(new Object() {
         @JavascriptInterface
         public void go() {
            runOnMainThread(new Runnable() {
               @Override
               public void run() {
                  Bundle args = new Bundle();
                  args.putString("gameId", gameId);
                  // Goes through navigateTo because CreditsFragment reads its page from the game's
                  // active folder, which must exist first.
                  navigateTo(R.id.credits, args);
               }
            });
         }
      }, "credits");

      webView.addJavascriptInterface(new Object() {
         @JavascriptInterface
         public void go() {
            final Bundle args = new Bundle();
            args.putString("gameId", gameId);
            runOnMainThread(new Runnable() {
               @Override
               public void run() {
                  // The hero image is fetched from the game's url, so this navigation skips the
                  // download check.
                  navigate(R.id.heroImageActivity, args);
               }
            });
         }
      }, "hero");
   }

   /**
    * Injects everything the page needs for one game. The entry is looked up by id and then
    * replaced by its detailed form, and ownership comes from whichever store UnlockSource selects.
    */
   @Override
   public void render() {
      GameCatalog catalog = GameCatalog.getInstance(getActivity().getApplication());
      gameInfo = (JSONObject) catalog.getGamesById().get(gameId);
      gameInfo = catalog.getGameDetails(gameInfo);

      injectObject("game", gameInfo);

      Set<String> purchases;
      if (UnlockSource.getDefault() == UnlockSource.AMAZON) {
         purchases = IapManager.getInstance(getContext()).getOwnedSkus();
      } else {
         purchases = BillingManager.getInstance(getContext()).getOwnedSkus();
      }

      // "showdown" checks the SKU "showdown.full"; every other game checks "<lowercased
      // id>.adfree", e.g. "Foo" gives "foo.adfree".
      purchasedAdfree = purchases.contains(("showdown".equals(gameId) ? gameId.toLowerCase() + ".full" : gameId.toLowerCase() + ".adfree"));

      JSONArray products = gameInfo.optJSONArray("products");
      // Stays true unless some listed product lacks an owned "<lowercased id>.<product>" SKU; with
      // products ["adfree"] and gameId "Foo" it checks "foo.adfree".
      boolean purchasedEverything = true;
      for (String product : FileIo.stringsOf(products)) {
         if (!purchases.contains(gameId.toLowerCase() + "." + product)) {
            purchasedEverything = false;
            break;
         }
      }

      injectBoolean("purchasedEverything", purchasedEverything);
      injectBoolean("purchasedAdfree", purchasedAdfree);

      url = gameInfo.optString("url");
      userAgent = webView.getSettings().getUserAgentString();
      // The install starts as soon as the page renders. GameLaunchRunnable later checks
      // isInstalling so it does not start a second one.
      gameDownloader.install(url, userAgent, getContext());

      // Shows the cached description right away; the fetch started in onCreate rerenders once
      // fresh JSON arrives.
      JSONObject json = descriptionDownloader.loadCachedJson();
      if (json.has("description")) {
         injectString("fullDescription", json.optString("description"));
      }
   }

   /**
    * Without arguments, none of the fields set here get values.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      if (getArguments() != null) {
         gameId = getArguments().getString("game");

         SharedPreferences prefs = getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
         prefs.edit().putString("lastPlayed", gameId).apply();

         gameDownloader = new ServiceWorkerInstaller(gameId);
         gameInfo = GameCatalog.getInstance(getActivity().getApplication()).findGame(gameId);

         // The file name is appended straight onto the game's url, so that url must end with a
         // path separator to reach the game's own folder.
         String descriptionUrl = gameInfo.optString("url") + "description.json";
         descriptionDownloader = JsonCache.get(getContext(), gameId + "-description", descriptionUrl);
         descriptionDownloader.fetch(new JsonCache.JsonCallback() {
             @Override
            public void onJson(JSONObject object) {
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        rerenderIfLoaded();
                    }
                });
             }
         });
      }
   }

   /**
    * Swaps in a finished download. When "choicescript-waiting/<gameId>" exists, the old active
    * copy is removed first so the rename has no existing folder in its way, and mkdirs creates
    * "choicescript-active" on the first swap. The active folder is returned whether or not a swap
    * happened, and callers check whether it exists.
    */
   final File rotateWaitingToActive() {
      Context context = getContext();
      File filesDir = context.getFilesDir();
      File waitingFolder = new File(filesDir, "choicescript-waiting/" + gameId);
      File activeFolder = new File(filesDir, "choicescript-active/" + gameId);

      if (waitingFolder.exists()) {
         try {
            FileIo.deleteRecursively(activeFolder);
            activeFolder.getParentFile().mkdirs();
            waitingFolder.renameTo(activeFolder);
         } catch (IOException e) {
            Log.wtf(getClass().getSimpleName(), "Couldn't rotate waiting to active", e);
         }
      }
      return activeFolder;
   }

   final void navigateTo(int requestId, Bundle args) {
      // Every launch that needs game files is posted to the main thread as a GameLaunchRunnable.
      runOnMainThread(new GameLaunchRunnable(this, requestId, args));
   }
}
