// Stand-in for the Cyberix platform: business entity carrying custom fields (jsonb column cf_values).
package org.cyberix.model;

import jakarta.persistence.Column;
import jakarta.persistence.MappedSuperclass;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.cyberix.model.crm.custom.CustomFieldValue;
import org.cyberix.model.crm.custom.CustomFieldValues;
import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@MappedSuperclass
public abstract class BusinessCFEntity extends BusinessEntity {
    @JdbcTypeCode(SqlTypes.JSON)
    @Column(name = "cf_values")
    protected String cfValuesAsJson;


    /** A view built from the JSON: change values through the entity's methods. */
    public CustomFieldValues getCfValues() { return new CustomFieldValues(cfValuesAsJson); }

    public boolean hasCfValue(String code) {
        List<CustomFieldValue> values = getCfValues().getValuesByCode().get(code);
        return values != null && !values.isEmpty();
    }

    /** The value in force now. */
    public Object getCfValue(String code) { return getCfValue(code, new Date()); }

    /** The value of highest priority among those whose period holds that date. */
    public Object getCfValue(String code, Date date) {
        CustomFieldValue best = null;
        for (CustomFieldValue v : getCfValues().getValuesByCode().getOrDefault(code, List.of())) {
            if (v.appliesAt(date) && (best == null || v.getPriority() > best.getPriority())) best = v;
        }
        return best == null ? null : best.getValue();
    }

    /** The one unperiodised value of that code; null removes the code. */
    public void setCfValue(String code, Object value) {
        CustomFieldValues values = getCfValues();
        if (value == null) values.getValuesByCode().remove(code);
        else values.getValuesByCode().put(code, new ArrayList<>(List.of(new CustomFieldValue(null, 0, value))));
        store(values);
    }

    /** Adds a dated value, or replaces the one of the same period and priority. */
    public void setCfValue(String code, DatePeriod period, int priority, Object value) {
        CustomFieldValues values = getCfValues();
        List<CustomFieldValue> list = values.getValuesByCode().computeIfAbsent(code, c -> new ArrayList<>());
        list.removeIf(v -> v.getPriority() == priority && DatePeriod.same(v.getPeriod(), period));
        DatePeriod copy = period == null || (period.getFrom() == null && period.getTo() == null) ? null : new DatePeriod(period.getFrom(), period.getTo());
        list.add(new CustomFieldValue(copy, priority, value));
        store(values);
    }

    public void removeCfValue(String code) {
        CustomFieldValues values = getCfValues();
        values.getValuesByCode().remove(code);
        store(values);
    }

    private void store(CustomFieldValues values) {
        cfValuesAsJson = values.getValuesByCode().isEmpty() ? null : values.asJson();
    }
}
