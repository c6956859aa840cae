// Stand-in for the Cyberix platform: month of the year.
package org.cyberix.model.catalog;

public enum MonthEnum {
    JANUARY, FEBRUARY, MARCH, APRIL, MAY, JUNE, JULY, AUGUST, SEPTEMBER, OCTOBER, NOVEMBER, DECEMBER;

    /** 1 = JANUARY. */
    public static MonthEnum getValue(int month) { return values()[month - 1]; }
}
