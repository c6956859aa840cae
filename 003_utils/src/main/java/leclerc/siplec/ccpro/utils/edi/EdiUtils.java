/*
 * Renders one invoice as a fixed-width text file of tagged records, one record per line, and
 * reports the first missing or unsupported value as a French message. exportEdi drives the export,
 * calling one add method per record type in a fixed order: EF header, optional ER references, FT
 * comments, IV, BY, SE and RE party records, EP due date, LA and PX pairs per product and tax
 * rate, PF totals, TV per tax rate and PJ attachments. Each add method reads and checks values
 * from the invoice, its customer chain, the seller or the provider, then passes plain values to a
 * package-visible format method that pads or truncates every field with String.format. Add methods
 * return null on success and a message on failure, and exportEdi stops at the first message. The
 * static date formatters, comment tables and unit code set are shared by all calls.
 */
package leclerc.siplec.ccpro.utils.edi;

import static java.lang.Math.min;
import static java.util.Objects.requireNonNullElse;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.hibernate.Hibernate;
import org.hibernate.proxy.HibernateProxy;
import org.cyberix.model.admin.Seller;
import org.cyberix.model.billing.BankCoordinates;
import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.InvoiceLine;
import org.cyberix.model.crm.Provider;
import org.cyberix.model.payments.DDPaymentMethod;
import org.cyberix.model.payments.PaymentMethod;
import org.cyberix.model.payments.PaymentMethodEnum;
import org.cyberix.model.shared.Address;

/**
 * Create EDI invoice
 */
public class EdiUtils {

    /**
     * Free-text FT comments written on ordinary invoices; each row holds the qualifier, then the
     * text. A row with a third element tells exportEdi to append the customer code to the text;
     * the third element's own value is never read, so an empty string is enough.
     */
    public static String[][] COMMENTAIRES_STANDARDS = {
            {"SUR", "RETROUVER TOUTES LES INFORMATIONS SUR VOTRE COMPTE ET VOS CARTES SUR VOTRE ESPACE CLIENT DU SITE WWW.CARTECARBURANT.LECLERC"},
            {"SUR", "LA CARTE CARBURANT PRO, LE PLEIN DE SERVICES A PRIX E.LECLERC."},
            {"PMT", "INDEMNITE FORFAITAIRE POUR FRAIS DE RECOUVREMENT EN CAS DE RETARD DE PAIEMENT : 40 EUROS"},
            {"PMD", "TAUX APPLICABLE POUR RETARD DE PAIEMENT : 3 FOIS LE TAUX D'INTERET LEGAL."},
            {"SUR", "NUMERO DE CLIENT / C", ""},
    };

    /**
     * Free-text FT comments written instead of COMMENTAIRES_STANDARDS when isFinPeriod places the
     * invoice date inside the last two months of the contract. No row here has a third element, so
     * no customer code is appended on these invoices.
     */
    public static String[][] COMMENTAIRES_RENOUVELLEMNT = {
            {"SUR", "VOS CARTES ARRIVENT A RENOUVELLEMENT. SUR VOTRE ESPACE CLIENT, DU SITE WWW.CARTECARBURANT.LECLERC,"},
            {"SUR", "VOUS TROUVEREZ LA LISTE DE L'ENSEMBLE DE VOS CARTES EN CIRCULATION."},
            {"SUR", "MERCI DE NOUS INDIQUER DIRECTEMENT VIA VOTRE ESPACE CLIENT, LES CARTES QUE VOUS SOUHAITEZ RENOUVELER."},
            {"PMT", "INDEMNITE FORFAITAIRE POUR FRAIS DE RECOUVREMENT EN CAS DE RETARD DE PAIEMENT : 40 EUROS"},
            {"PMD", "TAUX APPLICABLE POUR RETARD DE PAIEMENT : 3 FOIS LE TAUX D'INTERET LEGAL."},
    };

    /**
     * Appends the complete record set for invoice to sb and returns null, or returns the first
     * error message. Records appended before the failing step stay in sb, so after an error the
     * builder holds a partial file. provider supplies the emitter and receiver identifiers and the
     * bank details; nomsFichiers is an optional semicolon-separated list of attachment names.
     * Every record ends with one newline character.
     */
    public static String exportEdi(StringBuilder sb, Invoice invoice, Provider provider, String nomsFichiers) {
        // The seller is resolved once through the billing account, customer account and customer,
        // then passed to both addSE and addRE, so the two party records describe the same seller.
        Seller seller = invoice.getBillingAccount().getCustomerAccount().getCustomer().getSeller();

        String error = null;
        // Header
        error = addEF(sb, invoice, provider);
        if(error != null) {
            return error;
        }
        // ER1 and ER2 are optional: when their customer custom field is absent they append nothing
        // and still return null, so the export continues.
        error = addER1(sb, invoice);
        if(error != null) {
            return error;
        }
        error = addER2(sb, invoice);
        if(error != null) {
            return error;
        }
        // The contract end date is read from a customer account custom field and must hold a Date,
        // because the cast fails on any other type. A null end date or null invoice date makes
        // isFinPeriod return false, which selects the standard comments.
        boolean finPeriode = isFinPeriod((Date) invoice.getBillingAccount().getCustomerAccount().getCfValue("cf_ca_contract_end_date"), invoice.getInvoiceDate());
        for (String[] commentairedata : finPeriode ? COMMENTAIRES_RENOUVELLEMNT : COMMENTAIRES_STANDARDS) {
            // Example: the standard row with qualifier SUR, text NUMERO DE CLIENT / C and an empty
            // third element is written as NUMERO DE CLIENT / C12345 for a customer whose code is
            // 12345.
            boolean addClient = commentairedata.length > 2;
            if (addClient) {
                error = addFT(sb, commentairedata[0], commentairedata[1] + invoice.getBillingAccount().getCustomerAccount().getCustomer().getCode());
            } else {
                error = addFT(sb, commentairedata[0], commentairedata[1]);
            }
            if(error != null) {
                return error;
            }
        }
        // - Cocontractant : le client
        error = addIV(sb, invoice);
        if(error != null) {
            return error;
        }
        // - Acheteur
        error = addBY(sb, invoice);
        if(error != null) {
            return error;
        }
        error = addSE(sb, invoice, provider, seller);
        if(error != null) {
            return error;
        }
        error = addRE(sb, invoice, provider, seller);
        if(error != null) {
            return error;
        }
        error = addEP(sb, invoice);
        if(error != null) {
            return error;
        }
        // ici on groupe les lignes de facture par produit
        int invoiceLineGroupNb = 0;
        // Lines are grouped by the accounting article's analytic code 1, which is written as the
        // product code in each LA record. Collectors.groupingBy rejects a null key with a
        // NullPointerException, so every line needs an article with this code set.
        List<InvoiceLine> all_ils = invoice.getInvoiceLines();
        // on groupe ici par gencod puis par taux de taxe, pour ne pas grouper des lignes de taux différents.
        ArrayList<Map.Entry<String, List<InvoiceLine>>> ilByEAN_l = new ArrayList<>(
            all_ils.stream().collect(Collectors.groupingBy(il -> il.getAccountingArticle().getAnalyticCode1())).entrySet()
        );
        // groupingBy builds a HashMap with no defined order, so the groups are sorted by product
        // code to keep LA numbering and record order the same from one export to the next.
        ilByEAN_l.sort(Comparator.comparing(Map.Entry::getKey));
        // Both flags come from the invoice type code. addEF has already rejected any code other
        // than these two, so by this point exactly one of them is true.
        boolean isCommercialInvoice = INV_TYPE_COM.equals(invoice.getInvoiceType().getCode());
        boolean isAdjustmentInvoice = INV_TYPE_ADJ.equals(invoice.getInvoiceType().getCode());
        for(Map.Entry<String, List<InvoiceLine>> e : ilByEAN_l) {
            String ean = e.getKey();
            List<InvoiceLine> ils_ean = e.getValue();
            // Within one product, lines are split again by tax rate so that one LA record never
            // mixes lines taxed at different rates; the rate groups are sorted in ascending
            // BigDecimal order.
            ArrayList<Map.Entry<BigDecimal, List<InvoiceLine>>> ilByTax_l = new ArrayList<>(ils_ean.stream().collect(Collectors.groupingBy(il -> il.getTaxRate())).entrySet());
            ilByTax_l.sort(Comparator.comparing(Map.Entry::getKey));
            for(Map.Entry<BigDecimal, List<InvoiceLine>> e2 : ilByTax_l) {
                double taxRate = e2.getKey().doubleValue();
                List<InvoiceLine> lines = e2.getValue();
                // The label and the unit are taken from the first line only; if other lines of the
                // group have articles with a different description or analytic code 3, those
                // values are not used. groupingBy creates no empty group, so get(0) always finds a
                // line.
                InvoiceLine invoiceLine = lines.get(0); // for libele
                String libele = invoiceLine.getAccountingArticle().getDescription();
                String unit = findUnit(invoiceLine.getAccountingArticle().getAnalyticCode3());
                // Sums are computed in double from each line's BigDecimal value; formatLA later
                // rounds the quantity to three decimals and the amount to four.
                double quantitySum = lines.stream().mapToDouble(l -> l.getQuantity().doubleValue()).sum();
                double amountWithoutTaxSum = lines.stream().mapToDouble(l -> l.getAmountWithoutTax().doubleValue()).sum();
                // On regarde le signe : montant négatif uniquement sur les factures commerciales dont le total HT est négatif
                double signe = isCommercialInvoice && (amountWithoutTaxSum < 0.0) ? -1d : 1d;
                // quantitySign is -1 only for a type that is neither COM nor ADJ, which addEF has
                // already rejected, so each quantity written here is the absolute value of the
                // summed quantities. Only the amount can become negative.
                double quantitySign = (isCommercialInvoice || isAdjustmentInvoice) ? 1d : -1d;
                double quantity = quantitySign * Math.abs(quantitySum);
                // Example: on a COM invoice, lines for one product and rate summing to quantity 15
                // and net amount -45 give quantity 15 and montantHT -45, so the PX unit price is
                // -3. The same sums on an ADJ invoice give montantHT +45, because signe is -1 only
                // for commercial invoices with a negative net sum.
                double montantHT = signe * Math.abs(amountWithoutTaxSum);
                double basePrixUnitaire = 1.00;
                // invoiceLineGroupNb is post-incremented, so the first LA record carries number 0,
                // and the counter runs across all products and rates instead of restarting per
                // product.
                error = addLA(sb, invoiceLineGroupNb++, ean, libele, quantity, unit, montantHT, taxRate);
                if(error != null) {
                    return error;
                }
                // A zero quantity sum writes a unit price of 0 instead of dividing, which in
                // double arithmetic would give Infinity or NaN and put that text into the PX
                // record.
                error = addPX(sb, quantity == 0 ? 0d : montantHT / quantity, basePrixUnitaire, unit);
                if(error != null) {
                    return error;
                }
            }

        }
        // PF takes the totals stored on the Invoice rather than re-summing its lines.
        error = addPF(sb, invoice);
        if(error != null) {
            return error;
        }
        // TV records are grouped by tax rate over every line of the invoice regardless of product,
        // giving one TV record per distinct rate, sorted by the numeric value of the rate.
        Map<BigDecimal, List<InvoiceLine>> linesByTax = invoice.getInvoiceLines().stream().collect(Collectors.groupingBy(InvoiceLine::getTaxRate));
        ArrayList<Map.Entry<BigDecimal, List<InvoiceLine>>> sorted = new ArrayList<>(linesByTax.entrySet());
        sorted.sort(Comparator.comparing(e -> e.getKey().doubleValue()));
        for(Map.Entry<BigDecimal, List<InvoiceLine>> tax2lines : sorted) {
            error = addTV(sb, tax2lines.getKey(), tax2lines.getValue(), isAdjustmentInvoice);
            if(error != null) {
                return error;
            }
        }
        // Attachments are optional: a null or blank nomsFichiers writes no PJ record.
        if(nomsFichiers != null && !nomsFichiers.isBlank()){
            // ajout du PDF si on nous l'a demandé
            int numPJ = 1;
            // numPJ advances for every split element, including blank ones that addPJ skips, so
            // the names a.pdf;;b.pdf produce PJ numbers 1 and 3. String.split drops trailing empty
            // elements, so a trailing semicolon adds nothing.
            for(String nomFichier : nomsFichiers.split(";")) {
                error = addPJ(sb, numPJ++, nomFichier);
                if(error != null) {
                    return error;
                }
            }
        }

        // Returning null signals that every record was appended.
        return null;
    }

    /**
     * Permet de savoir si l'on est dans les deux derniers mois du contrat pour ajouter les bonnes data
     */
    public static boolean isFinPeriod(Date finContrat, Date invoiceDate) {
        // The window starts two calendar months before the contract end, and both bounds are
        // exclusive: an invoice dated exactly at the window start or exactly at the contract end
        // returns false. Calendar.add keeps the day of month when it can and clamps it to the last
        // day of a shorter target month.
        if(finContrat != null && invoiceDate != null) {
            // Il faut soustraire deux mois a la fin de contrat
            Calendar cal = Calendar.getInstance();
            cal.setTime(finContrat);
            cal.add(Calendar.MONTH, -2);
            Date debutRenouvellement = cal.getTime();
            // after and before compare full millisecond timestamps, not calendar days, so the time
            // of day stored in each Date matters at the bounds.
            return invoiceDate.after(debutRenouvellement) && invoiceDate.before(finContrat);
        } else {
            return false;
        }
    }

    /**
     * Formatters shared by every format method: SDF_DATE gives the six-digit production date in
     * EF, INV_DATE the eight-digit invoice, period and due dates, and SDF_HOUR the four-digit
     * production time. They format in the JVM default time zone.
     */
    protected static final SimpleDateFormat SDF_DATE = new SimpleDateFormat("yyMMdd");
    protected static final SimpleDateFormat INV_DATE = new SimpleDateFormat("yyyyMMdd");
    protected static final SimpleDateFormat SDF_HOUR = new SimpleDateFormat("HHmm");

    /**
     * Invoice type codes: COM maps to document code 380 and ADJ to 381 in EF, and both steer the
     * sign rules in exportEdi, addPF and addTV.
     */
    protected static final String INV_TYPE_COM = "COM";
    protected static final String INV_TYPE_ADJ = "ADJ";

    /**
     * Builds the EF header after checking the provider's two identifier custom fields, the
     * preferred payment method, the invoice type and the billing period dates. The first missing
     * or unsupported value ends the method with a message, and in that case nothing is appended.
     */
    private static String addEF(StringBuilder sb, Invoice invoice, Provider provider) {

        // EAN de l’émetteur de la facture (EDI)
        String eanEmet = (String) provider.getCfValue("cf_prv_gln_siplec");
        if(eanEmet == null) {
            return "EAN émetteur facture manquant";
        }
        // EAN du destinataire de la facture (logilec)
        String eanDest = (String) provider.getCfValue("cf_prv_gln_logilec");
        if(eanDest == null) {
            return "EAN destinataire facture manquant";
        }
        //// Date de production de la facture
        Date now = new Date();
        // Code facturation ADJ ajustement (facture d’avoir ou facture rectificative)
        // ajout de la méthode de paiement
        String codeFact = null;
        String paymentMethodCode = null;
        // The preferred payment method's type name is mapped to a two-digit code: CHECK to 20,
        // WIRETRANSFER to 30, DIRECTDEBIT to 49; any other type returns an error message.
        String paymentMethod = invoice.getBillingAccount().getCustomerAccount().getPreferredPaymentMethod().getPaymentType().toString();
        switch(paymentMethod) {
            case "CHECK":
                paymentMethodCode = "20";
                break;
            case "WIRETRANSFER":
                paymentMethodCode = "30";
                break;
            case "DIRECTDEBIT":
                paymentMethodCode = "49";
                break;
            default:
                return "méthode de paiement "+paymentMethod+" inconnue";
        }
        String invType = invoice.getInvoiceType().getCode();
        if(INV_TYPE_COM.equals(invType)) {
            codeFact = "380";
        } else if(INV_TYPE_ADJ.equals(invType)) {
            codeFact = "381";
        } else {
            return "code facture inconnu : " + invType;
        }

        // Date de début de période
        Date periodDeb = invoice.getStartDate();
        if(periodDeb == null) {
            return "impossible de déterminer la période de début";
        }
        // Date de fin de période
        Date periodEnd = invoice.getEndDate();
        if(periodEnd == null) {
            return "impossible de déterminer la période de fin";
        }
        // The same instant, taken while the header is built, supplies both the production date and
        // the production time.
        sb.append(formatEF(eanEmet, eanDest, now, invoice.getInvoiceNumber(), codeFact, invoice.getInvoiceDate(), periodDeb, periodEnd, paymentMethodCode)).append("\n");
        return null;
    }

    /**
     * Lays out the EF header as fixed-width fields, 205 characters in total when every value fits.
     * Each %-N.Ns pattern left-aligns the value, pads it with spaces to N and cuts anything
     * longer, so an oversized value is truncated rather than shifting later fields; a null string
     * argument is printed as null.
     */
    static String formatEF(String eanEmet,
                                  String eanDest,
                                  Date prod_date,
                                  String invoiceNumber,
                                  String codeFact,
                                  Date invoiceDate,
                                  Date period_deb,
                                  Date period_fin,
                                  String modePaiement) {
        StringBuilder sb = new StringBuilder();
        // Locale.ENGLISH is passed to every String.format call in this class, so numbers use a dot
        // as decimal separator whatever the JVM default locale.
        sb.append(String.format(Locale.ENGLISH, "%s%-20.20s", "EF", eanEmet));
        sb.append(String.format(Locale.ENGLISH, "%-20.20s", eanDest));
        sb.append(String.format(Locale.ENGLISH, "%-6.6s", SDF_DATE.format(prod_date)));
        sb.append(String.format(Locale.ENGLISH, "%-4.4s", SDF_HOUR.format(prod_date)));
        // The invoice number is written twice: cut to 14 characters here and to 35 in the later
        // invoice-number field, so a number longer than 14 characters appears in full only in the
        // second field.
        sb.append(String.format(Locale.ENGLISH, "%-14.14s", invoiceNumber));
        sb.append(String.format(Locale.ENGLISH, "%-3.3s", codeFact)); // 380 (facture), 381 (avoir)
        sb.append(String.format(Locale.ENGLISH, "%-3.3s", "9")); // 9 (original)
        sb.append(String.format(Locale.ENGLISH, "%-35.35s", invoiceNumber)); // numero de facture
        sb.append(String.format(Locale.ENGLISH, "%-10.10s", "V03P01")); // Code version du format
        sb.append(String.format(Locale.ENGLISH, "%-8.8s", INV_DATE.format(invoiceDate))); // Date de facturation
        sb.append(String.format(Locale.ENGLISH, "%-36.36s", "")); // zone non utilisée
        // The billing period is the only field built without a width: two yyyyMMdd dates joined by
        // a hyphen, 17 characters for four-digit years.
        sb.append(String.format(Locale.ENGLISH, "%s-%s", INV_DATE.format(period_deb), INV_DATE.format(period_fin))); // Période de facturation
        sb.append(String.format(Locale.ENGLISH, "%-9.9s", "")); // zone non utilisée
        sb.append(String.format(Locale.ENGLISH, "%-3.3s", "EUR")); // devise
        sb.append(String.format(Locale.ENGLISH, "%-3.3s", "")); // zone non utilisée
        sb.append(String.format(Locale.ENGLISH, "%-3.3s", modePaiement)); // code du mode de paiement
        sb.append(String.format(Locale.ENGLISH, "%-3.3s", "")); // zone non utilisée
        sb.append(String.format(Locale.ENGLISH, "%-6.6s", "CHORUS"));
        return sb.toString();
    }

    //--------------------------------------------------------------------------
    private static String addER1(StringBuilder sb, Invoice invoice) {
        // The purchase order number comes from a customer custom field; when it is null, the ER
        // record with qualifier ON is simply left out.
        String numBonCmnd = (String) invoice.getBillingAccount().getCustomerAccount().getCustomer().getCfValue("cf_cus_bon_commande");
        if(numBonCmnd == null) {
            return null;
        }
        sb.append(formatER1(numBonCmnd)).append("\n");
        return null;
    }

    /**
     * Objet : détails du numéro de bon de commande client de la facture
     * identification de la commande
     *
     * Usage : Optionnel
     */
    static String formatER1(String numBonCmnd) {
        // The ER record with qualifier ON is 57 characters: tag, three-character qualifier,
        // 35-character order number and 17 blanks.
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(Locale.ENGLISH, "%s%-3.3s", "ER", "ON")); // qualifiant : ON
        sb.append(String.format(Locale.ENGLISH, "%-35.35s", numBonCmnd));
        sb.append(String.format(Locale.ENGLISH, "%-17.17s", ""));
        return sb.toString();
    }

    private static String addER2(StringBuilder sb, Invoice invoice) {
        // Same optional pattern as addER1, using the customer's contract number custom field and
        // the AIJ qualifier; the record layout is identical.
        String numMarcheChorus = (String) invoice.getBillingAccount().getCustomerAccount().getCustomer().getCfValue("cf_cus_marche_chorus");
        if(numMarcheChorus == null) {
            return null;
        }
        sb.append(formatER2(numMarcheChorus)).append("\n");
        return null;
    }

    /**
     * Objet : détails du numéro de marché de la facture
     * identification du contrat sur lequel s’établit la facture
     *
     * Usage : Optionnel
     */
    static String formatER2(String numMarcheChorus) {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(Locale.ENGLISH, "%s%-3.3s", "ER", "AIJ")); // qualifiant : AIJ numéro de marché
        sb.append(String.format(Locale.ENGLISH, "%-35.35s", numMarcheChorus));
        sb.append(String.format(Locale.ENGLISH, "%-17.17s", ""));
        return sb.toString();
    }

    /**
     * Never fails; the return value only keeps the same contract as the other add methods.
     */
    private static String addFT(StringBuilder sb, String code, String comment) {
        sb.append(formatFT(code, comment)).append("\n");
        return null;
    }

    /**
     * Objet : porte les commentaires libres pouvant compléter l'information sur un sujet défini.
     *
     * Usage : Optionnel
     */
    static String formatFT(String code, String comment) {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(Locale.ENGLISH, "%s%-3.3s", "FT", code));
        // The comment text is padded or cut to 350 characters, making every FT record 355
        // characters long; any text beyond that is dropped.
        sb.append(String.format(Locale.ENGLISH, "%-350.350s", comment));
        return sb.toString();
    }

    private static String addIV(StringBuilder sb, Invoice invoice) {
        // raison sociale du client/Prenom + Nom
        String companyName = invoice.getBillingAccount().getCustomerAccount().getCustomer().getName().getLastName();
        // The company name is the last name of the customer's name object.
        if(companyName == null) {
            return "raison sociale manquante";
        }

        //=========================== ADRESSE DU CLIENT
        Address address = invoice.getBillingAccount().getCustomerAccount().getCustomer().getAddress();
        if(address == null) {
            return "adresse manquante";
        }
        // adresse postale
        // champ 1 obligatoire
        String adress1 = address.getAddress1();
        if(adress1 == null) {
            return "adresse1 customer manquante";
        }
        // Optional lines become empty strings, so formatIV pads them with spaces instead of
        // printing null.
        String adress2 = requireNonNullElse(address.getAddress2(), ""); // champ 2 et 3 facultatifs (il faut accepter le null)
        String adress3 = requireNonNullElse(address.getAddress3(), "");
        // ville
        String city = address.getCity();
        if(city == null) {
            return "ville manquante pour customer "+invoice.getBillingAccount().getCustomerAccount().getCustomer().getCode();
        }
        // code postal
        String zipCode = address.getZipCode();
        if(zipCode == null) {
            return "code postal manquant";
        }
        // code du pays
        String countryCode = "FR";
        // numero de TVA
        String vatno = invoice.getBillingAccount().getCustomerAccount().getCustomer().getVatNo();
        if(vatno == null) {
            return "vatno manquant pour customer "+invoice.getBillingAccount().getCustomerAccount().getCustomer().getCode();
        }
        // coordonnées bancaires du moyen de paiement par prélèvement du client (le préféré s'il y en a plusieurs)
        BankCoordinates customerBank = null;
        // Selection rule: the first direct debit method sets customerBank, and after that only
        // preferred methods are considered, so a later preferred direct debit method replaces it.
        // Example: non-preferred A, preferred B and non-preferred C, all direct debit, give B's
        // coordinates; with none preferred, the first direct debit method wins.
        for(PaymentMethod pm : invoice.getBillingAccount().getCustomerAccount().getPaymentMethods()) {
            if(customerBank != null && !pm.isPreferred()) {
                continue;
            }
            if(! pm.getPaymentType().equals(PaymentMethodEnum.DIRECTDEBIT)) {
                continue;
            }
            DDPaymentMethod ddpm = null;
            // A lazily loaded payment method can arrive as a Hibernate proxy, which fails the
            // instanceof DDPaymentMethod test, so the proxy is initialized and its underlying
            // implementation is cast instead.
            if(pm instanceof HibernateProxy) {
                Hibernate.initialize(pm);
                ddpm = (DDPaymentMethod)((HibernateProxy)pm).getHibernateLazyInitializer().getImplementation();
            } else if(pm instanceof DDPaymentMethod) {
                ddpm = (DDPaymentMethod)pm;
            }
            if(ddpm != null) {
                customerBank = ddpm.getBankCoordinates();
            }
        }
        // The customer IBAN is normalized but not spaced, unlike the provider IBAN in SE and RE.
        // The establishment code is characters 4 to 8 and the agency number characters 9 to 13,
        // each bound clamped with min so a short IBAN yields shorter or empty codes instead of an
        // exception. Example: FR761234567890ABC gives 12345 and 67890.
        String customerIban = customerBank == null ? "" : normalizeIban(requireNonNullElse(customerBank.getIban(), ""));
        // extraire le code de l’établissement
        String establishmentCode = customerIban == null || customerIban.isBlank() ? "" : customerIban.substring(min(customerIban.length(), 4), min(customerIban.length(), 9));
        // extraire le numéro de l’agence
        String agencyNumber = customerIban == null || customerIban.isBlank() ? "" : customerIban.substring(min(customerIban.length(), 9), min(customerIban.length(), 14));
        // extraire le nom de l’établissement
        String establishmentName = requireNonNullElse(customerBank == null ? "" : customerBank.getBankName(), "");
        // =================================== Renseigner Chorus
        String siretChorusNumber = (String) invoice.getBillingAccount().getCustomerAccount().getCustomer().getCfValue("cf_cus_siret_chorus");
        // This customer identifier custom field is mandatory for IV, while the two service fields
        // read next are optional and default to empty.
        if(siretChorusNumber == null) {
            return "num siret chorus manquant";
        }
        // les valeurs peuvent être null si elle ne sont pas renseignées
        String executingServiceNumber = requireNonNullElse((String) invoice.getBillingAccount().getCustomerAccount().getCustomer().getCfValue("cf_cus_num_se"), "");
        String executingServiceName = requireNonNullElse((String) invoice.getBillingAccount().getCustomerAccount().getCustomer().getCfValue("cf_cus_nom_se"), "");
        sb.append(formatIV(
            companyName,
            adress1,
            adress2,
            adress3,
            city,
            zipCode,
            countryCode,
            vatno,
            customerIban,
            establishmentCode,
            agencyNumber,
            establishmentName,
            siretChorusNumber,
            executingServiceNumber,
            executingServiceName
        )).append("\n");
        return null;
    }

    /**
     * Lays out the IV record as fixed-width fields, 868 characters when every value fits; a value
     * longer than its width is cut. The country code is written twice, once after the postal
     * address and once before the identifier fields, and the two service fields are 100 characters
     * each.
     */
    static String formatIV(String raisonSociale,
                                  String adress1,
                                  String adress2,
                                  String adress3,
                                  String city,
                                  String zipCode,
                                  String countryCode,
                                  String vatno,
                                  String ibanNumber,
                                  String establishmentCode,
                                  String agencyNumber,
                                  String establishmentName,
                                  String siretChorusNumber,
                                  String executingServiceNumber,
                                  String executingServiceName) {
        StringBuilder sb = new StringBuilder();
        // The 13-character party identifier field is left blank for the customer, unlike BY, SE
        // and RE, which fill it.
        sb.append(String.format(Locale.ENGLISH, "%s%-13.13s", "IV", "")); // pas besoin de renseigner l'EAN
        sb.append(String.format(Locale.ENGLISH, "%-35.35s", raisonSociale));
        sb.append(String.format(Locale.ENGLISH, "%-35.35s", adress1));
        sb.append(String.format(Locale.ENGLISH, "%-35.35s", adress2));
        sb.append(String.format(Locale.ENGLISH, "%-35.35s", adress3));
        sb.append(String.format(Locale.ENGLISH, "%-35.35s", city));
        sb.append(String.format(Locale.ENGLISH, "%-9.9s", zipCode));
        sb.append(String.format(Locale.ENGLISH, "%-3.3s", countryCode)); // code pays alphanumérique à 3 caractères
        sb.append(String.format(Locale.ENGLISH, "%-44.44s", "")); // zone non utilisée
        sb.append(String.format(Locale.ENGLISH, "%-35.35s", vatno));
        sb.append(String.format(Locale.ENGLISH, "%-3.3s", "")); // zone non utilisée
        // Receives the unspaced IBAN from addIV, so up to 35 IBAN characters fit here.
        sb.append(String.format(Locale.ENGLISH, "%-35.35s", ibanNumber));
        sb.append(String.format(Locale.ENGLISH, "%-73.73s", "")); // zone non utilisée
        sb.append(String.format(Locale.ENGLISH, "%-11.11s", establishmentCode));
        sb.append(String.format(Locale.ENGLISH, "%-17.17s", agencyNumber));
        sb.append(String.format(Locale.ENGLISH, "%-70.70s", establishmentName));
        sb.append(String.format(Locale.ENGLISH, "%-70.70s", "")); // zone non utilisée
        sb.append(String.format(Locale.ENGLISH, "%-3.3s", countryCode)); // code pays
        sb.append(String.format(Locale.ENGLISH, "%-35.35s", siretChorusNumber));
        sb.append(String.format(Locale.ENGLISH, "%-100.100s", executingServiceNumber));
        sb.append(String.format(Locale.ENGLISH, "%-100.100s", executingServiceName));
        sb.append(String.format(Locale.ENGLISH, "%-70.70s", "")); // zone non utilisée
        return sb.toString();
    }

    //-------------------------------------
    private static String addBY(StringBuilder sb, Invoice invoice) {
        // BY writes this fixed identifier for every invoice instead of a customer value; the rest
        // of the record repeats the customer name and address that addIV has already checked.
        String ean = "5080105000";

        //-------------------------------------
        // raison sociale du client/Prenom + Nom
        String companyName = invoice.getBillingAccount().getCustomerAccount().getCustomer().getName().getLastName();
        if(companyName == null) {
            return "raison sociale manquante";
        }

        //=========================== ADRESSE DU CLIENT
        Address address = invoice.getBillingAccount().getCustomerAccount().getCustomer().getAddress();
        if(address == null) {
            return "adresse cutomer manquante";
        }
        // adresse postale
        String adress1 = address.getAddress1();
        if(adress1 == null) {
            return "adresse1 manquante";
        }
        String adress2 = requireNonNullElse(address.getAddress2(), ""); // champ 2 et 3 facultatifs
        String adress3 = requireNonNullElse(address.getAddress3(), "");
        // ville
        String city = address.getCity();
        if(city == null) {
            return "ville manquante pour customer "+invoice.getBillingAccount().getCustomerAccount().getCustomer().getCode();
        }
        // code postal
        String zipCode = address.getZipCode();
        if(zipCode == null) {
            return "code postal manquant";
        }
        // code du pays
        String countryCode = "FR";

        sb.append(formatBY(
            ean,
            companyName,
            adress1,
            adress2,
            adress3,
            city,
            zipCode,
            countryCode
        )).append("\n");

        return null;
    }

    /**
     * Objet : détails relatifs à l'acheteur de la facture
     *
     * Usage : Optionnel
     */
    static String formatBY(String ean,
                                  String raisonSociale,
                                  String adress1,
                                  String adress2,
                                  String adress3,
                                  String city,
                                  String zipCode,
                                  String countryCode) {
        // BY record layout, 246 characters: tag, 13-character identifier, name, three address
        // lines and city at 35 each, zip code 9, country 3 and 44 blanks.
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(Locale.ENGLISH, "%s%-13.13s", "BY", ean));
        sb.append(String.format(Locale.ENGLISH, "%-35.35s", raisonSociale));
        sb.append(String.format(Locale.ENGLISH, "%-35.35s", adress1));
        sb.append(String.format(Locale.ENGLISH, "%-35.35s", adress2));
        sb.append(String.format(Locale.ENGLISH, "%-35.35s", adress3));
        sb.append(String.format(Locale.ENGLISH, "%-35.35s", city));
        sb.append(String.format(Locale.ENGLISH, "%-9.9s", zipCode));
        sb.append(String.format(Locale.ENGLISH, "%-3.3s", countryCode)); // code pays alphanumérique à 3 caractères
        sb.append(String.format(Locale.ENGLISH, "%-44.44s", "")); // zone non utilisée
        return sb.toString();
    }
    //--------------------------------------------------------------------------

    private static String getCf_sel_desc1(Seller seller){
        // Reads the seller's company name custom field and removes every space, en dash, space
        // sequence, joining the surrounding words: ABC – DEF becomes ABCDEF. A plain hyphen, or a
        // dash without spaces around it, is kept. null is returned unchanged, and addSE and addRE
        // turn it into an error message.
        String companyNameSiplec = (String) seller.getCfValue("cf_sel_desc1");
        if(companyNameSiplec == null) {
            return null;
        }else {
            return companyNameSiplec.replace(" – ", ""); // on supprime le tiret considéré comme un caractère spécial
        }
    }

    private static String addSE(StringBuilder sb, Invoice invoice, Provider provider, Seller seller) {
        // EAN de l’émetteur de la facture (EDI)
        String eanEmet = (String) provider.getCfValue("cf_prv_gln_siplec");
        if(eanEmet == null) {
            return "EAN émetteur facture manquant";
        }
        // les champs Siplec
        // raison sociale du Siplec
        String companyNameSiplec = getCf_sel_desc1(seller);
        if(companyNameSiplec == null) {
            return "raison social du seller manquant";
        }
        //=========================== ADRESSE DE Siplec
        Address address = seller.getAddress();
        if(address == null) {
            return "adresse seller manquante";
        }
        // adresse postale
        String adress1 = address.getAddress1();
        if(adress1 == null) {
            return "adresse1 du seller manquante";
        }
        String adress2 = requireNonNullElse(address.getAddress2(), "");
        String adress3 = requireNonNullElse(address.getAddress3(), "");
        // ville
        String city = address.getCity();
        if(city == null) {
            return "nom de la ville du seller manquant";
        }
        // code postal
        String zipCode = address.getZipCode();
        if(zipCode == null) {
            return "code postal du seller manquant";
        }
        // code du pays
        String countryCodeSeller = "FR";
        // RCS seller
        String rcsNumberSeller = requireNonNullElse((String) seller.getCfValue("cf_sel_numero_rcs"), "");
        // numéro de TVA
        String sellerVatNo = seller.getVatNo();
        if(sellerVatNo == null) {
            return "N°TVA du seller manquant";
        }
        // IBAN du provider
        String providerIban = provider.getBankCoordinates().getIban();
        // The provider IBAN is mandatory here, and provider.getBankCoordinates() is dereferenced
        // directly, so the provider must carry bank coordinates.
        if(providerIban == null) {
            return "IBAN provider manquant";
        }
        // l'IBAN est normalisé
        providerIban = normalizeIban(providerIban);
        // mettre des espaces toutes les 4 cararactères
        String spacedProviderIban = spaceIban(providerIban);
        // extraire le code de l’établissement
        String establishmentCode = providerIban.substring(min(providerIban.length(), 4), min(providerIban.length(), 9));
        // extraire le numéro de l’agence
        String agencyNumber = providerIban.substring(min(providerIban.length(), 9), min(providerIban.length(), 14));
        // extraire le nom de l’établissement depuis le champ BIC provider
        // on extrait les 4 premiers caractères qui identifient la banque
        String bicNumber = provider.getBankCoordinates().getBic();
        if(bicNumber == null) {
            return "BIC provider manquant";
        }
        // bien supprimer les espaces dans le bic.
        bicNumber = bicNumber.replaceAll(" ", "");
        // BIC spaces are removed, then the first four characters become the establishment name
        // written in SE; the min clamps keep a short BIC from throwing. Example: ABCD FR PP
        // becomes ABCDFRPP, giving ABCD.
        String establishmentName = bicNumber.substring(min(bicNumber.length(), 0), min(bicNumber.length(), 4));
        // le numéro SIRET du Siplec
        String siretNumberSeller = requireNonNullElse(seller.getRegistrationNo(), "");


        sb.append(formatSE(
            eanEmet,
            companyNameSiplec,
            adress1,
            adress2,
            adress3,
            city,
            zipCode,
            countryCodeSeller,
            rcsNumberSeller,
            sellerVatNo,
            spacedProviderIban,
            establishmentCode,
            agencyNumber,
            establishmentName,
            siretNumberSeller
        )).append("\n");
        return null;
    }

    /**
     * Lays out the SE record: the same name and address block as BY, then RCS and VAT numbers, the
     * spaced provider IBAN, bank codes and name, country code and the seller's registration
     * number.
     */
    static String formatSE(String ean,
                                  String raisonSociale,
                                  String adress1,
                                  String adress2,
                                  String adress3,
                                  String city,
                                  String zipCode,
                                  String countryCode,
                                  String numerorcs,
                                  String sellerVatNo,
                                  String spacedProviderIban,
                                  String establishmentCode,
                                  String agencyNumber,
                                  String establishmentName,
                                  String siretSiplec) {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(Locale.ENGLISH, "%s%-13.13s", "SE", ean));
        sb.append(String.format(Locale.ENGLISH, "%-35.35s", raisonSociale));
        sb.append(String.format(Locale.ENGLISH, "%-35.35s", adress1));
        sb.append(String.format(Locale.ENGLISH, "%-35.35s", adress2));
        sb.append(String.format(Locale.ENGLISH, "%-35.35s", adress3));
        sb.append(String.format(Locale.ENGLISH, "%-35.35s", city));
        sb.append(String.format(Locale.ENGLISH, "%-9.9s", zipCode));
        sb.append(String.format(Locale.ENGLISH, "%-3.3s", countryCode)); // code pays alphanumérique à 3 caractères
        sb.append(String.format(Locale.ENGLISH, "%-9.9s", "")); // zone non utilisée
        sb.append(String.format(Locale.ENGLISH, "%-35.35s", numerorcs));
        sb.append(String.format(Locale.ENGLISH, "%-35.35s", sellerVatNo));
        sb.append(String.format(Locale.ENGLISH, "%-38.38s", "")); // zone non utilisée
        // A 27-character IBAN grows to 33 characters once spaced and fits this 35-character field;
        // a 34-character IBAN grows to 42 and is cut to 35.
        sb.append(String.format(Locale.ENGLISH, "%-35.35s", spacedProviderIban));
        sb.append(String.format(Locale.ENGLISH, "%-73.73s", "")); // zone non utilisée
        sb.append(String.format(Locale.ENGLISH, "%-11.11s", establishmentCode));
        sb.append(String.format(Locale.ENGLISH, "%-17.17s", agencyNumber));
        sb.append(String.format(Locale.ENGLISH, "%-70.70s", establishmentName));
        sb.append(String.format(Locale.ENGLISH, "%-70.70s", ""));
        sb.append(String.format(Locale.ENGLISH, "%-3.3s", countryCode)); // code pays
        sb.append(String.format(Locale.ENGLISH, "%-35.35s", siretSiplec));
        return sb.toString();
    }

    /**
     * Returns the IBAN normalized and grouped in fours. The regex appends a space after every
     * complete four-character group, so an IBAN whose length is a multiple of four ends with a
     * space: FR7612345678 becomes FR76 1234 5678 followed by a space.
     */
    public static String spaceIban(String oldIban) {
        oldIban = normalizeIban(oldIban);
        // on insère un espace tous les 4 caractères.
        oldIban = oldIban.replaceAll("(.{4})", "$1 ");
        return oldIban;
    }

    /**
     * Keeps only ASCII letters and digits and upper-cases them, so spaces, hyphens and accented
     * letters are dropped: fr76-1234 5 becomes FR7612345. A null iban throws NullPointerException.
     */
    public static String normalizeIban(String iban) {
        return iban.replaceAll("[^a-zA-Z0-9]","").toUpperCase();
    }

    //-------------------------------------
    private static String addRE(StringBuilder sb, Invoice invoice, Provider provider, Seller seller) {
        // EAN de l’émetteur de la facture (EDI)
        String eanEmet = (String) provider.getCfValue("cf_prv_gln_siplec");
        // Builds the RE payment record from the same seller and provider data as addSE, with the
        // same checks in the same order except the VAT number. It adds the account owner, the
        // seller's trading currency code and the bank country taken from the BIC.
        if(eanEmet == null) {
            return "EAN émetteur facture manquant";
        }
        // les champs Siplec
        // raison sociale du Siplec
        String companyNameSiplec = getCf_sel_desc1(seller);
        if(companyNameSiplec == null) {
            return "raison social du seller manquant";
        }
        //=========================== ADRESSE DE Siplec
        Address address = seller.getAddress();
        if(address == null) {
            return "adresse seller manquante";
        }
        // adresse postale
        String adress1 = address.getAddress1();
        if(adress1 == null) {
            return "adresse1 du seller manquante";
        }
        String adress2 = "";
        String adress3 = "";
        // ville
        String city = address.getCity();
        if(city == null) {
            return "nom de la ville du seller manquant";
        }
        // code postal
        String zipCode = address.getZipCode();
        if(zipCode == null) {
            return "code postal du seller manquant";
        }
        // code du pays
        String countryCodeSeller = "FR";
        // IBAN
        String providerIban = provider.getBankCoordinates().getIban();
        if(providerIban == null) {
            return "IBAN provider manquant";
        }
        // normalisé et espacé
        providerIban = normalizeIban(providerIban);
        // providerIban stays unspaced for the bank-code substrings below, while spacedProviderIban
        // is what the record shows.
        String spacedProviderIban = spaceIban(providerIban);
        // nom du Titulaire
        String nomTitulaire = requireNonNullElse(provider.getBankCoordinates().getAccountOwner(), "");
        // trading currency code
        String monnaire = requireNonNullElse(seller.getTradingCurrency().getCurrency().getCurrencyCode(), "");
        // extraire le code de l’établissement
        String establishmentCode = providerIban.substring(min(providerIban.length(), 4), min(providerIban.length(), 9));
        // extraire le numéro de l’agence
        String agencyNumber = providerIban.substring(min(providerIban.length(), 9), min(providerIban.length(), 14));
        // extraire le nom de l’établissement depuis le champ BIC provider
        // on extrait les 4 premiers caractères qui identifient la banque
        String bicNumber = provider.getBankCoordinates().getBic();
        if(bicNumber == null) {
            return "BIC provider manquant";
        }
        bicNumber = bicNumber.replaceAll(" ", "");
        // After spaces are removed, BIC characters 0 to 3 give the establishment name and
        // characters 4 and 5 give the bank country: ABCDFRPP gives ABCD and FR. A BIC shorter than
        // six characters yields a shorter or empty country.
        String establishmentName = bicNumber.substring(min(bicNumber.length(), 0), min(bicNumber.length(), 4));
        // extraire le code pays de la banque depuis le champ BIC provider
        String bankCountry = bicNumber.substring(min(bicNumber.length(), 4), min(bicNumber.length(), 6));

        sb.append(formatRE(
            eanEmet,
            companyNameSiplec,
            adress1,
            adress2,
            adress3,
            city,
            zipCode,
            countryCodeSeller,
            spacedProviderIban,
            nomTitulaire,
            monnaire,
            establishmentCode,
            agencyNumber,
            establishmentName,
            bankCountry
        )).append("\n");
        return null;
    }

    /**
     * Ligne RE : coordonnées bancaires du provider pour le règlement.
     */
    static String formatRE(String ean,
                                  String raisonSociale,
                                  String adress1,
                                  String adress2,
                                  String adress3,
                                  String city,
                                  String zipCode,
                                  String countryCode,
                                  String spacedProviderIban,
                                  String nomtitulaire,
                                  String monnaire,
                                  String establishmentCode,
                                  String agencyNumber,
                                  String establishmentName,
                                  String bankCountry) {
        // Lays out the RE record: it shares the name and address block with SE, then follows it
        // with the spaced IBAN, a 70-character account owner, a three-character currency code,
        // bank codes, bank name and the two-letter bank country in a three-character field.
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(Locale.ENGLISH, "%s%-13.13s", "RE", ean));
        sb.append(String.format(Locale.ENGLISH, "%-35.35s", raisonSociale));
        sb.append(String.format(Locale.ENGLISH, "%-35.35s", adress1));
        sb.append(String.format(Locale.ENGLISH, "%-35.35s", adress2));
        sb.append(String.format(Locale.ENGLISH, "%-35.35s", adress3));
        sb.append(String.format(Locale.ENGLISH, "%-35.35s", city));
        sb.append(String.format(Locale.ENGLISH, "%-9.9s", zipCode));
        sb.append(String.format(Locale.ENGLISH, "%-3.3s", countryCode)); // code pays alphanumérique à 3 caractères
        sb.append(String.format(Locale.ENGLISH, "%-12.12s", ""));
        sb.append(String.format(Locale.ENGLISH, "%-35.35s", spacedProviderIban));
        sb.append(String.format(Locale.ENGLISH, "%-70.70s", nomtitulaire));
        sb.append(String.format(Locale.ENGLISH, "%-3.3s", monnaire));
        sb.append(String.format(Locale.ENGLISH, "%-11.11s", establishmentCode));
        sb.append(String.format(Locale.ENGLISH, "%-17.17s", agencyNumber));
        sb.append(String.format(Locale.ENGLISH, "%-70.70s", establishmentName));
        sb.append(String.format(Locale.ENGLISH, "%-70.70s", ""));
        sb.append(String.format(Locale.ENGLISH, "%-3.3s", bankCountry));
        return sb.toString();
    }

    //-------------------------------------
    private static String addEP(StringBuilder sb, Invoice invoice) {

        // Never fails: a missing due date still produces an EP record, with the date field left
        // blank.
        sb.append(formatEP(invoice.getDueDate())).append("\n");
        return null;
    }

    /**
     * Date d'échéance
     */
    static String formatEP(Date dueDate) {
        StringBuilder sb = new StringBuilder();
        // The record is 130 characters: tag, the eight-character yyyyMMdd due date or eight
        // spaces, then 120 blanks.
        sb.append(String.format(Locale.ENGLISH, "%s%-8.8s", "EP", dueDate == null ? "" : INV_DATE.format(dueDate)));
        sb.append(String.format(Locale.ENGLISH, "%-120.120s", ""));
        return sb.toString();
    }

    /**
     * Analytic code 3 values whose quantities are expressed in litres; findUnit maps every other
     * code to pieces.
     */
    private static final Set<String> PRODUITS_LITRES = Set.of("3101", "3201", "3301", "3401", "3501", "3601", "3701", "4401", "4501", "4601", "5601");

    /**
     * Returns LTR for a listed code and PCE otherwise, including for null, so every LA and PX
     * record gets a three-character unit.
     */
    protected static String findUnit(String codeProduit) {
        if(codeProduit != null && PRODUITS_LITRES.contains(codeProduit)) {
            return "LTR";
        } else {
            return "PCE"; //piece
        }
    }

    //-------------------------------------
    private static String addLA(StringBuilder sb, int lineNumber, String eanProduit, String libelle, double quantity, String unit, double mntHT, double taxPct) {
        // Article
        sb.append(formatLA(lineNumber, eanProduit, libelle, quantity, unit, mntHT, taxPct)).append("\n");
        return null;
    }

    /**
     * Lays out one LA line record. Number fields use zero-padded minimum widths rather than
     * truncation, so a value that needs more digits lengthens the record and shifts every later
     * field. The literal 1 in the seven-character field is the same on every line.
     */
    static String formatLA(int lineNumber, String eanProduit, String libelle, double quantity, String unit, double mntHT, double taxPct) {
        StringBuilder sb = new StringBuilder();
        // The group number is zero-padded to six digits: 0 becomes LA000000.
        sb.append(String.format(Locale.ENGLISH, "%s%06d", "LA", lineNumber));
        sb.append(String.format(Locale.ENGLISH, "%-3.3s", ""));
        sb.append(String.format(Locale.ENGLISH, "%-20.20s", eanProduit));
        sb.append(String.format(Locale.ENGLISH, "%-22.22s", ""));
        sb.append(String.format(Locale.ENGLISH, "%-35.35s", libelle));
        sb.append(String.format(Locale.ENGLISH, "%-75.75s", ""));
        // Quantity with three decimals in ten characters: 15 becomes 000015.000.
        sb.append(String.format(Locale.ENGLISH, "%010.3f", quantity));
        sb.append(String.format(Locale.ENGLISH, "%-3.3s", unit)); // PCE ou LTR
        sb.append(String.format(Locale.ENGLISH, "%-13.13s", ""));
        sb.append(String.format(Locale.ENGLISH, "%-7.7s", "1"));
        sb.append(String.format(Locale.ENGLISH, "%-37.37s", ""));
        // Net amount with four decimals in twelve characters, the sign counted in the width: -45
        // becomes -000045.0000.
        sb.append(String.format(Locale.ENGLISH, "%012.4f", mntHT));
        sb.append(String.format(Locale.ENGLISH, "%-72.72s", ""));
        // Tax rate as a percentage in five characters: 20 becomes 20.00 and 5.5 becomes 05.50.
        sb.append(String.format(Locale.ENGLISH, "%05.2f", taxPct)); // en pourcent
        sb.append(String.format(Locale.ENGLISH, "%-258.258s", ""));
        return sb.toString();
    }

    //-------------------------------------
    private static String addPX(StringBuilder sb, double unitPrice, double basePrixUnitaire, String unit) {
        // Item Price Details
        sb.append(formatPX(unitPrice, basePrixUnitaire, unit)).append("\n");
        return null;
    }

    /**
     * Lays out the 30-character PX price record: qualifier AAA, unit price, the base quantity the
     * price refers to, and the unit. exportEdi always passes 1.00 as the base, so the price is per
     * single unit.
     */
    static String formatPX(double unitPrice,
                                  double basePrix,
                                  String unit) {
        // dans les formats la première lettre numérique indique le nombre de caractères total ensuite des
        // points puis le nb de décimale.
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(Locale.ENGLISH, "%s%-3.3s", "PX", "AAA")); // AAA prix net
        // Example: a unit price of -3 becomes -000003.0000, and a base of 1 becomes 0000001.00 on
        // the next line.
        sb.append(String.format(Locale.ENGLISH, "%012.4f", unitPrice));
        sb.append(String.format(Locale.ENGLISH, "%010.2f", basePrix)); // Quantité de base associée au prix unitaire (ex: prix unitaire pour 1 kg)
        sb.append(String.format(Locale.ENGLISH, "%-3.3s", unit)); // unité
        return sb.toString();
    }


    //-------------------------------------
    private static String addPF(StringBuilder sb, Invoice invoice) {
        // montant HT
        double montHtt = 0d;
        // montant TTC
        double montTtc = 0d;
        // montant tva
        double montTotalTax = 0d;

        // Footer
        montHtt = INV_TYPE_COM.equals(invoice.getInvoiceType().getCode()) ? invoice.getAmountWithoutTax().doubleValue() * 1d : invoice.getAmountWithoutTax().doubleValue() * -1d;
        // Only COM invoices keep the stored totals as they are; every other type, here ADJ, has
        // its net, gross and tax totals negated. Example: an ADJ invoice with a stored net total
        // of 100 is written as -000100.0000 in PF.
        montTtc = INV_TYPE_COM.equals(invoice.getInvoiceType().getCode()) ? invoice.getAmountWithTax().doubleValue() * 1d : invoice.getAmountWithTax().doubleValue() * -1d;
        montTotalTax = INV_TYPE_COM.equals(invoice.getInvoiceType().getCode()) ? invoice.getAmountTax().doubleValue() * 1d : invoice.getAmountTax().doubleValue() * -1d;
        sb.append(formatPF(montHtt, montTtc, montTotalTax)).append("\n");
        return null;
    }

    /**
     * The PF record is 203 characters: tag, net and gross totals at twelve characters each, 48
     * blanks, the tax total at twelve, then 117 blanks.
     */
    static String formatPF(double amountHT, double amountTTC, double taxAmount) {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(Locale.ENGLISH, "%s%012.4f", "PF", amountHT));
        sb.append(String.format(Locale.ENGLISH, "%012.4f", amountTTC));
        sb.append(String.format(Locale.ENGLISH, "%-48.48s", ""));
        sb.append(String.format(Locale.ENGLISH, "%012.4f", taxAmount));
        sb.append(String.format(Locale.ENGLISH, "%-117.117s", ""));
        return sb.toString();
    }

    //-------------------------------------
    private static String addTV(StringBuilder sb, BigDecimal taxRate, List<InvoiceLine> invoiceLines, boolean isAdjustment) {
        // Writes one TV record for a tax rate from the lines that share it. Both sums are made
        // negative when the invoice is an adjustment or the net sum is negative, otherwise both
        // are positive, so the tax sum's sign follows the net sum, not its own sign.
        double amountWithoutTaxSum = invoiceLines.stream().mapToDouble(il -> il.getAmountWithoutTax().doubleValue()).sum();
        double taxAmountSum = invoiceLines.stream().mapToDouble(il -> il.getAmountTax().doubleValue()).sum();
        // On regarde le signe : montants négatifs sur les factures d'ajustement ou si le total HT est négatif
        double amountWithoutTaxSign = (isAdjustment || amountWithoutTaxSum < 0.0) ? -1d : 1d;
        double taxAmountSign = (isAdjustment || amountWithoutTaxSum < 0.0) ? -1d : 1d;
        // Example: lines at 20% summing to net 50 and tax 10 give +50 and +10 on a COM invoice but
        // -50 and -10 on an ADJ invoice; a COM invoice with net -50 and tax -10 also gives -50 and
        // -10.
        double amountWithoutTax = amountWithoutTaxSign * Math.abs(amountWithoutTaxSum);
        double taxAmount = taxAmountSign * Math.abs(taxAmountSum);
        sb.append(formatTV(taxRate.doubleValue(), amountWithoutTax, taxAmount)).append("\n");
        return null;
    }

    static String formatTV(double taxRate, double amountWithoutTax, double taxAmount) {
        StringBuilder stringBuilder = new StringBuilder();
        // The rate is written with two decimals in five characters, then each amount with two
        // decimals in ten characters followed by a literal 00, which gives twelve-character
        // amounts whose last two decimals are always zero. Example: rate 20, net 50 and tax 10
        // produce TV20.000000050.00000000010.0000.
        stringBuilder.append(String.format(Locale.ENGLISH, "%s%05.2f", "TV", taxRate));
        // Base imposable, le prix HT
        stringBuilder.append(String.format(Locale.ENGLISH, "%010.2f00", amountWithoutTax));
        stringBuilder.append(String.format(Locale.ENGLISH, "%010.2f00", taxAmount));
        return stringBuilder.toString();
    }

    //-------------------------------------
    private static String addPJ(StringBuilder sb, int numPJ, String nomFichier) {
        // document joint
        if(nomFichier != null && !nomFichier.isBlank()){
            // Blank names are skipped without error, and the attachment type is always written as
            // PDF.
            sb.append(formatPJ(numPJ, "PDF", nomFichier)).append("\n");
            return null;
        } else {
            return null;
        }
    }

    /**
     * PJ record: tag, six-digit attachment number, four-character file type, and the file name
     * padded or cut to 255 characters.
     */
    static String formatPJ(int numPJ, String fileType, String nomFichier) {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(Locale.ENGLISH, "%s%06d", "PJ", numPJ));
        sb.append(String.format(Locale.ENGLISH, "%-4.4s", fileType));
        sb.append(String.format(Locale.ENGLISH, "%-255.255s", nomFichier));
        return sb.toString();
    }
}
