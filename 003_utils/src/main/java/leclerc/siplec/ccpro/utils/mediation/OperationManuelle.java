package leclerc.siplec.ccpro.utils.mediation;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.List;
import java.util.Map;

import leclerc.siplec.ccpro.utils.CTEntry;

import org.cyberix.admin.util.pagination.PaginationConfiguration;
import org.cyberix.model.billing.WalletOperation;
import org.cyberix.service.custom.CustomTableService;

/**
 * A manual fee received from the BO, stored in ct_operation_manuelle, with the wallet operation it was applied as.
 *
 */
public class OperationManuelle extends CTEntry {

    public static final String CTNAME = "ct_operation_manuelle";

    @Override
    public String getCTName() {
        return CTNAME;
    }

    /**
     * Fields of {@link #CTNAME} which are set via {@link CTEntry#fields} and
     * read by corresponding methods.
     *
     */
    public static final String id_bo = "id_bo";
    public static final String wallet_operation_id = "wallet_operation_id";
    public static final String date_application = "date_application";
    public static final String quantity = "quantity";

    public OperationManuelle(CustomTableService customTableService, Map<String, Object> fields) {
        super(customTableService, fields);
    }

    public BigInteger id_bo() {
        return getBigInteger(id_bo);
    }

    public Date date_application() {
        return (Date) fields.get(date_application);
    }

    public BigDecimal quantity() {
        return (BigDecimal) fields.get(quantity);
    }

    /** @return the manual fee applied as this wallet operation (the first one if several), or null */
    public static OperationManuelle findByWalletOperation(CustomTableService customTableService, WalletOperation wo) {
        List<Map<String, Object>> entries = customTableService.list(CTNAME,
                new PaginationConfiguration(Map.of(wallet_operation_id, wo.getId())));
        return entries.isEmpty() ? null : new OperationManuelle(customTableService, entries.get(0));
    }
}
