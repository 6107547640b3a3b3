/*
 * Contract for favourite games: list all, insert, delete by game id.
 */
package app.storage;

import java.util.List;

public interface FavoriteDao {

    List<Favorite> getAll();

    void insert(Favorite favorite);

    void deleteByGameId(String gameId);

}
