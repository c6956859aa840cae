// Stand-in for the Cyberix platform: persistence service of the days of the year.
package org.cyberix.service.catalog.impl;

import java.util.List;

import org.cyberix.model.catalog.DayInYear;
import org.cyberix.model.catalog.MonthEnum;
import org.cyberix.service.base.PersistenceService;

public class DayInYearService extends PersistenceService<DayInYear> {

    public DayInYear findByMonthAndDay(MonthEnum month, Integer day) {
        List<DayInYear> l = entityManager.createQuery("select d from DayInYear d where d.month = :m and d.day = :d order by d.id", DayInYear.class)
                .setParameter("m", month).setParameter("d", day).getResultList();
        return l.isEmpty() ? null : l.get(0);
    }
}
