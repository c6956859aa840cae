package leclerc.siplec.ccpro.utils.tax;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import leclerc.siplec.ccpro.utils.CTEntry;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.admin.util.pagination.PaginationConfiguration;
import org.cyberix.model.billing.Tax;
import org.cyberix.model.billing.WalletOperation;
import org.cyberix.model.rating.EDR;
import org.cyberix.service.catalog.impl.TaxService;
import org.cyberix.service.custom.CustomTableService;

/**
 * Stored in ct_tax_bo.
 *
 */
public class DetailsTax extends CTEntry {

    public static final String CT_TAXBO_NAME = "ct_tax_bo";

    @Override
    public String getCTName() {
        return CT_TAXBO_NAME;
    }

    /**
     * Fields of {@link #CT_TAXBO_NAME} which are set via {@link CTEntry#fields} and
     * read by corresponding methods.
     *
     */
    public static final String pftvx_id = "pftvx_id";
    public static final String taxCodeClient = "taxcodeclient";
    public static final String taxCodeEmetteur = "taxcodeemetteur";
    public static final String taxCodeAccepteur = "taxcodeaccepteur";

    public DetailsTax(CustomTableService customTableService, Map<String, Object> fields) {
        super(customTableService, fields);
    }

    public BigInteger pftvx_id() {
        return getBigInteger(pftvx_id);
    }

    public void pftvx_id(BigInteger value) {
        fields.put(pftvx_id, value);
    }

    public String taxCodeClient() {
        return (String) fields.get(taxCodeClient);
    }

    public void taxCodeClient(String value) {
        fields.put(taxCodeClient, value);
    }

    public String taxCodeEmetteur() {
        return (String) fields.get(taxCodeEmetteur);
    }

    public void taxCodeEmetteur(String value) {
        fields.put(taxCodeEmetteur, value);
    }

    public String taxCodeAccepteur() {
        return (String) fields.get(taxCodeAccepteur);
    }

    public void taxCodeAccepteur(String value) {
        fields.put(taxCodeAccepteur, value);
    }

    public static List<DetailsTax> list(CustomTableService customTableService) {
        return customTableService.list(CT_TAXBO_NAME).stream()
                .map(m -> new DetailsTax(customTableService, m)).collect(Collectors.toList());
    }

    public static Set<BigInteger> listIds(CustomTableService customTableService) {
        return customTableService.list(CT_TAXBO_NAME).stream()
                .map(m -> new DetailsTax(customTableService, m))
                .map(tax -> tax.pftvx_id())
                .collect(Collectors.toSet());
    }

    /**
     * Retrieve tax code from BO tax identifier.
     *
     * @param PFTVXID
     * @param fieldName
     * @param taxService
     * @param customTableService
     * @return the tax code; throws if there is not exactly one entry or the field is null.
     */
    public static String findTaxCode(long PFTVXID, String fieldName,
            TaxService taxService, CustomTableService customTableService) {
        Map<String, Object> filters = new HashMap<>();
        filters.put(pftvx_id, PFTVXID);
        List<Map<String, Object>> entries = customTableService.list(CT_TAXBO_NAME, new PaginationConfiguration(filters));
        if (entries.size() != 1) {
            throw new UnsupportedOperationException("expected 1 entry,got " + entries);
        }
        Map<String,Object> entry = entries.get(0);
        String ret = (String) entry.get(fieldName);
        if (ret == null) {
            throw new UnsupportedOperationException("invalid field " + fieldName
                    + " for tax transcode line " + entry);
        }
        return ret;
    }

    /**
     * Retrieve the tax matching the BO tax identifier of the wallet operation's EDR.
     *
     * @param methodContext
     * @param fieldName
     * @param taxService
     * @param customTableService
     * @return an empty list if there is no wallet operation or EDR, else the single matching tax.
     *
     * @throws BusinessException
     */
    public static List<Tax> computeTaxes(Map<String, Object> methodContext,
            String fieldName,
                TaxService taxService, CustomTableService customTableService)
            throws BusinessException {
        WalletOperation wo = (WalletOperation)methodContext.
                get("TAX_WALLET_OPERATION");
        if (wo == null || wo.getEdr() == null){
            return Collections.emptyList();
        }
        EDR edr = wo.getEdr();

        if (edr.getDecimalParam3() == null) {
            throw new NullPointerException("edr decimalParam3 (tax id) is null");
        }
        long taxBOId = edr.getDecimalParam3().longValue();
        String taxCode = DetailsTax.findTaxCode(taxBOId, fieldName, taxService, customTableService);
        if (taxCode == null) {
            throw new UnsupportedOperationException("missing BO tax transcode for PFTVXID " + taxBOId);
        }
        Tax tax = taxService.findByCode(taxCode);
        if (tax != null) {
            return Arrays.asList(tax);
        } else {
            throw new UnsupportedOperationException("missing tax for code " + taxCode
                    + " from PFTVXID " + taxBOId);
        }
    }

    public static boolean findByID(CustomTableService customTableService, BigInteger taxID) {
        HashMap<String,Object> params = new HashMap<>();
        params.put(pftvx_id, taxID);
        return customTableService.count(CT_TAXBO_NAME, new PaginationConfiguration(params)) == 1;
    }

    /**
     * Store tax code to bo identifier mapping in given modifiable store. The returned string is non-null on error
     * and the store will most certainly be (partly) inconsistent.
     *
     * @param store
     * @return an error message, or null on success
     */
    public static String storeCode2Id(CustomTableService customTableService, Map<String, BigInteger> store) {
        for (DetailsTax tax : list(customTableService)) {
            for (String code : new String[]{tax.taxCodeAccepteur(), tax.taxCodeClient(), tax.taxCodeEmetteur()}) {
                if (code == null || code.length() <= 0) {
                    continue;
                }
                BigInteger old = store.put(code, tax.pftvx_id());
                if (old != null && !old.equals(tax.pftvx_id())) {
                    return "tax code " + code + " stored for both BO tax id " + tax.pftvx_id() + " and " + old;
                }
            }
        }
        return null;
    }
}
