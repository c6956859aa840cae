// Stand-in for the Cyberix platform: a date period, either bound open (null).
package org.cyberix.model;

import java.util.Date;
import java.util.Objects;

public class DatePeriod {
    private Date from;
    private Date to;

    public DatePeriod() {}
    public DatePeriod(Date from, Date to) { this.from = from; this.to = to; }

    public Date getFrom() { return from; }
    public void setFrom(Date from) { this.from = from; }
    public Date getTo() { return to; }
    public void setTo(Date to) { this.to = to; }

    /** from <= date < to, a null bound being open. */
    public boolean isCorrespondsToPeriod(Date date) {
        return (from == null || !date.before(from)) && (to == null || date.before(to));
    }

    /** Same bounds (compared by instant); a null period equals an unbounded one. */
    public static boolean same(DatePeriod a, DatePeriod b) {
        return Objects.equals(millis(a == null ? null : a.from), millis(b == null ? null : b.from))
                && Objects.equals(millis(a == null ? null : a.to), millis(b == null ? null : b.to));
    }

    private static Long millis(Date d) { return d == null ? null : d.getTime(); }
}
