/*
 * Backs the page's key-value storage, exposed as androidStorage, and routes each key to one of
 * three stores. Keys contain "PS"-separated parts, and the third part decides the store: a fixed
 * set of names goes to shared preferences under that bare name, names starting with "cache_" go to
 * files, and all others go to the entry database under the full key.
 */
package com.lanrador.choicescript.game;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.JavascriptInterface;

import app.util.FileIo;
import app.storage.EntryDao;
import app.storage.StoredItem;

import com.lanrador.choicescript.room.EntryDatabase;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

public class StorageBridge {

	private final GameActivity activity;
	private final EntryDao database;
	private final SharedPreferences prefs;
	/**
	 * The set also contains null, so a key whose third part is null is routed to preferences;
	 * preference entries are shared by all keys with the same third part.
	 */
	private final static HashSet<String> SPECIAL_KEYS =
			new HashSet<String>(
					Arrays.asList(
							"login",
							"email",
							"preferredAnimation",
							"preferredZoom",
							"preferredBackground",
							null));


	StorageBridge(GameActivity activity) {
		this.activity = activity;
		this.database = EntryDatabase.getInstance(activity).entryDao();
		this.prefs    = activity.getSharedPreferences("prefs" ,
				Context.MODE_PRIVATE);
	}

	/**
	 * For key "xPSmygamePScache_save" the parts are x, mygame and cache_save, giving
	 * choicescript-active/mygame/cache_save. A path whose canonical form leaves that base folder
	 * is refused with IllegalArgumentException; a key with fewer than three parts throws on
	 * indexing.
	 */
	private File toFile(String key) {
		String[] fragments = key.split("PS");
		String folder = fragments[1];
		String name = fragments[2];
		File base = new File(activity.getFilesDir(), "choicescript-active");
		File file = new File(base, folder + "/" + name);
		try {
			String basePath = base.getCanonicalPath() + File.separator;
			if (!file.getCanonicalPath().startsWith(basePath)) {
				throw new IllegalArgumentException("Invalid storage key: " + key);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return file;
	}

	private String getKey(String synthetic) {
		return synthetic.split("PS")[2];
	}

	@JavascriptInterface
	public String getItem(String key) {
		try {
			Log.v(activity.logTag, "Get: " + key);
			if (key == null) return null;
			String itemKey = getKey(key);
			if (SPECIAL_KEYS.contains(itemKey)) {
				return prefs.getString(itemKey, null);
			} else if (itemKey.startsWith("cache_")) {
				File cache = toFile(key);
				if (!cache.exists()) return null;
				return FileIo.readAll(new FileInputStream(cache));
			} else {
				StoredItem item = database.findByKey(key);
				if (item == null) {
					return null;
				}
				return item.getValue();
			}
		} catch (Error e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			throw e;
		} catch (RuntimeException e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			throw e;
		} catch (Throwable e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			throw new RuntimeException(e);
		}
	}

	@JavascriptInterface
	public void removeItem (String key) {
		Log.v(activity.logTag, "Remove: " + key);
		String itemKey = getKey(key);
		if (SPECIAL_KEYS.contains(itemKey)) {
			prefs.edit().remove(itemKey).apply();
		} else if (itemKey.startsWith("cache_")) {
			File cache = toFile(key);
			// The delete result is not checked, so a missing file is silently accepted.
			cache.delete();
		} else {
			database.deleteByKey(key);
		}
	}

	@JavascriptInterface
	public void setItem (String key, String value) {
		Log.v(activity.logTag, "Set: " + key);
		String itemKey = getKey(key);
		if (SPECIAL_KEYS.contains(itemKey)) {
			prefs.edit().putString(itemKey, value).apply();
		} else if (itemKey.startsWith("cache_")) {
			File cache = toFile(key);
			try {
				// Write failures are recorded in Crashlytics and rethrown to the page as
				// RuntimeException.
				FileIo.writeToFile(value, cache);
			} catch (IOException e) {
				FirebaseCrashlytics.getInstance().recordException(e);
				throw new RuntimeException(e);
			}
		} else {
			StoredItem item = new StoredItem();
			item.setKey(key);
			item.setValue(value);
			database.insert(item);
		}
	}
}
