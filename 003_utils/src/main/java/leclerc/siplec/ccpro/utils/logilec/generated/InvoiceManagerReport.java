package leclerc.siplec.ccpro.utils.logilec.generated;

/** Report document of a payment file. */
public class InvoiceManagerReport {
}
