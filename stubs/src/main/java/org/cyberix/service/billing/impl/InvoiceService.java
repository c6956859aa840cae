// Stand-in for the Cyberix platform: persistence service of invoices.
package org.cyberix.service.billing.impl;

import org.cyberix.model.billing.Invoice;
import org.cyberix.service.base.PersistenceService;

public class InvoiceService extends PersistenceService<Invoice> {
}
