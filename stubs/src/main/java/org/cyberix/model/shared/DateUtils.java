// Stand-in for the Cyberix platform: date helpers.
package org.cyberix.model.shared;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public class DateUtils {
    /** The same day at midnight (default time zone). */
    public static Date truncateTime(Date date) {
        if (date == null) return null;
        LocalDate day = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
