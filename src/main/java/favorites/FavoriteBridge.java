/*
 * JavaScript bridge that inserts or deletes a game's favorite row in the Room database and then
 * asks its fragment to re-render. An inserted row records the moment of the call.
 */
package favorites;

import android.webkit.JavascriptInterface;

import com.lanrador.choicescript.fragments.BaseWebFragment;
import com.lanrador.choicescript.room.FavoriteDatabase;

import app.storage.Favorite;
import app.storage.FavoriteDao;

import java.util.Date;

/** The JavaScript object "favorite": stores or deletes a game's favorite row, then re-renders the page. */
public class FavoriteBridge {
    private final BaseWebFragment fragment;

    public FavoriteBridge(BaseWebFragment fragment) {
        this.fragment = fragment;
    }

    @JavascriptInterface
    public void go(String gameId, boolean favorite) {
        // The database is reached through the fragment's context, on the thread that called the
        // bridge. WebView invokes interface methods off the main thread, where Room permits
        // queries.
        FavoriteDao dao = FavoriteDatabase.getInstance(fragment.getContext()).favoriteDao();
        if (favorite) {
            dao.insert(new Favorite(gameId, new Date()));
        } else {
            dao.deleteByGameId(gameId);
        }
        fragment.rerenderIfLoaded();
    }
}
