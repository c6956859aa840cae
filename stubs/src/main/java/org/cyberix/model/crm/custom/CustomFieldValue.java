// Stand-in for the Cyberix platform: one (possibly dated) custom field value.
package org.cyberix.model.crm.custom;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigInteger;
import java.util.Date;

import org.cyberix.model.DatePeriod;

public class CustomFieldValue {
    private final DatePeriod period;
    private final int priority;
    private final Object value;

    /** Integers are kept as Long, other numbers as Double, dates as Date, unknown types as their string. */
    public CustomFieldValue(DatePeriod period, int priority, Object value) {
        this.period = period;
        this.priority = priority;
        this.value = switch (value) {
            case null -> null;
            case Integer i -> i.longValue();
            case Short s -> s.longValue();
            case Byte b -> b.longValue();
            case BigInteger b -> b.longValue();
            case Long l -> l;
            case Number n -> n.doubleValue();
            case Date d -> new Date(d.getTime());
            case Boolean b -> b;
            default -> value.toString();
        };
    }

    public int getPriority() { return priority; }
    public DatePeriod getPeriod() { return period; }
    public Object getValue() { return value; }

    public boolean appliesAt(Date date) { return period == null || period.isCorrespondsToPeriod(date); }

    void write(ObjectNode node) {
        switch (value) {
            case Long l -> node.put("long", l);
            case Double d -> node.put("double", d);
            case Date d -> node.put("date", d.getTime());
            case Boolean b -> node.put("boolean", b);
            case null -> node.putNull("string");
            default -> node.put("string", (String) value);
        }
        node.put("priority", priority);
        if (period != null && period.getFrom() != null) node.put("from", period.getFrom().getTime());
        if (period != null && period.getTo() != null) node.put("to", period.getTo().getTime());
    }

    static CustomFieldValue read(JsonNode node) {
        Object value = null;
        if (has(node, "long")) value = node.get("long").asLong();
        else if (has(node, "double")) value = node.get("double").asDouble();
        else if (has(node, "date")) value = date(node.get("date"));
        else if (has(node, "boolean")) value = node.get("boolean").asBoolean();
        else if (has(node, "string")) value = node.get("string").asText();
        DatePeriod period = has(node, "from") || has(node, "to") ? new DatePeriod(date(node.get("from")), date(node.get("to"))) : null;
        return new CustomFieldValue(period, node.path("priority").asInt(), value);
    }

    private static boolean has(JsonNode node, String field) { return node.hasNonNull(field); }

    private static Date date(JsonNode node) {
        return node == null || node.isNull() ? null : new Date(node.asLong());
    }
}
