/*
 * Static helpers for moving bytes between streams, reading and writing UTF-8 text, deleting a file
 * tree, and turning JSON arrays and object keys into string lists. copy does the byte work, and
 * readAll and writeToFile both go through it, so each of them closes the streams it is given or
 * creates. The JSON helpers treat a null argument as empty and return a new empty list in that
 * case.
 */
package app.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Stream, file and JSON helpers shared by the catalog, the installer and the bridges. */
public final class FileIo {
    private FileIo() {
    }

    /** Copies the stream into the other one, then closes both. */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // Reads in chunks of up to 8192 bytes and writes each chunk at its actual length; read
            // returns -1 only at end of stream. For example, a 10000-byte stream is copied as 8192
            // bytes and then 1808.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // Both streams are closed in finally, so callers must not reuse either one afterwards,
            // even when a read or write threw.
            in.close();
            out.close();
        }
    }

    /** Reads the whole stream as UTF-8 text and closes it. */
    public static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * FileOutputStream opens the file for overwrite, so the old contents are replaced by the UTF-8
     * bytes of the text.
     */
    public static void writeToFile(String text, File file) throws IOException {
        copy(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), new FileOutputStream(file));
    }

    /**
     * A missing file is not an error. Any other delete that fails throws, naming the file.
     */
    public static void deleteRecursively(File file) throws IOException {
        if (!file.exists()) return;
        File[] children = file.listFiles();
        // listFiles gives null for a plain file, so only directories recurse. Children go first
        // because File.delete fails on a non-empty directory.
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        if (!file.delete()) throw new IOException("Couldn't delete " + file);
    }

    public static List<String> stringsOf(JSONArray array) {
        List<String> result = new ArrayList<>();
        if (array == null) return result;
        for (int i = 0; i < array.length(); i++) {
            // optString converts each element to text instead of throwing, so the list has one
            // entry per array element.
            result.add(array.optString(i));
        }
        return result;
    }

    public static List<String> keysOf(JSONObject object) {
        List<String> result = new ArrayList<>();
        if (object == null) return result;
        // Collects every key of the object; the values are not read.
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            result.add(keys.next());
        }
        return result;
    }
}
