package leclerc.siplec.ccpro.utils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Map;

import org.cyberix.service.custom.CustomTableService;

/**
 * Base of a custom table row: the row's columns are held in {@link #fields}.
 */
public abstract class CTEntry {

    public static final String id = "id";

    protected final CustomTableService customTableService;
    public final Map<String, Object> fields;

    public CTEntry(CustomTableService customTableService, Map<String, Object> fields) {
        this.customTableService = customTableService;
        this.fields = fields;
    }

    public abstract String getCTName();

    public BigInteger getBigInteger(String field) {
        Object value = fields.get(field);
        if (value == null || value instanceof BigInteger) {
            return (BigInteger) value;
        }
        return value instanceof BigDecimal d ? d.toBigInteger() : BigInteger.valueOf(((Number) value).longValue());
    }

    public BigInteger id() {
        return getBigInteger(id);
    }

    /** Inserts the row (storing its new id in the fields), or updates it when it has an id. */
    public void save() {
        if (id() == null) {
            fields.put(id, customTableService.create(getCTName(), fields));
        } else {
            customTableService.update(getCTName(), fields);
        }
    }
}
