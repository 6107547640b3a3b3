/*
 * Converts between Date and an epoch-millisecond Long in both directions, passing null through as
 * null.
 */
package app.storage;

import java.util.Date;

public class DateConverters {

    public static Date timestampToDate(Long value) {
        return value == null ? null : new Date(value);
    }

    public static Long dateToTimestamp(Date date) {
        return date == null ? null : date.getTime();
    }
}
