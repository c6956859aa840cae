/*
 * Turns pending rows of the ct_transaction_details custom table into EDRs in two passes. The first
 * pass takes rows whose statut_autofact is A_TRAITER and creates an AUTOFACT EDR on the acceptor's
 * access; the second takes rows whose statut_refact is A_TRAITER and creates a REFACT EDR on the
 * client or issuer access. Each row map is wrapped in a TransactionDetail. The matching transcode
 * method resolves an Access valid at the transaction date through findAccess, checks the
 * subscription's offer code, fills the EDR with fillCommonData, creates it, and writes the status
 * and EDR id back to the row. Two instance maps cache access lookups and are emptied at the start
 * and end of every transcode run.
 */
package leclerc.siplec.ccpro.beans.mediation;

import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionManagement;
import jakarta.ejb.TransactionManagementType;
import jakarta.inject.Inject;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import leclerc.siplec.ccpro.beans.utils.TransactionManagingService;
import leclerc.siplec.ccpro.utils.mediation.EDRDetail;
import leclerc.siplec.ccpro.utils.mediation.EDRDetail.EDR_TYPE;
import leclerc.siplec.ccpro.utils.mediation.EDRDetail.TYPE_CLIENT;
import leclerc.siplec.ccpro.utils.mediation.TransactionDetail;
import leclerc.siplec.ccpro.utils.mediation.TransactionDetail.CODE_ERREUR;
import leclerc.siplec.ccpro.utils.mediation.TransactionDetail.FACTU_STATUS;
import leclerc.siplec.ccpro.utils.scripts.HandlingResult;
import leclerc.siplec.ccpro.utils.scripts.JobScript.JobContext;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.admin.util.pagination.PaginationConfiguration;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.catalog.OfferTemplate;
import org.cyberix.model.mediation.Access;
import org.cyberix.model.rating.EDR;
import org.cyberix.service.billing.impl.EdrService;
import org.cyberix.service.custom.CustomTableService;
import org.cyberix.service.medina.impl.AccessService;

/**
 * Transaction boundaries are demarcated by the bean, not the container, because of the BEAN
 * management type.
 */
@Stateless
@TransactionManagement(TransactionManagementType.BEAN)
public class DetailsService extends TransactionManagingService {
    @Inject private AccessService accessService;
    @Inject private EdrService edrService;
    @Inject protected CustomTableService customTableService;

    // used to lighten overall amount of queries
    protected Map<String, List<Access>> cachedAccessListByUserId = new HashMap<>();
    /**
     * Keyed by access code, "+", and the transaction time in milliseconds, for example
     * "123-AP-EM+1000"; a null result is stored too, so an access that was not found is not
     * searched for again.
     */
    protected Map<String, Access> cachedAccessByCodePlusDate = new HashMap<>();

    /**
     * Runs the autofact pass before the refact pass. Both caches are replaced at the start and
     * again in finally, so a pooled instance keeps no access data from one run to the next.
     */
    public void transcode(JobContext jobContext) {
        try {
            cachedAccessListByUserId = new HashMap<>();
            cachedAccessByCodePlusDate = new HashMap<>();

            Integer windowSize = 1000;
            Map<String, Object> filters = new HashMap<String, Object>();

            // traitement des edr autofact
            filters.put("statut_autofact", FACTU_STATUS.A_TRAITER.name());
            execOnCT(jobContext, "ct_transaction_details", filters, this::transcodeAccepteur, windowSize, null);

            // traitement des edr refact
            filters = new HashMap<String, Object>();
            // A fresh map is needed here; adding to the first one would also demand
            // statut_autofact = A_TRAITER and skip refact rows whose autofact is already done.
            filters.put("statut_refact", FACTU_STATUS.A_TRAITER.name());
            execOnCT(jobContext, "ct_transaction_details", filters, this::transcodeClient, windowSize, null);

        } finally {
            cachedAccessListByUserId = new HashMap<>();
            cachedAccessByCodePlusDate = new HashMap<>();
        }
    }

    // ---
    // Access search
    // ---

    protected Access findAccess(String accessId, Date date) {

        String key = accessId + "+" + date.getTime();
        // containsKey is used instead of a null check on get, so cached null results also return
        // at once.
        if (cachedAccessByCodePlusDate.containsKey(key)) return cachedAccessByCodePlusDate.get(key);

        Access ret = null;
        // Active accesses are loaded once per access code and reused for every transaction date
        // seen with that code.
        List<Access> possibleAccesses = cachedAccessListByUserId.computeIfAbsent(accessId, userId -> accessService.getActiveAccessByUserId(accessId));
        log.debug("found " + possibleAccesses.size() + " possible AP for accessId=" + accessId);
        for (Access accessPoint : possibleAccesses) {
            // The start bound is inclusive and the end bound exclusive, and a null bound is open:
            // with start 100 and end 200, dates 100 to 199 match but 200 does not. The first
            // matching access in list order wins.
            if (accessPoint.getStartDate() == null || accessPoint.getStartDate().getTime() <= date.getTime()) {
                if (accessPoint.getEndDate() == null || accessPoint.getEndDate().getTime() > date.getTime()) {
                    ret = accessPoint;
                    break;
                }
            }
        }

        cachedAccessByCodePlusDate.put(key, ret);

        return ret;
    }


    // ---
    // Creation EDR
    // ---

    protected void fillCommonData(TransactionDetail td, Access access, EDRDetail ret) {
        // The user id and subscription come from the resolved access, while amounts, product,
        // quantity and date come from the detail row. typeClient is EMETTEUR when emet_code is set
        // and CLIENT_DIRECT otherwise.
        ret.userId(access.getAccessUserId());
        ret.trans_det_tot_extax(td.prix_tot_ht());
        ret.trans_det_tot_intax(td.prix_tot_ttc());
        ret.prod_id(td.prod_id().toString());
        ret.typeClient(td.emet_code() != null ? TYPE_CLIENT.EMETTEUR : TYPE_CLIENT.CLIENT_DIRECT);
        ret.prod_up_extax(td.prix_unit_ht());
        ret.prod_up_intax(td.prix_unit_ttc());
        ret.trans_date(td.trans_date());
        // record_id ties the EDR back to the id of its transaction detail row.
        ret.record_id(td.id().longValue());
        ret.prod_vatrate_id(new BigDecimal(td.prod_tva_id()));
        ret.prod_qtty(td.prod_qtty());
        ret.subscription(access.getSubscription());
    }

    /**
     * Traitement accepteur : cree un EDR autofact pour le detail de transaction
     */
    protected HandlingResult transcodeAccepteur(JobContext jobContext, Map<String, Object> data) throws BusinessException {
        // Wraps the raw row map so the typed overload can read and save fields.
        return this.transcodeAccepteur(jobContext, new TransactionDetail(customTableService, data));
    }

    protected HandlingResult transcodeAccepteur(JobContext jobContext, TransactionDetail td) throws BusinessException {

        // check if to process
        if (!FACTU_STATUS.A_TRAITER.equals(td.statut_autofact())) return HandlingResult.SKIP;

        // search accesspoint on accepteurEM or accepteurCD
        String accessCode = td.accep_code();
        // The error code is saved but statut_autofact stays A_TRAITER, so the row is selected
        // again on the next run.
        if (accessCode == null) {
            td.code_erreur(CODE_ERREUR.ACCESS_AUTOFACT);
            td.save();
            return HandlingResult.error("detail " + String.valueOf(td.id()) + " : impossible de trouver l'access accepteur " + accessCode + " à date " + String.valueOf(td.trans_date()));
        }

        // The acceptor code gets a suffix by client type: accep_code "123" becomes "123-AP-EM"
        // when an issuer code is present and "123-AP-CD" otherwise.
        if (td.emet_code() != null) accessCode += ACCEPT_ACCESS_EMETTEUR_SUFFIX;
        else accessCode += ACCEPT_ACCESS_CLIENTDIRECT_SUFFIX;

        Access access = findAccess(accessCode, td.trans_date());
        // As above, a missing access leaves the status at A_TRAITER for a later retry.
        if(access == null) {
            td.code_erreur(CODE_ERREUR.ACCESS_AUTOFACT);
            td.save();
            return HandlingResult.error("detail " + String.valueOf(td.id()) + " : impossible de trouver l'access accepteur " + accessCode + " à date " + String.valueOf(td.trans_date()));
        }

        Subscription sub = access.getSubscription();

        String offerCode = sub.getOffer().getCode();
        // Only the two autofact offers are accepted. Any other offer marks the row ERREUR, which
        // takes it out of later A_TRAITER selections.
        if (!OFFER_ACCEPT_EM.equals(offerCode) && !OFFER_ACCEPT_CD.equals(offerCode)) {
            td.code_erreur(CODE_ERREUR.OFFRE_AUTOFACT);
            td.statut_autofact(FACTU_STATUS.ERREUR);
            td.save();
            return HandlingResult.error("detail " + String.valueOf(td.id()) + " : offre " + offerCode + " incompatible pour la création d'un EDR autofact, souscription " + sub.getCode());
        }

        // generate EDR autofact
        EDR edr = new EDR();
        EDRDetail ret = new EDRDetail(edr);
        fillCommonData(td, access, ret);
        ret.edr_type(EDR_TYPE.AUTOFACT);

        // The EDR is created before the row is updated, so its generated id can be stored in
        // edr_accep.
        edrService.create(edr);
        td.statut_autofact(FACTU_STATUS.TRAITE);
        td.edr_accep(BigInteger.valueOf(edr.getId()));
        td.save();

        return HandlingResult.SUCCESS;
    }


    /**
     * Traitement client : cree un EDR refact pour le detail de transaction
     */
    protected HandlingResult transcodeClient(JobContext jobContext, Map<String, Object> data) throws BusinessException {
        // Wraps the raw row map for the typed refact overload.
        return this.transcodeClient(jobContext, new TransactionDetail(customTableService, data));
    }


    protected HandlingResult transcodeClient(JobContext jobContext, TransactionDetail td) throws BusinessException {

        // check if to process
        if (!FACTU_STATUS.A_TRAITER.equals(td.statut_refact())) return HandlingResult.SKIP;

        // search accesspoint
        String accessCode = (td.conca_id() == null ? td.emet_code() : td.conca_id()).toString();
        // The access code is conca_id when present, else emet_code, with no suffix. A missing
        // access sets ACCESS_REFACT but leaves statut_refact at A_TRAITER.
        Access access = findAccess(accessCode, td.trans_date());
        if(access == null) {
            td.code_erreur(CODE_ERREUR.ACCESS_REFACT);
            td.save();
            return HandlingResult.error("detail " + String.valueOf(td.id()) + " : impossible de trouver l'access refact, code " + accessCode + " à date " + String.valueOf(td.trans_date()));
        }

        Subscription sub = access.getSubscription();

        String offerCode = sub.getOffer().getCode();
        // Only the Energeo, CCPRO and issuer client offers can carry a refact EDR; any other offer
        // sets the row to ERREUR.
        if (!OFFER_CLIENT_CD_ENERGEO.equals(offerCode) && !OFFER_CLIENT_CD_CCPRO.equals(offerCode) && !OFFER_CLIENT_EM.equals(offerCode)) {
            td.code_erreur(CODE_ERREUR.OFFRE_REFACT);
            td.statut_refact(FACTU_STATUS.ERREUR);
            td.save();
            return HandlingResult.error("detail " + String.valueOf(td.id()) + " : offre " + offerCode + " incompatible pour la création d'un EDR refact, souscription " + sub.getCode());
        }

        // generate EDR
        EDR edr = new EDR();
        EDRDetail ret = new EDRDetail(edr);
        fillCommonData(td, access, ret);
        ret.edr_type(EDR_TYPE.REFACT);
        // The management fee type is derived from the row and from the offer of the access's
        // subscription, and may be null.
        ret.frais_gestion(findTypeFraisClient(td, access.getSubscription().getOffer()));

        edrService.create(edr);

        // Status and edr_client are written only after edrService.create, so a failed creation
        // leaves the row pending.
        td.statut_refact(FACTU_STATUS.TRAITE);
        td.edr_client(BigInteger.valueOf(edr.getId()));
        td.save();

        return HandlingResult.SUCCESS;
    }


    /**
     * Product family ids compared with prod_fam_id in findTypeFraisClient, 1501 for toll and 1401
     * for fees.
     */
    public static final BigInteger PROD_FAM_ID_TOLL = BigInteger.valueOf(1501);
    public static final BigInteger PROD_FAM_ID_FRAIS = BigInteger.valueOf(1401);

    /**
     * Same value as OFFER_CLIENT_CD_ENERGEO; here it selects the Energeo fee lookup.
     */
    public static final String ENERGEO_OFFERCODE = "OFFER_ENERGEO";
    public static final String ENERGEO_FRAIS_CT = "ct_energeo_prodgestion";
    public static final String ENERGEO_FRAIS_IDFIELD = "prodId";
    public static final String ENERGEO_FRAIS_DATEFIELD = "startDate";

    /**
     * Type de frais de gestion : badge Libert / Eurotoll pour le toll client direct,
     * station preferentielle ou non pour l'offre Energeo, frais emetteur sinon
     */
    protected String findTypeFraisClient(TransactionDetail td, OfferTemplate offer) {

        // A direct client has no emet_code. A toll row with a Libert badge gives LIBERT even if a
        // Eurotoll badge is also set, and a toll row with neither badge falls through to the
        // Energeo check.
        if (td.emet_code() == null) {

            if (PROD_FAM_ID_TOLL.equals(td.prod_fam_id())) {
                if (td.badge_libert_id() != null) return "LIBERT";
                else if (td.badge_eurotoll_id() != null) return "EUROTOLL";
            }

            if (ENERGEO_OFFERCODE.equals(offer.getCode())) {

                Map<String, Object> filters = new HashMap<>();
                filters.put(ENERGEO_FRAIS_IDFIELD, td.prod_id());
                // Looks up the product in ct_energeo_prodgestion by its prodId field.
                List<Map<String, Object>> entries = customTableService.list(ENERGEO_FRAIS_CT, new PaginationConfiguration(filters));
                // Zero or several entries for the product give no Energeo fee type, and the method
                // returns null.
                if (entries.size() == 1) {
                    Date startDate = (Date)entries.get(0).get(ENERGEO_FRAIS_DATEFIELD);
                    // The start date must be strictly before the transaction date, so equal
                    // timestamps return null. A null is_station_pref counts as non-preferential.
                    if (startDate == null || startDate.before(td.trans_date())) {
                        if (Boolean.TRUE.equals(td.is_station_pref())) return "ENERGEO_PREF";
                        else return "ENERGEO_NON_PREF";
                    }
                }
            }

        } else if (PROD_FAM_ID_FRAIS.equals(td.prod_fam_id())) return "EMET_FRAIS";

        // Reached by issuer rows outside family 1401 and by direct clients that match no rule.
        return null;
    }


    /**
     * Suffixes that transcodeAccepteur appends to accep_code to build the acceptor access code.
     */
    public static final String ACCEPT_ACCESS_EMETTEUR_SUFFIX = "-AP-EM";
    public static final String ACCEPT_ACCESS_CLIENTDIRECT_SUFFIX = "-AP-CD";

    /**
     * The only offer codes accepted for autofact EDRs.
     */
    public static final String OFFER_ACCEPT_EM = "OFFER_AUTOFACT_EM";
    public static final String OFFER_ACCEPT_CD = "OFFER_AUTOFACT_CD";

    /**
     * The only offer codes accepted for refact EDRs.
     */
    public static final String OFFER_CLIENT_CD_ENERGEO = "OFFER_ENERGEO";
    public static final String OFFER_CLIENT_CD_CCPRO = "OFFER_CCPRO";
    public static final String OFFER_CLIENT_EM = "OFFER_EMETTEUR";

}
