// Stand-in for the Cyberix platform: banking calendar (working days are Monday to Friday).
package org.cyberix.service.catalog.impl;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

public class CalendarBankingService {

    /** The date moved forward by that many working days, Saturdays and Sundays skipped. */
    public Date addBusinessDaysToDate(Date date, int days) {
        LocalDateTime d = local(date);
        for (int added = 0; added < days; ) {
            d = d.plusDays(1);
            if (!weekend(d)) added++;
        }
        return Date.from(d.atZone(ZoneId.systemDefault()).toInstant());
    }

    /** The date itself on a working day, else the following Monday. */
    public Date getNextBankWorkingDate(Date date) {
        LocalDateTime d = local(date);
        while (weekend(d)) d = d.plusDays(1);
        return Date.from(d.atZone(ZoneId.systemDefault()).toInstant());
    }

    private static LocalDateTime local(Date date) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(date.getTime()), ZoneId.systemDefault());
    }

    private static boolean weekend(LocalDateTime d) {
        return d.getDayOfWeek() == DayOfWeek.SATURDAY || d.getDayOfWeek() == DayOfWeek.SUNDAY;
    }
}
