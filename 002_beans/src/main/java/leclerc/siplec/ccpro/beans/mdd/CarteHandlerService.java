/*
 * Turns card records, each carrying a JSON document under cf_contenu, into billing subscriptions.
 * The JSON is parsed into a card object and checked against its customer. It then either creates a
 * user account, subscription and access point, or refreshes the existing subscription found by the
 * code contratNumero-SUB-concaId. Creation runs through createCarte and createSubscription, which
 * check fields in a fixed order and copy them into custom fields; updates run through
 * updateSubscription, which only overwrites what the card supplies. Tariff lists become dated
 * custom-field values through addPriceToCF, with priorities from getLastPriority, and product
 * services are then activated or ended to match the card's offer and badge.
 */
package leclerc.siplec.ccpro.beans.mdd;

import com.fasterxml.jackson.core.JsonProcessingException;

import jakarta.ejb.Stateless;
import jakarta.persistence.TypedQuery;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import leclerc.siplec.ccpro.utils.EntityUpdateTools;
import leclerc.siplec.ccpro.utils.cartes.structuresiplec.BadgeEurotoll;
import leclerc.siplec.ccpro.utils.cartes.structuresiplec.BadgeLibert;
import leclerc.siplec.ccpro.utils.cartes.structuresiplec.CarteCCPro;
import leclerc.siplec.ccpro.utils.cartes.structuresiplec.CarteEnergeo;
import leclerc.siplec.ccpro.utils.cartes.structuresiplec.CarteSiplec;
import leclerc.siplec.ccpro.utils.cartes.structuresiplec.Tarif;
import leclerc.siplec.ccpro.utils.scripts.CreationResult;
import leclerc.siplec.ccpro.utils.scripts.HandlingResult;
import leclerc.siplec.ccpro.utils.scripts.ServiceAble;

import org.apache.commons.collections4.CollectionUtils;
import org.cyberix.admin.exception.BusinessException;
import org.cyberix.model.DatePeriod;
import org.cyberix.model.billing.BillingAccount;
import org.cyberix.model.billing.InstanceStatusEnum;
import org.cyberix.model.billing.RecurringChargeInstance;
import org.cyberix.model.billing.ServiceInstance;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.billing.SubscriptionStatusEnum;
import org.cyberix.model.billing.SubscriptionTerminationReason;
import org.cyberix.model.billing.UserAccount;
import org.cyberix.model.catalog.CalendarYearly;
import org.cyberix.model.catalog.DayInYear;
import org.cyberix.model.catalog.MonthEnum;
import org.cyberix.model.catalog.OfferTemplate;
import org.cyberix.model.crm.custom.CustomFieldValue;
import org.cyberix.model.mediation.Access;
import org.cyberix.service.admin.impl.SellerService;
import org.cyberix.service.billing.impl.BillingAccountService;
import org.cyberix.service.billing.impl.OneShotChargeInstanceService;
import org.cyberix.service.billing.impl.RecurringChargeInstanceService;
import org.cyberix.service.billing.impl.ServiceInstanceService;
import org.cyberix.service.billing.impl.SubscriptionService;
import org.cyberix.service.billing.impl.UserAccountService;
import org.cyberix.service.catalog.impl.CalendarBankingService;
import org.cyberix.service.catalog.impl.CalendarService;
import org.cyberix.service.catalog.impl.DayInYearService;
import org.cyberix.service.catalog.impl.OfferTemplateService;
import org.cyberix.service.catalog.impl.OneShotChargeTemplateService;
import org.cyberix.service.crm.impl.CustomerService;
import org.cyberix.service.crm.impl.SubscriptionTerminationReasonService;
import org.cyberix.service.medina.impl.AccessService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static leclerc.siplec.ccpro.utils.scripts.HandlingResult.SUCCESS;

/**
 * Stateless bean with no per-card state in fields: everything for one entry travels in the parsed
 * card and in the TxServices holder passed down the call chain.
 */
@SuppressWarnings("DuplicatedCode")
@Stateless
public class CarteHandlerService {


    private final Logger log = LoggerFactory.getLogger(getClass());
    /**
     * Key of the entry map holding the card JSON; both public entry points read it and cast it to
     * String.
     */
    private static final String CF_CONTENU = "cf_contenu";
    /**
     * Values compared with concaOffre; any other value, null included, is rejected by
     * activateOrTerminateProduct and gives no offer from getOffer.
     */
    private static final String CCPRO = "CCPRO";
    /**
     * Product codes of the two offers; switching a card from one offer to the other ends one of
     * these and starts the other.
     */
    private static final String PROD_CARTE_CCPRO = "PROD_CARTE_CCPRO";
    private static final String PROD_CARTE_ENERGEO = "PROD_CARTE_ENERGEO";
    /**
     * Reason code looked up by terminateProductIfActive for every product termination done here.
     */
    private static final String TERMINATE_SERVICE = "ARRET_BO";
    private static final String ENERGEO = "ENERGEO";
    private static final String PROD_LIBERT = "PROD_LIBERT";
    private static final String PROD_EUROTOLL = "PROD_EUROTOLL";
    /**
     * Values compared with concaBadge; a null badge is a valid third case meaning no badge.
     */
    private static final String LIBERT = "LIBER-T";
    private static final String EUROTOLL = "EUROTOLL";
    /**
     * Product added for every newly created subscription, whatever its offer or badge.
     */
    private static final String PROD_CARTE_TRANSAC = "PROD_CARTE_TRANSAC";
    /**
     * Offer template codes resolved by getOffer; createSubscription and updateSubscription compare
     * offer.getCode() with them to pick which tariff lists to copy.
     */
    private static final String OFFER_ENERGEO = "OFFER_ENERGEO";
    /**
     * Seller code attached to every subscription that createSubscription builds.
     */
    private static final String SIPLEC = "SIPLEC";
    private static final String OFFER_CCPRO = "OFFER_CCPRO";
    /**
     * Status strings as they arrive in the card JSON, the non-billable one with a space; stored
     * custom fields use Facturable and NonFacturable, so input is compared with these constants
     * and stored values with the unspaced literal.
     */
    private static final String FACTURABLE = "Facturable";
    private static final String NON_FACTURABLE = "Non Facturable";
    /**
     * Dated 0/1 custom fields recording whether the card and the badge are billable, written as
     * values from a start date at rising priorities.
     */
    private static final String CF_CARTE_FACTURABLE = "cf_carte_facturable";
    private static final String CF_BADGE_FACTURABLE = "cf_badge_facturable";


    /**
     * Full handling of one entry: parse, verify, then update or create. A parse exception or a
     * null parse result returns an error prefixed with the entry id. Creation errors and skips are
     * returned as they are, and an exception thrown while switching products propagates to the
     * caller. Example: contract C1 with card id 42 searches for C1-SUB-42, the code
     * createSubscription also assigns, so a second pass over the same card takes the update
     * branch.
     */
    public HandlingResult traiterAndSaveEntry(Map<String, Object> carteEntry) {

        String carteContenu = (String) carteEntry.get(CF_CONTENU);
        var id = carteEntry.get("id");

        CarteSiplec carte;
        try {
            carte = CarteSiplec.ofString(carteContenu);
        } catch (JsonProcessingException e) {
            return HandlingResult.error(id + " : parsing error " + e.getMessage());
        }
        if (carte == null) {
            return HandlingResult.error(id + " : Impossible de charger la carte a partir de json");
        }
        // One holder per call, so each service is resolved once per entry and shared by every
        // helper below.
        var services = new TxServices();

        var carteVerif = verifCarte(carte, services);
        if (carteVerif.type == HandlingResult.ResultType.ERROR)
            return carteVerif;

        var subCode = carte.contratNumero + "-SUB-" + carte.concaId;
        var carteSub = services.subscriptionService.findByCode(subCode);

        if (carteSub != null) {
            // A failed tariff copy returns here, before any product is switched or a replacement
            // charge applied.
            var hr = updateSubscription(carteSub, carte, services);
            if (hr.isError()) return hr;
            activateOrTerminateProduct(carteSub, carte, services);

        } else {
            // Created as billable and with the contract-level subscription updated; a card whose
            // status is not Facturable comes back as a skip and nothing is created for it.
            var cr = createCarte(carte, services, true, true);
            if (cr.isError() || cr.isSkip()) return cr;
            carteSub = cr.result;
            // true makes the LIBERT product start from its encoding date shifted by business days
            // instead of now.
            activateProductIfInactive(carteSub, carte, services, true);
        }
        return SUCCESS;
    }

    /**
     * Creation-only variant: an existing subscription for the card is left untouched and SUCCESS
     * is still returned. New subscriptions are built with facturable false, so any card status is
     * accepted, the subscription date is the current time, the badge billable flag is 0 and the
     * contract-level cf_offre_carte is not touched.
     */
    public HandlingResult traiterEntryCreateNonFacturable(Map<String, Object> carteEntry) {

        String carteContenu = (String) carteEntry.get(CF_CONTENU);
        var id = carteEntry.get("id");

        CarteSiplec carte;
        try {
            carte = CarteSiplec.ofString(carteContenu);
        } catch (JsonProcessingException e) {
            return HandlingResult.error(id + " : parsing error " + e.getMessage());
        }
        if (carte == null) {
            return HandlingResult.error(id + " : Impossible de charger la carte a partir de json");
        }
        var services = new TxServices();

        var carteVerif = verifCarte(carte, services);
        if (carteVerif.type == HandlingResult.ResultType.ERROR) return carteVerif;

        var subCode = carte.contratNumero + "-SUB-" + carte.concaId;
        var carteSub = services.subscriptionService.findByCode(subCode);

        if (carteSub == null) {
            var cr = createCarte(carte, services, false, false);
            if (cr.isError() || cr.isSkip()) return cr;
            carteSub = cr.result;
            // false makes the LIBERT product start now rather than from its encoding date.
            activateProductIfInactive(carteSub, carte, services, false);
        }
        return SUCCESS;
    }

    /**
     * Seeds every tariff custom field with an open-ended 0.0 at priority 0, so a fresh
     * subscription has each price key defined and later tariff writes get priorities from 1 upward
     * through getLastPriority.
     */
    private void initCarte(Subscription subscription) {
        subscription.setCfValue("cf_ccpro_abo_mensuel", new DatePeriod(), 0, 0.0);
        subscription.setCfValue("cf_ccpro_abo_quinz", new DatePeriod(), 0, 0.0);
        subscription.setCfValue("cf_prx_LiberT_abo_annu", new DatePeriod(), 0, 0.0);
        subscription.setCfValue("cf_prx_LiberT_abo_mens", new DatePeriod(), 0, 0.0);
        subscription.setCfValue("cf_prx_LiberT_gestion", new DatePeriod(), 0, 0.0);
        subscription.setCfValue("cf_prx_energeo_emission", new DatePeriod(), 0, 0.0);
        subscription.setCfValue("cf_prx_energeo_gestion_non_pref", new DatePeriod(), 0, 0.0);
        subscription.setCfValue("cf_prx_energeo_gestion_pref", new DatePeriod(), 0, 0.0);
        subscription.setCfValue("cf_prx_energeo_renouv", new DatePeriod(), 0, 0.0);
        subscription.setCfValue("cf_prx_energeo_carte_de_remplacement", new DatePeriod(), 0, 0.0);
        subscription.setCfValue("cf_eurotoll_gestion", new DatePeriod(), 0, 0.0);
    }

    /**
     * Brings an existing subscription's products in line with the card. The offer switch ends the
     * other offer's product as of now and activates the current one, so moving from CCPRO to
     * ENERGEO ends PROD_CARTE_CCPRO and starts PROD_CARTE_ENERGEO. String.valueOf turns a null
     * offer or badge into the text null; the offer switch rejects it with
     * UnsupportedOperationException, while the badge switch treats it as no badge and ends both
     * badge products. applyDuplicata runs last in every accepted case.
     */
    private void activateOrTerminateProduct(Subscription sub, CarteSiplec carte, TxServices services) {
        switch (String.valueOf(carte.concaOffre)) {

            case CCPRO:
                services.terminateProductIfActive(sub, PROD_CARTE_ENERGEO, new Date());
                services.activateProductIfInactive(sub, PROD_CARTE_CCPRO);

                break;
            case ENERGEO:
                services.terminateProductIfActive(sub, PROD_CARTE_CCPRO, new Date());
                services.activateProductIfInactive(sub, PROD_CARTE_ENERGEO);
                // Only the ENERGEO offer carries an expiry date to push onto its renewal charge.
                updateDateChRenouvEnergeo(sub, carte, services);

                break;
            default:
                throw new UnsupportedOperationException("concaoffre not handled " + carte.concaOffre);
        }
        switch (String.valueOf(carte.concaBadge)) {
            case EUROTOLL:
                services.terminateProductIfActive(sub, PROD_LIBERT, new Date());
                services.activateProductIfInactive(sub, PROD_EUROTOLL);
                break;
            case LIBERT:
                services.terminateProductIfActive(sub, PROD_EUROTOLL, new Date());
                // Tests the card status, not the badge status: a non-billable card marks the badge
                // NonFacturable, saves it and ends the LIBERT product.
                if ("Non Facturable".equals(carte.concaStatus)) {
                    sub.setCfValue("cf_LiberT_statut", "NonFacturable");
                    services.subscriptionService.update(sub);
                    services.terminateProductIfActive(sub,PROD_LIBERT,new Date());
                } else if (carte.libert.dateEncodageLiberT != null) {
                    // The yearly calendar is keyed on the encoding date moved three business days
                    // forward, the same shift addBDtoDate applies.
                    var date = services.calendarBankingService.addBusinessDaysToDate(carte.libert.dateEncodageLiberT, 3);
                    createCalendarIfNotExist(date,services);
                    // Started at the subscription date, since the services helper builds its
                    // product through makeProductToActivate.
                    services.activateProductIfInactive(sub, PROD_LIBERT);
                }
                break;
            case "null":
                services.terminateProductIfActive(sub, PROD_EUROTOLL, new Date());
                services.terminateProductIfActive(sub, PROD_LIBERT, new Date());
                break;
            default:
                throw new UnsupportedOperationException("concabadge not handled " + carte.concaBadge);
        }
        applyDuplicata(sub, carte, services);
    }

    /**
     * Makes sure a yearly calendar exists for the date's day and month. The date is converted in
     * the JVM default zone and the code has no zero padding, so day 5 of month 3 gives
     * CAL_ANNUEL_5_3. An existing calendar with that code is reused as is; a new one holds a
     * single DayInYear, and when that DayInYear is not found an UnsupportedOperationException is
     * thrown before anything is created.
     */
    private void createCalendarIfNotExist(Date date,TxServices services) {
        LocalDate localDate = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        var day = localDate.getDayOfMonth();
        var month = localDate.getMonthValue();
        var calCode = "CAL_ANNUEL_"+day+"_"+month;
        var existingCal = services.calendarService.findByCode(calCode);
        if(existingCal == null){
            var caly = new CalendarYearly();
            caly.setCode(calCode);
            caly.setDescription("auto generated calendar for yearly period, start at "+day+"/"+month);
            List<DayInYear> days = new ArrayList<>();
            var dayInYear = services.dayInYearService.findByMonthAndDay(MonthEnum.getValue(month),day);
            if(dayInYear != null)
                days.add(dayInYear);
            else
                throw new UnsupportedOperationException("can't find dayInYear for day="+day+" month="+month);
            caly.setDays(days);
            services.calendarService.create(caly);

        }
    }

    /**
     * When another subscription has the same LIBERT badge number with stored statut NonFacturable
     * and owns LIBERT service instances, the first LIBERT instance of this subscription gets its
     * rate-until date set to now and is saved. Nothing changes when no such subscription or
     * instance is found.
     */
    private void settingChargedDateLiberT(Subscription subscription, CarteSiplec carte,TxServices services){
        var oldSubscription = findOldSubscriptionWithBadgeNum(carte,services);
        if (oldSubscription != null) {
            var oldLibert = findServiceInstancesLiberT(oldSubscription,services);
            if(CollectionUtils.isNotEmpty(oldLibert)){
                var newLibert = findServiceInstancesLiberT(subscription,services);
                var newInstance = newLibert.getFirst();
                newInstance.setRateUntilDate(new Date());
                services.serviceInstanceService.update(newInstance);
            }

        }
    }

    /**
     * Returns the PROD_LIBERT service instances of the subscription, looked up by subscription
     * code, or null for a null subscription.
     */
    private List<ServiceInstance> findServiceInstancesLiberT(Subscription subscription, TxServices services) {
        if(subscription != null){
            return  services.serviceInstanceService.findByCodeAndCodeSubscription(PROD_LIBERT,subscription.getCode());
        }
        return null;
    }

    /**
     * Searches the custom-field JSON through the database function varcharFromJson, matching both
     * the badge number and the statut NonFacturable; matches are ordered by subscription date,
     * newest first, and the first is returned, or null when there is none.
     */
    private Subscription findOldSubscriptionWithBadgeNum(CarteSiplec carte,TxServices services ) {
        var badgeNum = carte.libert.numBadgeLiberT;
        log.info("=>findOldSubscriptionWithBadgeNum {}",badgeNum);
        TypedQuery<Subscription> query = services.subscriptionService.getEntityManager().createQuery("select s from Subscription s " +
                "where function('varcharFromJson',s.cfValuesAsJson,'cf_LiberT_num','string') = :badgeNum " +
                "and function('varcharFromJson',s.cfValuesAsJson,'cf_LiberT_statut','string') = :status " +
                "order by s.subscriptionDate desc ", Subscription.class);
        query.setParameter("badgeNum",badgeNum);
        query.setParameter("status","NonFacturable");
        var result = query.getResultList();
        log.info("<= findOldSubscriptionWithBadgeNum {}",result);
        return CollectionUtils.isNotEmpty(result) ? result.getFirst() : null;
    }

    /**
     * Stores the card's expedition date and reports whether it changed: false when the card has no
     * date or the stored one is equal, true after saving a first or different value.
     * applyDuplicata depends on this result.
     */
    private boolean updateCf(CarteSiplec carte, Subscription subscription, TxServices services) {
        if (carte.concaDateExpedition != null) {
            Date dateExpedition = carte.concaDateExpedition;
            var oldDateExpedition = (Date) subscription.getCfValue("cf_date_expedition_carte");
            if (oldDateExpedition != null && oldDateExpedition.equals(dateExpedition)) {
                return false;
            }
            subscription.setCfValue("cf_date_expedition_carte", dateExpedition);
            services.subscriptionService.update(subscription);
            return true;
        }
        return false;
    }

    private void applyDuplicata(Subscription sub, CarteSiplec carte, TxServices services) {
        // With an unchanged expedition date no replacement charge is applied, so replaying the
        // same entry does not bill it twice.
        var isUpdated = updateCf(carte, sub, services);
        if (!isUpdated) return;

        // Charges CH_ENERGEO_REMPLACEMENT_CARTE as of now only for ENERGEO cards flagged as
        // duplicates; a CCPRO card with a new expedition date only gets the date stored.
        if (ENERGEO.equals(carte.concaOffre) && carte.concaDuplicata) {
                var chargeReplacement = services.oneShotChargeTemplateService.findByCode("CH_ENERGEO_REMPLACEMENT_CARTE");
                services.oneShotChargeInstanceService.instantiateAndApplyOneShotCharge(sub, null, chargeReplacement, null,
                        new Date(), null, null, null, null, null, null, null, null, null, true, null, false, null);
        }
    }

    /**
     * Needs the billing account contratNumero-BA to exist already, and finds or creates the user
     * account contratNumero-UA-concaId. The subscription, its access point and the commit happen
     * only when createSubscription succeeds; on a fail or skip the result is returned as is, and a
     * user account created here remains created.
     */
    private CreationResult<Subscription> createCarte(CarteSiplec carte,
                                                     TxServices services,
                                                     boolean updateCompte,boolean facturable) {
        var baCode = carte.contratNumero + "-BA";
        var billingAccount = services.billingAccountService.findByCode(baCode);
        if (billingAccount == null) {
            return CreationResult.fail("can't find BA with code " + baCode);
        }
        var userAccount = services.userAccountService.findByCode(carte.contratNumero + "-UA-" + carte.concaId);
        if (userAccount == null) {
            userAccount = services.createUserAccount(billingAccount, carte.concaId, carte.contratNumero);
        }

        var res = createSubscription(carte, userAccount, services, updateCompte,facturable);
        if (res.isSuccess()) {
            // The subscription is created before its access point, and commit is called only after
            // both.
            services.subscriptionService.create(res.result);
            services.createAccess(res.result, carte.concaId);
            services.subscriptionService.commit();
        }

        return res;
    }

    /**
     * Rejects a card without contract number or card id, then requires a customer whose code
     * equals the contract number. The customer's category decides the rest: ACCEPTEUR and EMETTEUR
     * give an error naming the category, every other category passes.
     */
    private HandlingResult verifCarte(CarteSiplec carte, TxServices services) {
        if (carte.contratNumero == null) {
            return HandlingResult.error("contraNumero est erroné", "CARTE000");
        }
        if (carte.concaId == null) {
            return HandlingResult.error("concaId est erroné", "CARTE001");
        }

        // The contract number doubles as the customer code here and as the prefix of account and
        // subscription codes elsewhere.
        var customer = services.customerService.findByCode(carte.contratNumero);
        if (customer == null) {
            return HandlingResult.error("Aucun customer pour le code " + carte.contratNumero, "CARTE000");
        }
        var customerCategory = customer.getCustomerCategory();
        if (!"ACCEPTEUR".equals(customerCategory.getCode()) && !"EMETTEUR".equals(customerCategory.getCode())) {
            return SUCCESS;
        }
        return HandlingResult.error("Le compte à rattacher de code " + carte.contratNumero + " a une categorie "
                + customerCategory.getCode(), "CARTE001");
    }

    /**
     * Activates, in a single activateProducts call, PROD_CARTE_TRANSAC plus the product for the
     * card's offer and the one for its badge. Every product except LIBERT starts at the
     * subscription date. Offer or badge values other than the known ones add nothing to the list.
     */
    public void activateProductIfInactive(Subscription subscription, CarteSiplec carte, TxServices services,
                                          boolean facturable) {
        List<Map<String, Object>> productList = new ArrayList<>();
        productList.add(services.makeProductToActivate(subscription, PROD_CARTE_TRANSAC));

        if (CCPRO.equals(carte.concaOffre)) {
            productList.add(services.makeProductToActivate(subscription, PROD_CARTE_CCPRO));
        } else if (ENERGEO.equals(carte.concaOffre)) {
            productList.add(services.makeProductToActivate(subscription, PROD_CARTE_ENERGEO));
        }

        if (EUROTOLL.equals(carte.concaBadge)) {
            productList.add(services.makeProductToActivate(subscription, PROD_EUROTOLL));
        } else if (LIBERT.equals(carte.concaBadge)) {
            Map<String, Object> product = new HashMap<>();
            product.put("code", PROD_LIBERT);
            // LiberT starts 3 business days after its encoding date when billable, otherwise now
            var date = new Date();
            if (facturable && carte.libert.dateEncodageLiberT != null) {
                try {
                    date = carte.libert.dateEncodageLiberT;
                    // If the business-day shift throws, the error is logged and the date keeps the
                    // unshifted encoding date assigned just above.
                    date = services.addBDtoDate(date);
                } catch (Exception e) {
                    log.error("La date encodage LiberT est erronée");
                }
            }
            product.put("date", date);
            productList.add(product);
        }

        services.activateService.activateProducts(subscription.getCode(), productList);

        if (LIBERT.equals(carte.concaBadge)) {
            // Runs after activation so that the new LIBERT service instance exists when its
            // rate-until date may be set.
            settingChargedDateLiberT(subscription, carte, services);
        }
    }

    /**
     * Advances the ENERGEO expiry; skipped when the card has no ENERGEO block or no expiry date,
     * or when its status is Non Facturable in any letter case.
     */
    private void updateDateChRenouvEnergeo(Subscription subscription, CarteSiplec carte, TxServices services) {
        if (carte.energeo == null || carte.energeo.dateExpirationEnergeo == null
                || NON_FACTURABLE.equalsIgnoreCase(carte.concaStatus)) {
            return;
        }
        var newDateExpiration = carte.energeo.dateExpirationEnergeo;
        var oldDateExpiration = (Date) subscription.getCfValue("cf_date_energeo_expiration");
        log.info("Ancienne date de renouvellement {} nouvelle date renouvellement{}", oldDateExpiration, newDateExpiration);

        // the renewal date only moves forward and never before the subscription date
        if ((oldDateExpiration != null
                && (newDateExpiration.before(oldDateExpiration) || oldDateExpiration.equals(newDateExpiration)))
                || newDateExpiration.before(subscription.getSubscriptionDate())) {
            return;
        }
        // Example: stored expiry D and card expiry D plus one year pass the check, so the field is
        // saved and the renewal charge's next charge date moves to the new expiry; a card expiry
        // equal to D or earlier returned above.
        subscription.setCfValue("cf_date_energeo_expiration", carte.energeo.dateExpirationEnergeo);
        services.subscriptionService.update(subscription);

        // Uses the subscription's loaded instances when present, otherwise fetches them by
        // subscription.
        List<ServiceInstance> servicesInstances = subscription.getServiceInstances();
        if (CollectionUtils.isEmpty(servicesInstances)) {
            servicesInstances = services.serviceInstanceService.findBySubscription(subscription);
        }
        Optional<ServiceInstance> serviceInstanceFind = servicesInstances.stream()
                .filter(s -> s.getCode().equals(PROD_CARTE_ENERGEO)).findFirst();
        if (serviceInstanceFind.isEmpty()) return;

        // Reloaded by id before its recurring charges are read; if the reloaded instance lists
        // none, charges are fetched for the whole subscription.
        ServiceInstance serviceInstance = services.serviceInstanceService.findById(serviceInstanceFind.get().getId());
        List<RecurringChargeInstance> recurringCharges = serviceInstance.getRecurringChargeInstances();
        if (CollectionUtils.isEmpty(recurringCharges)) {
            recurringCharges = services.recurringChargeInstanceService.findRecurringChargeInstanceBySubscriptionId(subscription.getId());
        }
        // Only the charge coded CH_ENERGEO_RENOUVELLEMENT_100 is moved; when it is absent the
        // expiry field is still saved but no charge changes.
        Optional<RecurringChargeInstance> chargeRenouvellement = recurringCharges.stream()
                .filter(ch -> ch.getCode().equals("CH_ENERGEO_RENOUVELLEMENT_100")).findFirst();
        if (chargeRenouvellement.isEmpty()) return;

        var chargeInstance = chargeRenouvellement.get();
        chargeInstance.setNextChargeDate(newDateExpiration);
        services.recurringChargeInstanceService.update(chargeInstance);
    }

    /**
     * Builds the card subscription in memory and reports missing or invalid fields as fail results
     * carrying a CARTE code, checked in this order: offer, tariffs, card id, status, status date,
     * expedition date, badge type, then badge fields. With updateCompte, the contract-level
     * subscription contratNumero-SUB gets the offer saved before any check, so it is updated even
     * when the card then fails. Any exception is logged and rethrown as BusinessException.
     */
    private CreationResult<Subscription> createSubscription(CarteSiplec carte,
                                                            UserAccount userAccount,
                                                            TxServices services, boolean updateCompte,boolean facturable) {
        try {
            var subscription = new Subscription();
            if (updateCompte) {
                var subContrat = services.subscriptionService.findByCode(carte.contratNumero + "-SUB");
                if (subContrat != null) {
                    subContrat.setCfValue("cf_offre_carte", carte.concaOffre);
                    services.subscriptionService.update(subContrat);
                }
            }
            initCarte(subscription);
            var seller = services.sellerService.findByCode(SIPLEC);
            subscription.setSeller(seller);
            subscription.setUserAccount(userAccount);
            subscription.setStatus(SubscriptionStatusEnum.ACTIVE);
            subscription.setCfValue("cf_id_contrat_carte", carte.concaId);
            if (carte.contratNumero != null) {
                subscription.setCfValue("cf_num_carte", carte.numeroCarte);
            }

            // An offer other than CCPRO or ENERGEO, or a template missing from the catalog, fails
            // with CARTE004.
            var offer = services.getOffer(carte);
            if (offer == null) {
                return CreationResult.fail("L'offre est erroné","CARTE004");
            } else {
                subscription.setOffer(offer);
            }
            subscription.setCfValue("cf_offre_carte", carte.concaOffre);
            subscription.setCfValue("cf_conca_duplicata", carte.concaDuplicata ? 1 : 0);

            // Same code pattern the entry points search for, so the next entry for this card finds
            // this subscription.
            subscription.setCode(carte.contratNumero + "-SUB-" + carte.concaId);

            if (offer.getCode().equals(OFFER_CCPRO)) {
                var hr = ccproToCF(carte.ccpro, subscription);
                if (hr.isError()) return CreationResult.fail(hr.error, hr.code);
            }

            if (offer.getCode().equals(OFFER_ENERGEO)) {
                // ENERGEO cards must carry an expiry date at creation, whereas an update with no
                // date just leaves the stored one.
                if (carte.energeo.dateExpirationEnergeo == null) {
                    return  CreationResult.fail("La date expiration energeo est erronée","CARTE007");
                }
                subscription.setCfValue("cf_date_energeo_expiration", carte.energeo.dateExpirationEnergeo);

                var hr = energeoToCF(carte.energeo, subscription);
                if (hr.isError()) return CreationResult.fail(hr.error, hr.code);
            }

            if (carte.concaId == null) {
                return  CreationResult.fail("ID Contrat carte est erroné","CARTE001");
            } else {
                subscription.setCfValue("cf_id_contrat_carte", carte.concaId);
            }

            // Only billable calls skip cards not marked Facturable; a non-billable call stores the
            // status through getCarteStatus.
            if (carte.concaStatus == null) {
                return CreationResult.fail("carte " + carte.concaId + " a un statut null","CARTE002");
            } else if (!carte.concaStatus.equals("Facturable") && facturable) {
                log.warn("nouvelle carte {} a un statut : {} ; pour création, doit être : Facturable",carte.concaId,carte.concaStatus);
                return CreationResult.skip();
            }
            subscription.setCfValue("cf_statut_contrat_carte", getCarteStatus(carte.concaStatus));

            if (carte.concaDate == null) {
                return CreationResult.fail("carte " + carte.concaId + " a sa date statut contrat carte null", "CARTE003");
            }

            subscription.setCfValue("cf_date_statut_contrat_carte", carte.concaDate);

            if (carte.concaDateExpedition == null) {
                return CreationResult.fail("carte " + carte.concaId + " a sa date d'expédition null","CARTE006");
            }

            var dateExpedition = carte.concaDateExpedition;
            subscription.setCfValue("cf_date_expedition_carte", dateExpedition);
            // Seeds the card flag as an open period with value 1 at priority 0; addValueToCfStatus
            // then adds a value from concaDate at the next priority, so a Non Facturable card ends
            // with 1 at priority 0 and 0 from concaDate at priority 1.
            subscription.setCfValue(CF_CARTE_FACTURABLE, new DatePeriod(null, null), 0, 1L);
            addValueToCfStatus(subscription,carte.concaStatus, CF_CARTE_FACTURABLE,carte.concaDate);

            Date date;
            if(facturable){
                // Billable subscriptions start three business days after expedition;
                // makeProductToActivate later gives products this same start date.
                date = services.addBDtoDate(dateExpedition);
            } else {
                date = new Date();
            }
            subscription.setSubscriptionDate(date);


            // A null badge is allowed and means no badge; any value other than LIBERT or EUROTOLL
            // fails with CARTE005.
            if (carte.concaBadge != null &&
                    !LIBERT.equals(carte.concaBadge) && !EUROTOLL.equals(carte.concaBadge)) {
                return CreationResult.fail("carte " + carte.concaId + " a un type de badge inconnu : " + carte.concaBadge,
                        "CARTE005");
            }

            if (LIBERT.equals(carte.concaBadge)) {
                subscription.setCfValue("cf_LiberT_facturation_mens", carte.libert.factuMensuelLiberT ? 1 : 0);
                subscription.setCfValue("cf_type_badge", "LIBERT");
                // Tariffs are copied before the badge fields are checked; a later fail still
                // leaves nothing persisted, as createCarte saves only on success.
                var hr = libertToCF(carte.libert, subscription);
                if (hr.isError()) return CreationResult.fail(hr.error, hr.code);
                if (carte.libert.numBadgeLiberT == null) {
                    return CreationResult.fail("Le numéro de badge LiberT est erroné", "CARTE008");
                }
                subscription.setCfValue("cf_LiberT_num", carte.libert.numBadgeLiberT);

                String statutBadgeLiberT = carte.libert.statutBadgeLiberT;
                if (statutBadgeLiberT == null) {
                    return CreationResult.fail("Le statut badge LiberT est erroné","CARTE009");
                } else if (!FACTURABLE.equals(statutBadgeLiberT) && !NON_FACTURABLE.equals(statutBadgeLiberT)) {
                    return CreationResult.fail("Le statut badge LiberT est erroné"
                            ,"CARTE009");
                }

                if (FACTURABLE.equals(statutBadgeLiberT)) {
                    subscription.setCfValue("cf_LiberT_statut", "Facturable");
                }
                if (NON_FACTURABLE.equals(statutBadgeLiberT)) {
                    subscription.setCfValue("cf_LiberT_statut", "NonFacturable");
                }


                if (carte.libert.dateEncodageLiberT == null) {
                    return CreationResult.fail("La date encodage LiberT est erronée","CARTE0010");
                }

                subscription.setCfValue("cf_LiberT_date_encodage", carte.libert.dateEncodageLiberT);
                if (carte.libert.dateStatutLiberT == null) {
                    return CreationResult.fail("La date statut LiberT est erronée","CARTE011");
                }

                subscription.setCfValue("cf_LiberT_date_statut", carte.libert.dateStatutLiberT);

                // The badge flag is 1 only for a billable call with a Facturable badge; the dated
                // value from dateStatutLiberT is added only for billable calls.
                if (facturable && FACTURABLE.equals(carte.libert.statutBadgeLiberT)) {
                    subscription.setCfValue(CF_BADGE_FACTURABLE, new DatePeriod(null, null), 0, 1L);
                } else {
                    subscription.setCfValue(CF_BADGE_FACTURABLE, new DatePeriod(null, null), 0, 0L);
                }
                if(facturable) addValueToCfStatus(subscription, statutBadgeLiberT ,CF_BADGE_FACTURABLE,carte.libert.dateStatutLiberT);
            }

            if (EUROTOLL.equals(carte.concaBadge)) {
                subscription.setCfValue("cf_eurotoll_factu_quinzaine", carte.eurotoll.factuQuinzaineEurotoll ? 1 : 0);
                subscription.setCfValue("cf_type_badge", "EUROTOLL");

                if (carte.eurotoll.fraisGestionEurotoll == null) {
                    return CreationResult.fail("Le frais de gestion Eurotoll est erronée", "CARTE016");
                }
                if (carte.eurotoll.tarifQuinzaineEurotoll == null) {
                    return CreationResult.fail("Le tarif quinzaine Eurotoll est erronée", "CARTE018");
                }

                var hr = eurotollToCF(carte.eurotoll, subscription);
                if (hr.isError()) return CreationResult.fail(hr.error, hr.code);

                if (carte.eurotoll.numBadgeEurotoll == null) {
                    return CreationResult.fail("Le numéro de badge Eurotoll est erroné", "CARTE012");
                }

                subscription.setCfValue("cf_eurotoll_num", carte.eurotoll.numBadgeEurotoll);
                // Any other Eurotoll status text is not stored and causes no failure, unlike
                // LIBERT, which fails with CARTE009.
                if (FACTURABLE.equals(carte.eurotoll.statutBadgeEurotoll)
                        || NON_FACTURABLE.equals(carte.eurotoll.statutBadgeEurotoll))
                    subscription.setCfValue("cf_eurotoll_statut", carte.eurotoll.statutBadgeEurotoll);

                if (carte.eurotoll.dateEncodageEurotoll == null) {
                    return CreationResult.fail("La date encodage Eurotoll est erronée", "CARTE014");
                }

                subscription.setCfValue("cf_eurotoll_date_encodage", carte.eurotoll.dateEncodageEurotoll);
                if (carte.eurotoll.dateStatutEurotoll == null) {
                    return CreationResult.fail("La date statut Eurotoll est erronée","CARTE015");
                }

                // Same rule as for LIBERT: 1 only for a billable call with a Facturable badge.
                if (facturable && FACTURABLE.equals(carte.eurotoll.statutBadgeEurotoll)) {
                    subscription.setCfValue(CF_BADGE_FACTURABLE, new DatePeriod(null, null), 0, 1L);
                } else {
                    subscription.setCfValue(CF_BADGE_FACTURABLE, new DatePeriod(null, null), 0, 0L);
                }

                if(facturable) addValueToCfStatus(subscription, carte.eurotoll.statutBadgeEurotoll ,CF_BADGE_FACTURABLE,carte.eurotoll.dateStatutEurotoll);

                subscription.setCfValue("cf_eurotoll_date_status", carte.eurotoll.dateStatutEurotoll);
            }

            // Cards without a badge still get the badge flag, fixed at 0.
            if(!LIBERT.equals(carte.concaBadge) && !EUROTOLL.equals(carte.concaBadge)) {
                subscription.setCfValue(CF_BADGE_FACTURABLE, new DatePeriod(null, null), 0, 0L);
            }

            // Options are copied as given; a card without an options block ends in the catch below
            // as a BusinessException.
            subscription.setCfValue("cf_option_lavage", carte.options.lavage);
            subscription.setCfValue("cf_option_centre_auto", carte.options.centreAuto);
            subscription.setCfValue("cf_option_achat_boutique", carte.options.achatBoutique);
            return CreationResult.ok(subscription);
        } catch (Exception e) {
            log.error(e.getMessage(),e);
            throw new BusinessException(e);
        }
    }

    /**
     * Maps the exact input Facturable to Facturable and everything else, null and unknown text
     * included, to NonFacturable.
     */
    private String getCarteStatus(String concaStatus) {
        return FACTURABLE.equals(concaStatus) ? "Facturable" : "NonFacturable";
    }

    /**
     * Used on updates: turns the status into 1 for Facturable and 0 for anything else, null
     * included, and leaves to EntityUpdateTools.addValueIFRequired whether a new dated value is
     * written.
     */
    private void updateValueToCfStatus(Subscription subscription, String facturable, String cf_code,Date date) {
        long value = 0L;
        if (FACTURABLE.equals(facturable)) {
            value = 1L;
        }
        EntityUpdateTools.addValueIFRequired(subscription,cf_code,value,date,null);
    }
    /**
     * Used on creation: appends a value from the given date at the next free priority, 1 for
     * Facturable and 0 otherwise.
     */
    private void addValueToCfStatus(Subscription subscription,String facturable, String cf_code,Date date) {
        var priority = getLastPriority(subscription,cf_code);
        long value = 0L;
        if (FACTURABLE.equals(facturable)) {
            value = 1L;
        }
        addValueToCfStatus(subscription, cf_code, date, priority, value);
    }

    /**
     * Returns one more than the highest priority stored for the custom field, or 0 when it has no
     * values; with values at priorities 0, 1 and 3 it returns 4. Any exception while reading is
     * logged and treated as 0.
     */
    private int getLastPriority(Subscription subscription,String cfCode) {
        try{
            var cfValues = subscription.getCfValues();
            if(cfValues == null ) return 0;
            Map<String, List<CustomFieldValue>> valuesByCode = cfValues.getValuesByCode();
            if(valuesByCode == null) return 0;
            List<CustomFieldValue> customFieldValues = valuesByCode.get(cfCode);
            if(customFieldValues == null || customFieldValues.isEmpty()) return 0;
            return customFieldValues.stream().mapToInt(CustomFieldValue::getPriority).max().orElse(0)+1;

        } catch (Exception e){
            log.error(e.getMessage());
            return 0;
        }
    }

    /**
     * Stores the value from date onward with no end date, at the given priority.
     */
    private void addValueToCfStatus(Subscription subscription, String cfCode, Date date,int priority,
                                    long value) {
        subscription.setCfValue(cfCode, new DatePeriod(date, null), priority, value);
    }

    /**
     * Applies a later version of the card to an existing subscription. Fields absent from the card
     * are kept, and status text other than the two known values leaves the stored status alone.
     * Tariff lists are rewritten for the offer and badge present; a tariff parse error returns a
     * fail result before the subscription is saved. Only the template and tariffs follow an offer
     * change here; products are switched afterwards by activateOrTerminateProduct.
     */
    public HandlingResult updateSubscription(Subscription subscription,
                                             CarteSiplec carte,
                                             TxServices services)  {

        subscription.setCfValue("cf_conca_duplicata", carte.concaDuplicata ? 1 : 0);
        if (carte.concaId != null)
            subscription.setCfValue("cf_id_contrat_carte", carte.concaId);
        if (carte.contratNumero != null)
            subscription.setCfValue("cf_num_carte", carte.numeroCarte);

        if (carte.concaStatus != null){
            if(carte.concaStatus.equals(NON_FACTURABLE)) {
                subscription.setCfValue("cf_statut_contrat_carte", "NonFacturable");
            }
            if(carte.concaStatus.equals(FACTURABLE)) {
                subscription.setCfValue("cf_statut_contrat_carte", "Facturable");
            }
        }


        if (carte.concaDate != null){
            subscription.setCfValue("cf_date_statut_contrat_carte", carte.concaDate);
            // The dated card flag is refreshed only when a status date is present; a null status
            // then counts as 0.
            updateValueToCfStatus(subscription,carte.concaStatus,CF_CARTE_FACTURABLE,carte.concaDate);
        }

        if (carte.concaOffre != null) {
            // An unknown offer leaves the current offer and cf_offre_carte unchanged.
            var offer = services.getOffer(carte);
            if (offer != null) {
                subscription.setOffer(offer);
                subscription.setCfValue("cf_offre_carte", carte.concaOffre);
                if (offer.getCode().equals(OFFER_ENERGEO)) {

                    var hr = energeoToCF(carte.energeo, subscription);
                    if (hr.isError()) return CreationResult.fail(hr.error, hr.code);
                }

                if (offer.getCode().equals(OFFER_CCPRO)) {
                    var hr = ccproToCF(carte.ccpro, subscription);
                    if (hr.isError()) return CreationResult.fail(hr.error, hr.code);
                }
            }
        }

        var badge = carte.concaBadge;
        // Unlike creation, a missing badge number, status or date is not an error here; the
        // matching field is simply kept.
        if (LIBERT.equals(badge)) {
            subscription.setCfValue("cf_LiberT_facturation_mens", carte.libert.factuMensuelLiberT ? 1 : 0);
            subscription.setCfValue("cf_type_badge", "LIBERT");
            var hr = libertToCF(carte.libert, subscription);
            if (hr.isError()) return CreationResult.fail(hr.error, hr.code);

            if (carte.libert.numBadgeLiberT != null)
                subscription.setCfValue("cf_LiberT_num", carte.libert.numBadgeLiberT);

            String statutBadgeLiberT =  carte.libert.statutBadgeLiberT;
            if (statutBadgeLiberT != null){
                if (FACTURABLE.equals(statutBadgeLiberT)) {
                    subscription.setCfValue("cf_LiberT_statut", "Facturable");
                }
                if (NON_FACTURABLE.equals(statutBadgeLiberT)) {
                    subscription.setCfValue("cf_LiberT_statut", "NonFacturable");
                }
            }

            if (carte.libert.dateEncodageLiberT != null)
                subscription.setCfValue("cf_LiberT_date_encodage", carte.libert.dateEncodageLiberT);

            if (carte.libert.dateStatutLiberT != null) {
                subscription.setCfValue("cf_LiberT_date_statut", carte.libert.dateStatutLiberT);
                // The badge flag uses the badge status, which may be null here and then counts as
                // 0.
                updateValueToCfStatus(subscription,statutBadgeLiberT,CF_BADGE_FACTURABLE, carte.libert.dateStatutLiberT);
            }

        }
        if (EUROTOLL.equals(badge)) {
            subscription.setCfValue("cf_eurotoll_factu_quinzaine", carte.eurotoll.factuQuinzaineEurotoll ? 1 : 0);
            subscription.setCfValue("cf_type_badge", "EUROTOLL");

            var hr = eurotollToCF(carte.eurotoll, subscription);
            if (hr.isError()) return CreationResult.fail(hr.error, hr.code);

            if (carte.eurotoll.numBadgeEurotoll != null)
                subscription.setCfValue("cf_eurotoll_num", carte.eurotoll.numBadgeEurotoll);

            if (FACTURABLE.equals(carte.eurotoll.statutBadgeEurotoll)
                    || NON_FACTURABLE.equals(carte.eurotoll.statutBadgeEurotoll)) {
                subscription.setCfValue("cf_eurotoll_statut", carte.eurotoll.statutBadgeEurotoll);
            }
            if (carte.eurotoll.dateEncodageEurotoll != null)
                subscription.setCfValue("cf_eurotoll_date_encodage", carte.eurotoll.dateEncodageEurotoll);

            if (carte.eurotoll.dateStatutEurotoll != null) {
                subscription.setCfValue("cf_eurotoll_date_status", carte.eurotoll.dateStatutEurotoll);
                updateValueToCfStatus(subscription, carte.eurotoll.statutBadgeEurotoll,CF_BADGE_FACTURABLE, carte.eurotoll.dateStatutEurotoll );
            }
        }

        // Options are overwritten on every update, with the same need for an options block as at
        // creation.
        subscription.setCfValue("cf_option_lavage", carte.options.lavage);
        subscription.setCfValue("cf_option_centre_auto", carte.options.centreAuto);
        subscription.setCfValue("cf_option_achat_boutique", carte.options.achatBoutique);
        services.subscriptionService.update(subscription);
        return CreationResult.ok(subscription);
    }

    /**
     * For each non-empty Eurotoll tariff list, clears the stored custom field and rewrites the
     * whole schedule through addPriceToCF; a null or empty list keeps what is stored. A failure
     * returns CARTE017 and skips the next list.
     */
    private HandlingResult eurotollToCF(BadgeEurotoll eurotoll, Subscription subscription) {

        ArrayList<Tarif> fge = eurotoll.fraisGestionEurotoll;
        if (fge != null && !fge.isEmpty()) {
            if (subscription.getCfValue("cf_eurotoll_gestion") != null) {
                subscription.removeCfValue("cf_eurotoll_gestion");
            }
            if (!addPriceToCF(subscription, fge, "cf_eurotoll_gestion")) {
                return HandlingResult.error("Erreur de parsing date fraisGestionEurotoll","CARTE017");
            }
        }

        ArrayList<Tarif> tqe = eurotoll.tarifQuinzaineEurotoll;
        if (tqe != null && !tqe.isEmpty()) {
            if (subscription.getCfValue("cf_eurotoll_tarif_quinzaine") != null) {
                subscription.removeCfValue("cf_eurotoll_tarif_quinzaine");
            }
            if (!addPriceToCF(subscription, tqe, "cf_eurotoll_tarif_quinzaine")) {
                return HandlingResult.error("Erreur de parsing date tarifQuinzaineEurotoll","CARTE017");
            }
        }
        return SUCCESS;
    }

    /**
     * Same clear-and-rewrite pattern for the three LIBERT tariff lists, each into its own custom
     * field, stopping at the first failure with CARTE017.
     */
    private HandlingResult libertToCF(BadgeLibert libert, Subscription subscription) {
        ArrayList<Tarif> fgl = libert.fraisGestionLiberT;
        if (fgl != null && !fgl.isEmpty()) {
            if (subscription.getCfValue("cf_prx_LiberT_gestion") != null) {
                subscription.removeCfValue("cf_prx_LiberT_gestion");
            }
            if (!addPriceToCF(subscription, fgl, "cf_prx_LiberT_gestion")) {
                return HandlingResult.error("Erreur de parsing date fraisGestionLiberT","CARTE017");
            }
        }

        ArrayList<Tarif> tal = libert.tarifAnnuelliberT;
        if (tal != null && !tal.isEmpty()) {
            if (subscription.getCfValue("cf_prx_LiberT_abo_annu") != null) {
                subscription.removeCfValue("cf_prx_LiberT_abo_annu");
            }
            if (!addPriceToCF(subscription, tal, "cf_prx_LiberT_abo_annu")) {
                return HandlingResult.error("Erreur de parsing date tarifAnnuelLiberT","CARTE017");
            }
        }

        ArrayList<Tarif> tml = libert.tarifMensuelLiberT;
        if (tml != null && !tml.isEmpty()) {
            if (subscription.getCfValue("cf_prx_LiberT_abo_mens") != null) {
                subscription.removeCfValue("cf_prx_LiberT_abo_mens");
            }
            if (!addPriceToCF(subscription, tml, "cf_prx_LiberT_abo_mens")) {
                return HandlingResult.error("Erreur de parsing date tarifMensuelLiberT" ,"CARTE017");
            }
        }
        return SUCCESS;
    }

    /**
     * Same clear-and-rewrite pattern for the two CCPRO tariff lists.
     */
    private HandlingResult ccproToCF(CarteCCPro ccpro,Subscription subscription)  {
        ArrayList<Tarif> tmc = ccpro.tarifMensuelCcpro;
        if (tmc != null && !tmc.isEmpty()) {
            if (subscription.getCfValue("cf_ccpro_abo_mensuel") != null) {
                subscription.removeCfValue("cf_ccpro_abo_mensuel");
            }
            if (!addPriceToCF(subscription, tmc, "cf_ccpro_abo_mensuel")) {
                return HandlingResult.error("Erreur de parsing date tarifMensuelCcpro","CARTE017");
            }
        }

        ArrayList<Tarif> tqc = ccpro.tarifQuinzaineCcpro;
        if (tqc != null && !tqc.isEmpty()) {
            if (subscription.getCfValue("cf_ccpro_abo_quinz") != null) {
                subscription.removeCfValue("cf_ccpro_abo_quinz");
            }
            if (!addPriceToCF(subscription, tqc, "cf_ccpro_abo_quinz")) {
                return HandlingResult.error("Erreur de parsing date tarifQuinzaineCcpro", "CARTE017");
            }
        }
        return SUCCESS;
    }

    /**
     * Same pattern for five ENERGEO fee lists, but lists are tested only for null: an empty list
     * still clears its field, and addPriceToCF then writes only its 0.0 placeholder when
     * hasCfValue reports none, because its loop runs zero times.
     */
    private HandlingResult energeoToCF(CarteEnergeo energeo, Subscription subscription)  {
        ArrayList<Tarif> fee = energeo.fraisEmissionEnergeo;
        if (fee != null) {
            if (subscription.getCfValue("cf_prx_energeo_emission") != null) {
                subscription.removeCfValue("cf_prx_energeo_emission");
            }
            if (!addPriceToCF(subscription, fee, "cf_prx_energeo_emission")) {
                return HandlingResult.error("Erreur de parsing date FraisEmissionEnergeo","CARTE017");
            }
        }

        ArrayList<Tarif> fere = energeo.fraisReemissionEnergeo;
        if (fere != null) {
            if (subscription.getCfValue("cf_prx_energeo_carte_de_remplacement") != null) {
                subscription.removeCfValue("cf_prx_energeo_carte_de_remplacement");
            }
            if (!addPriceToCF(subscription, fere, "cf_prx_energeo_carte_de_remplacement")) {
                return HandlingResult.error("Erreur de parsing date fraisRemplacementEnergeo","CARTE017");
            }
        }

        ArrayList<Tarif> fge = energeo.fraisGestionEnergeo;
        if (fge != null) {
            if (subscription.getCfValue("cf_prx_energeo_gestion_non_pref") != null) {
                subscription.removeCfValue("cf_prx_energeo_gestion_non_pref");
            }
            if (!addPriceToCF(subscription, fge, "cf_prx_energeo_gestion_non_pref")) {
                return HandlingResult.error("Erreur de parsing date fraisGestionEnergeo","CARTE017");
            }
        }

        ArrayList<Tarif> fgpe = energeo.fraisGestionPrefEnergeo;
        if (fgpe != null) {
            if (subscription.getCfValue("cf_prx_energeo_gestion_pref") != null) {
                subscription.removeCfValue("cf_prx_energeo_gestion_pref");
            }
            if (!addPriceToCF(subscription, fgpe, "cf_prx_energeo_gestion_pref")) {
                return HandlingResult.error("Erreur de parsing date fraisGestionPrefEnergeo","CARTE017");
            }
        }

        ArrayList<Tarif> fre = energeo.fraisRenouvellementEnergeo;
        if (fre != null) {
            if (subscription.getCfValue("cf_prx_energeo_renouv") != null) {
                subscription.removeCfValue("cf_prx_energeo_renouv");
            }
            if (!addPriceToCF(subscription, fre, "cf_prx_energeo_renouv")) {
                return HandlingResult.error("Erreur de parsing date fraisRenouvellementEnergeo","CARTE017");
            }
        }
        return SUCCESS;

    }

    /**
     * Writes a tariff list as dated custom-field values. A single tariff applies from its start
     * date with no end. Several tariffs are sorted by start date, in place on the caller's list,
     * and each runs up to the next one's start while the last stays open: starts d1 < d2 < d3 give
     * d1 to d2, d2 to d3, and d3 onward. Each value takes the next priority from getLastPriority.
     * Any exception, such as a null start date met while sorting, returns false.
     */
    public boolean addPriceToCF(Subscription subscription, ArrayList<Tarif> prices, String cf)  {
        try {
            if (!subscription.hasCfValue(cf)) {
                // Placeholder at priority 0, so getLastPriority numbers the real tariffs from 1.
                subscription.setCfValue(cf, new DatePeriod(), 0, 0.0);
            }

            if (prices.size() == 1) {
                var dateDebut = prices.getFirst().dateDebut;
                var datePeriod = new DatePeriod();
                datePeriod.setFrom(dateDebut);
                var priority = getLastPriority(subscription,cf);

                subscription.setCfValue(cf, datePeriod, priority, prices.getFirst().prix);

            } else {
                prices.sort(Comparator.comparing(tarif -> tarif.dateDebut));
                // cmp advances together with i, so the first branch holds for every tariff except
                // the last.
                int cmp = 0;
                for (int i = 0; i < prices.size(); i++) {
                    var datePeriod = new DatePeriod();
                    if (cmp < prices.size() - 1) {
                        datePeriod.setFrom(prices.get(i).dateDebut);
                        datePeriod.setTo(prices.get(i + 1).dateDebut);
                        cmp += 1;
                    } else {
                        datePeriod.setFrom(prices.get(i).dateDebut);
                    }
                    var priority = getLastPriority(subscription,cf);

                    subscription.setCfValue(cf, datePeriod, priority,
                            prices.get(i).prix);
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }



    /**
     * Per-call holder of platform services, each resolved through getServiceInterface from
     * ServiceAble in an instance initializer when the holder is constructed. It adds small helpers
     * that combine those services for product activation, termination and account creation.
     */
    static class TxServices implements ServiceAble {
        private final CalendarService calendarService;
        {
            calendarService = getServiceInterface(CalendarService.class);
        }
        private final DayInYearService dayInYearService;
        {
            dayInYearService = getServiceInterface(DayInYearService.class);
        }
        private final AccessService accessService;
        {
            accessService = getServiceInterface(AccessService.class);
        }
        private final ActivateService activateService;
        {
            activateService = getServiceInterface(ActivateService.class);
        }
        private final BillingAccountService billingAccountService;
        {
            billingAccountService = getServiceInterface(BillingAccountService.class);
        }
        private final CalendarBankingService calendarBankingService;
        {
            calendarBankingService = getServiceInterface(CalendarBankingService.class);
        }
        private final CustomerService customerService;
        {
            customerService = getServiceInterface(CustomerService.class);
        }
        private final OfferTemplateService offerTemplateService;
        {
            offerTemplateService = getServiceInterface(OfferTemplateService.class);
        }

        private final OneShotChargeInstanceService oneShotChargeInstanceService;
        {
            oneShotChargeInstanceService = getServiceInterface(OneShotChargeInstanceService.class);
        }
        private final OneShotChargeTemplateService oneShotChargeTemplateService;
        {
            oneShotChargeTemplateService = getServiceInterface(OneShotChargeTemplateService.class);
        }

        private final RecurringChargeInstanceService recurringChargeInstanceService;
        {
            recurringChargeInstanceService = getServiceInterface(RecurringChargeInstanceService.class);
        }
        private final SellerService sellerService;
        {
            sellerService = getServiceInterface(SellerService.class);
        }
        private final ServiceInstanceService serviceInstanceService;
        {
            serviceInstanceService = getServiceInterface(ServiceInstanceService.class);
        }

        private final SubscriptionService subscriptionService;
        {
            subscriptionService = getServiceInterface(SubscriptionService.class);
        }
        private final SubscriptionTerminationReasonService subscriptionTerminationReasonService;
        {
            subscriptionTerminationReasonService = getServiceInterface(SubscriptionTerminationReasonService.class);
        }
        private final UserAccountService userAccountService;
        {
            userAccountService = getServiceInterface(UserAccountService.class);
        }

        /**
         * Moves a date three business days forward according to CalendarBankingService; used for
         * subscription dates and LIBERT start dates.
         */
        Date addBDtoDate(Date date) {
            return calendarBankingService.addBusinessDaysToDate(date, 3);
        }

        /**
         * Ends every active instance of the product on the subscription at the given date with the
         * TERMINATE_SERVICE reason, passing the text 0 as last argument; the reason is looked up
         * on every call, even when nothing is active.
         */
        void terminateProductIfActive(Subscription sub, String productCode, Date dateTermination) {
            SubscriptionTerminationReason subscriptionTerminationReason = subscriptionTerminationReasonService.findByCodeReason(TERMINATE_SERVICE);
            if (isProductActive(sub, productCode)) {
                List<ServiceInstance> list = findActiveService(sub, productCode).toList();
                for (ServiceInstance service : list) {
                    serviceInstanceService.terminateService(service, dateTermination, subscriptionTerminationReason, String.valueOf(0));
                }
            }

        }

        /**
         * Looks up instances by product code and subscription code and keeps only those with
         * status ACTIVE.
         */
        Stream<ServiceInstance> findActiveService(Subscription sub, String productCode) {
            return serviceInstanceService.findByCodeAndCodeSubscription(productCode, sub.getCode()).stream()
                    .filter(serviceInstance -> serviceInstance.getStatus().equals(InstanceStatusEnum.ACTIVE));
        }

        /**
         * Builds the code and date map handed to activateProducts; the start is the subscription
         * date, so products follow the date chosen in createSubscription.
         */
        Map<String, Object> makeProductToActivate(Subscription subscription, String prodCarte) {
            Map<String, Object> product = new HashMap<>();
            product.put("code", prodCarte);
            product.put("date", subscription.getSubscriptionDate());
            return product;
        }

        /**
         * True when at least one instance of the product is ACTIVE.
         */
        boolean isProductActive(Subscription sub, String prodCode) {
            return findActiveService(sub, prodCode).findAny().isPresent();
        }

        /**
         * Activates the single product only when no active instance exists, so repeated updates do
         * not start it twice.
         */
        void activateProductIfInactive(Subscription sub, String serviceCodeActivate) {
            if (!isProductActive(sub, serviceCodeActivate))
                activateService.activateProducts(sub.getCode(), List.of(makeProductToActivate(sub, serviceCodeActivate)));
        }

        /**
         * Creates an access point whose user id is the card id, adds it to the subscription's
         * access points, then persists it.
         */
        void createAccess(Subscription subscription, String concaId) {
            var access = new Access();
            access.setAccessUserId(concaId);
            access.setSubscription(subscription);
            subscription.getAccessPoints().add(access);
            accessService.create(access);
        }

        /**
         * Builds the user account under the contratNumero-UA-concaId code that createCarte
         * searches for, attaches it to the billing account and persists it.
         */
        UserAccount createUserAccount(BillingAccount billingAccount, String concaId, String contratNumero) {
            UserAccount userAccount;
            userAccount = new UserAccount();
            userAccount.setCode(contratNumero + "-UA-" + concaId);
            userAccount.setBillingAccount(billingAccount);
            userAccountService.create(userAccount);
            return userAccount;
        }

        /**
         * Maps the card offer to its template: ENERGEO to OFFER_ENERGEO and CCPRO to OFFER_CCPRO.
         * Any other value, null included since it is read as the text null, gives null; creation
         * then fails with CARTE004 and updates keep the current offer.
         */
        OfferTemplate getOffer(CarteSiplec carte) {
            OfferTemplate template;
            switch (String.valueOf(carte.concaOffre)) {
                case ENERGEO:
                    template = offerTemplateService.findByCode(OFFER_ENERGEO);
                    break;
                case CCPRO:
                    template = offerTemplateService.findByCode(OFFER_CCPRO);
                    break;
                default:
                    template = null;
            }
            return template;
        }
    }


}
