package leclerc.siplec.ccpro.utils;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.cyberix.model.BusinessCFEntity;
import org.cyberix.model.DatePeriod;
import org.cyberix.model.crm.custom.CustomFieldValue;

public class EntityUpdateTools {

    /**
     * Adds a value of the custom field for the period from..to, with the next priority, when the value in force at
     * date from differs.
     */
    public static void addValueIFRequired(BusinessCFEntity entity, String cfCode, Object value, Date from, Date to) {
        if (Objects.equals(entity.getCfValue(cfCode, from), value)) {
            return;
        }
        List<CustomFieldValue> values = entity.getCfValues() == null ? null
                : entity.getCfValues().getValuesByCode().get(cfCode);
        int priority = values == null ? 0
                : values.stream().mapToInt(CustomFieldValue::getPriority).max().orElse(-1) + 1;
        entity.setCfValue(cfCode, new DatePeriod(from, to), priority, value);
    }
}
