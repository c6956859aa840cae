// Stand-in for the Cyberix platform: calendar of given days of the year.
package org.cyberix.model.catalog;

import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;

import java.util.ArrayList;
import java.util.List;

@Entity
@DiscriminatorValue("YEARLY")
public class CalendarYearly extends Calendar {
    @ManyToMany
    @JoinTable(name = "cat_calendar_days", joinColumns = @JoinColumn(name = "calendar_id"), inverseJoinColumns = @JoinColumn(name = "day_id"))
    private List<DayInYear> days = new ArrayList<>();

    public void setDays(List<DayInYear> v) { days = v; }
}
