// Stand-in for the Cyberix platform: a day of the year (the 366 rows ship with the schema).
package org.cyberix.model.catalog;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Table;

import org.cyberix.model.BaseEntity;

@Entity
@Table(name = "cat_day_in_year")
public class DayInYear extends BaseEntity {
    @Enumerated(EnumType.STRING) @Column(name = "month")
    private MonthEnum month;
    @Column(name = "day")
    private int day;

}
