// Stand-in for the Cyberix platform: the custom field values of an entity, by code (a view over its JSON).
package org.cyberix.model.crm.custom;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CustomFieldValues {
    private static final ObjectMapper JSON = new ObjectMapper();
    private final Map<String, List<CustomFieldValue>> valuesByCode = new LinkedHashMap<>();

    public CustomFieldValues(String json) {
        if (json == null || json.isBlank()) return;
        try {
            JSON.readTree(json).fields().forEachRemaining(e -> {
                List<CustomFieldValue> values = new ArrayList<>();
                e.getValue().forEach(n -> values.add(CustomFieldValue.read(n)));
                valuesByCode.put(e.getKey(), values);
            });
        } catch (Exception e) {
            throw new IllegalStateException("invalid custom field values " + json, e);
        }
    }

    public Map<String, List<CustomFieldValue>> getValuesByCode() { return valuesByCode; }

    public String asJson() {
        ObjectNode root = JSON.createObjectNode();
        valuesByCode.forEach((code, values) -> {
            ArrayNode array = root.putArray(code);
            values.forEach(v -> v.write(array.addObject()));
        });
        return root.toString();
    }

    @Override
    public String toString() { return asJson(); }
}
