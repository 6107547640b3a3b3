/*
 * Holds a game id and its creation Date, the row shape FavoriteDaoImpl writes to and reads from
 * favorites.
 */
package app.storage;

import java.util.Date;

public class Favorite {
    private final String gameId;
    private final Date created;

    public Favorite(String gameId, Date created) {
        this.gameId = gameId;
        this.created = created;
    }

    public Date getCreated() {
        return created;
    }

    public String getGameId() {
        return gameId;
    }
}
