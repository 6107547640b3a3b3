/*
 * Contract for string key-value entries: insert, look up, list keys, delete.
 */
package app.storage;

import java.util.List;

public interface EntryDao {

    void insert(StoredItem item);

    StoredItem findByKey(String key);

    List<String> getAllKeys();

    void deleteByKey(String key);

}
