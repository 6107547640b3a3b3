/*
 * Reads the cached games and ratings feeds and turns them into what the app shows. Those outputs
 * are a map of games marked with ranks, ratings, favorite, purchased, price and new flags,
 * per-game details with an ordered list of similar games, and the sku lists used for store
 * purchases. getGamesById is the hub: it merges the games feed, the ratings feed, the favorites
 * database and the owned skus of whichever store UnlockSource selects, and getGameDetails builds
 * on its output. Every read goes back to JsonCache, so results reflect the last cached feeds, and
 * refresh re-fetches every feed type and reports back through its callback.
 */
package app.billing;

import android.content.Context;
import android.text.format.DateUtils;

import com.lanrador.choicescript.room.FavoriteDatabase;

import app.storage.Favorite;
import app.util.FileIo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameCatalog {
  /**
   * Declared volatile so the double-checked locking in getInstance never hands out a partly built
   * object.
   */
  private volatile static GameCatalog instance;
  /**
   * Holds the application context, taken in the constructor so the shared instance does not keep
   * an Activity alive.
   */
  private final Context context;

  private GameCatalog(Context context) {
    this.context = context.getApplicationContext();
  }

  /**
   * Gives the ratings used for games the ratings feed lacks: counters rated0 through rated10 and
   * count at zero, plus fixed weighted and average values. A new object is built on each call, so
   * each game gets its own.
   */
  private JSONObject createDefaultRatings() throws JSONException {
    JSONObject ratings = new JSONObject();
    for (int i = 0; i < 11; i++) {
      ratings.put("rated" + i, 0);
    }
    ratings.put("count", 0);
    ratings.put("weighted", 5.8);
    ratings.put("average", "8.77");
    return ratings;
  }

  /**
   * Collects a game's authors into a set so getGameDetails can intersect two games' author lists;
   * a game without an authors array throws JSONException.
   */
  private Set<String> getAuthors(JSONObject game) throws JSONException {
    Set<String> authors = new HashSet<String>();

    for (String author : FileIo.stringsOf(game.getJSONArray("authors"))) {
      authors.add(author);
    }

    return authors;
  }

  /**
   * In the double-checked locking, the first null check keeps later calls free of the lock. The
   * second check stops two threads that both saw null from building two instances. Once the
   * instance exists, the context passed to later calls is ignored.
   */
  public static GameCatalog getInstance(Context context) {
    if (instance == null) {
      synchronized (GameCatalog.class) {
        if (instance == null) {
          instance = new GameCatalog(context);
        }
      }
    }

    return instance;
  }

  /**
   * Orders games of one series by their number relative to pivot, wrapping around. With four
   * feeders the modulus is 5; for pivot 2 the numbers 1, 3, 4, 5 map to 4, 1, 2, 3, so the order
   * becomes 3, 4, 5, then 1. Two different numbers that differ by less than the modulus never fold
   * onto the same key.
   */
  private void sortBySeries(ArrayList<JSONObject> feeders, final String series,
      final int pivot) {
    final int modulus = feeders.size() + 1;
    Collections.sort(feeders, new Comparator<JSONObject>() {
      @Override
      public int compare(JSONObject lhs, JSONObject rhs) {
        int a = lhs.optJSONObject("series").optInt(series);
        int b = rhs.optJSONObject("series").optInt(series);
        // Java's % keeps the sign of the dividend, so a negative remainder is shifted up into 0 to
        // modulus-1.
        a = (a - pivot) % modulus;
        if (a < 0) {
          a += modulus;
        }
        b = (b - pivot) % modulus;
        if (b < 0) {
          b += modulus;
        }
        return a - b;
      }
    });
  }

  /**
   * Scans the games feed in order and returns the first game whose gameId matches, or null; gameId
   * must not be null because equals is called on it.
   */
  public JSONObject findGame(String gameId) {
    JSONArray catalog = getGames();
    try {
      for (int i = 0; i < catalog.length(); i++) {
        JSONObject game = catalog.getJSONObject(i);
        if (gameId.equals(game.optString("gameId"))) {
          return game;
        }
      }
      return null;
    } catch (JSONException je) {
      throw new RuntimeException(je);
    }
  }

  /**
   * Rebuilds a url-to-gameId map on every call. If two games share a url the later one wins, a
   * game missing url or gameId aborts with a RuntimeException, and an unknown url returns null.
   */
  public String getGameIdByUrl(String url) {
    try {
      Map<String,String> mapping = new HashMap<String,String>();
      JSONArray catalog = getGames();
      for (int i = 0; i < catalog.length(); i++) {
        JSONObject game = catalog.getJSONObject(i);
        mapping.put(game.getString("url"), game.getString("gameId"));
      }
      return mapping.get(url);
    } catch (JSONException je) {
      throw new RuntimeException(je);
    }
  }

  /**
   * Returns the catalog products as sku strings, e.g. cos.sd4.adfree
   */
  public List<String> getPurchaseSkus() {
    List<String> skus = new ArrayList<String>();
    try {
      JSONArray games = getGames();
      for (int i = 0; i < games.length(); i++) {
        JSONObject game = games.getJSONObject(i);
        // Ids are lower-cased before joining: gameId Sd4 with products adfree and hints gives
        // sd4.adfree and sd4.hints. A game with no products array gets only its adfree sku, and
        // skipOnce adds a skiponce sku in either case.
        String gameId = game.getString("gameId").toLowerCase();
        JSONArray products = game.optJSONArray("products");
        if (products == null) {
          skus.add(gameId + ".adfree");
        } else {
          for (int j = 0; j < products.length(); j++) {
            String sku = gameId + "." + products.getString(j);
            skus.add(sku);
          }
        }
        if (game.optBoolean("skipOnce")) {
          skus.add(gameId + ".skiponce");
        }
      }
    } catch (JSONException je) {
      throw new RuntimeException();
    }

    return skus;
  }

  /**
   * A cached games feed without a games array becomes a RuntimeException.
   */
  public JSONArray getGames() {
    JsonCache cache = JsonCache.forType(context, JsonCache.FeedType.GAMES);
    JSONObject catalog = cache.loadCachedJson();

    try {
      return catalog.getJSONArray("games");
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Similars are built in this order: games in the same series in series order, starting after
   * this game's number, then games sharing an author sorted by rank, then ids listed under
   * "similars" that the catalog holds and that are not already picked. The
   * result is a copy; the input game gets no "similars" key.
   */
  public JSONObject getGameDetails(JSONObject game) {
    try {
      // Makes a deep copy by serializing and reparsing, so adding similars never touches the
      // passed-in game.
      JSONObject result = new JSONObject(game.toString());
      String gameId = game.getString("gameId");

      Set<String> pickedGameIds = new HashSet<String>();
      JSONArray similars = new JSONArray();
      // gamesById is the pool all three passes draw from, and it supplies the rank that the author
      // and listed passes sort by.
      Map<String,JSONObject> gamesById = getGamesById();

      // games in the same series, if any
      if (game.has("series")) {
        // the last series key wins; each series number must be an int
        String seriesTag = null;
        int seriesNumber = 0;
        for (String series : FileIo.keysOf(game.optJSONObject("series"))) {
          seriesTag = series;
          seriesNumber = game.getJSONObject("series").getInt(series);
        }

        // Collects every other game that carries the same series key, whatever its number.
        ArrayList<JSONObject> seriesFeeders = new ArrayList<JSONObject>();
        for (JSONObject feeder : gamesById.values()) {
          JSONObject series = feeder.optJSONObject("series");
          if (series != null && series.has(seriesTag) &&
              !gameId.equals(feeder.getString("gameId"))) {
            seriesFeeders.add(feeder);
          }
        }

        sortBySeries(seriesFeeders, seriesTag, seriesNumber);
        for (JSONObject feeder : seriesFeeders) {
          similars.put(feeder);
          pickedGameIds.add(feeder.getString("gameId"));
        }
      }

      Set<String> authors = getAuthors(game);
      ArrayList<JSONObject> fellowAuthors = new ArrayList<JSONObject>();
      for (JSONObject candidate : gamesById.values()) {
        String candidateId = candidate.getString("gameId");
        if (!gameId.equals(candidateId) &&
            !pickedGameIds.contains(candidateId)) {
          Set<String> candidateAuthors = getAuthors(candidate);

          // retainAll on the candidate's own set leaves only shared authors; any one author in
          // common makes the candidate a fellow.
          candidateAuthors.retainAll(authors);
          if (!candidateAuthors.isEmpty()) {
            fellowAuthors.add(candidate);
          }
        }
      }

      // RankComparator sorts ascending, and getGamesById gives earlier catalog entries higher
      // ranks, so later catalog entries come first here.
      RankComparator rankComparator = new RankComparator();
      Collections.sort(fellowAuthors, rankComparator);
      for (JSONObject fellow : fellowAuthors) {
        similars.put(fellow);
        pickedGameIds.add(fellow.getString("gameId"));
      }

      // Pick similars from the catalog's "similars" list
      ArrayList<JSONObject> otherSimilars = new ArrayList<JSONObject>();
      JSONArray similarsIds = game.optJSONArray("similars");
      if (similarsIds == null) {
        similarsIds = new JSONArray();
      }
      for (String similarId : FileIo.stringsOf(similarsIds)) {
        // Skips unknown ids and games already picked by the series or author passes.
        if (!pickedGameIds.contains(similarId) && gamesById.containsKey(similarId)) {
          otherSimilars.add(gamesById.get(similarId));
        }
      }

      Collections.sort(otherSimilars, rankComparator);
      for (JSONObject otherSimilar : otherSimilars) {
        similars.put(otherSimilar);
      }

      result.put("similars", similars);
      return result;
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Maps store skus to their Amazon form for games that list mangledAmazonSkus. An entry adfree:
   * adfree2 under gameId Sd4 maps sd4.adfree to sd4.adfree2. Only the game id is lower-cased, not
   * the sku parts.
   */
  public Map<String, String> getAmazonSkuMap() {
    Map<String, String> skuMap = new HashMap<String, String>();

    try {
      JSONArray games = getGames();
      for (int i = 0; i < games.length(); i++) {
        JSONObject game = games.getJSONObject(i);
        String gameId = game.getString("gameId").toLowerCase();
        JSONObject mangledAmazonSkus = game.optJSONObject("mangledAmazonSkus");
        
        if (mangledAmazonSkus != null) {
          for (String googPlaySku : FileIo.keysOf(mangledAmazonSkus)) {
            String amazonNormalSku = mangledAmazonSkus.getString(googPlaySku);
            skuMap.put(gameId + "." + googPlaySku, gameId + "." + amazonNormalSku);
          }
        }
      }
    } catch (JSONException je) {
      throw new RuntimeException();
    }

    return skuMap;
  }

  /**
   * Marks up every game of the feed and indexes it by gameId. Rank counts down from the feed
   * length, and ratings are copied from the ratings feed or defaulted. The favorite, purchased,
   * price and new fields come from the database, the store and the release date. The objects
   * returned by getGames are changed in place.
   */
  public Map<String, JSONObject> getGamesById() {
    try {
      Map<String, JSONObject> result = new HashMap<String, JSONObject>();
      JSONArray games = getGames();
      JSONObject ratings = getRatings();

      Set<String> skus;
      // Owned skus come from whichever store UnlockSource selects, and every purchase and price
      // check below uses this one set.
      if (UnlockSource.getDefault() == UnlockSource.AMAZON) {
        skus = IapManager.getInstance(context).getOwnedSkus();
      } else {
        skus = BillingManager.getInstance(context).getOwnedSkus();
      }

      Set<String> favoriteGames = new HashSet<String>();
      FavoriteDatabase db = FavoriteDatabase.getInstance(context);
      List<Favorite> favoritesList = db.favoriteDao().getAll();
      // Favorites become a set of ids so each game's check is a set lookup.
      for (Favorite favorite : favoritesList) {
        favoriteGames.add(favorite.getGameId());
      }

      // The pattern has no time part and parses in the default time zone; a releaseDate in another
      // shape throws ParseException, which becomes a RuntimeException.
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
      JSONObject[] gamesByRating = new JSONObject[games.length()];
      for (int i = 0; i < games.length(); i++) {
        JSONObject game = games.getJSONObject(i);
        gamesByRating[i] = game;
        // With 10 games, the first entry gets rank 10 and the last gets rank 1.
        game.put("rank", games.length() - i);
        String gameId = game.getString("gameId");
        JSONObject gameRatings = ratings.optJSONObject(gameId);
        if (gameRatings == null) {
          game.put("ratings", createDefaultRatings());
        } else {
          // Copied by reparsing, so the rating rank added below lands on this game's copy and not
          // on the ratings feed object.
          game.put("ratings", new JSONObject(gameRatings.toString()));
        }
        if (favoriteGames.contains(gameId)) {
          game.put("favorite", true);
        }
        JSONArray products = game.optJSONArray("products");
        if (products == null) {
          products = new JSONArray();
          // A game without products is treated as selling adfree alone, and that default is
          // written back onto the game so callers see it.
          products.put(0, "adfree");
          game.put("products", products);
        }
        for (int j = 0; j < products.length(); j++) {
          String product = products.getString(j);
          String datSku = gameId.toLowerCase() + "." + product;
          // Owning any single product marks the game purchased.
          if (skus.contains(datSku)) {
            game.put("purchased", true);
            break;
          }
        }

        String adfree = gameId.toLowerCase() + "." + "adfree";
        // A price is set only while adfree is unowned, and only when the store returns a price for
        // it.
        if (!skus.contains(adfree)) {
          String adfreeValue = null;

          if (UnlockSource.getDefault() == UnlockSource.AMAZON) {
            adfreeValue = IapManager.getInstance(context).getPrice(gameId.toLowerCase(), "adfree");
          } else {
            adfreeValue = BillingManager.getInstance(context).getSkuPrice(adfree);
          }

          if (adfreeValue != null) {
            game.put("price", adfreeValue);
          }
        }

        String releaseDateString = game.getString("releaseDate");
        Date releaseDate = dateFormat.parse(releaseDateString);
        // A release date in the future gives a negative difference, so it also counts as new.
        Date now = new Date();
        // Games released within the last week are flagged new.
        if (now.getTime() - releaseDate.getTime() < DateUtils.WEEK_IN_MILLIS) {
          game.put("new", true);
        }
        result.put(gameId, game);
      }

      // Sorts ascending by weighted rating, so the lowest gets rating rank 0 and the highest gets
      // length-1. A missing weighted reads as NaN, which Double.compare puts last. This rank lives
      // inside ratings and is separate from the catalog rank set above.
      Arrays.sort(gamesByRating, new Comparator<JSONObject>() {
        @Override
        public int compare(JSONObject lhs, JSONObject rhs) {
          return Double.compare(lhs.optJSONObject("ratings").optDouble("weighted"), rhs.optJSONObject("ratings").optDouble("weighted"));
        }
      });
      for (int i = 0; i < gamesByRating.length; i++) {
        gamesByRating[i].optJSONObject("ratings").put("rank", i);
      }

      return result;
    } catch (JSONException | ParseException je) {
      throw new RuntimeException(je);
    }
  }

  /**
   * A ratings feed without a ratings object yields an empty object, so every game then falls back
   * to default ratings.
   */
  public JSONObject getRatings() {
    JsonCache cache = JsonCache.forType(context, JsonCache.FeedType.RATINGS);
    JSONObject wrapper = cache.loadCachedJson();
    JSONObject ratings = wrapper.optJSONObject("ratings");
    return ratings == null ? new JSONObject() : ratings;
  }

  /**
   * Fetches every feed type, and each feed's arrival runs callback at once and hands it to the
   * store again. The store is also asked to run it when skus are ready, so callback can run
   * several times. A null callback is skipped here but still passed on.
   */
  public void refresh(final Runnable callback) {
    for (JsonCache.FeedType ft : JsonCache.FeedType.values()) {
      JsonCache.forType(context, ft).fetch(new JsonCache.JsonCallback() {
        @Override
        public void onJson(JSONObject json) {
          if (callback != null) { callback.run(); }
          if (UnlockSource.getDefault() == UnlockSource.AMAZON) {
            IapManager.getInstance(context).reloadProducts(callback);
          } else {
            BillingManager.getInstance(context).onSkuDetailsReady(callback);
          }
        }
      });
    }

    if (UnlockSource.getDefault() == UnlockSource.AMAZON) {
      IapManager.getInstance(context).whenSkusReady(callback);
    } else {
      BillingManager.getInstance(context).runIfSkuDetailsLoaded(callback);
    }
  }

  /**
   * Sorts ascending by the rank set in getGamesById; a missing rank reads as 0.
   */
  private static class RankComparator implements Comparator<JSONObject> {
    @Override
    public int compare(JSONObject lhs, JSONObject rhs) {
      return lhs.optInt("rank") - rhs.optInt("rank");
    }
  }
}
