// Stand-in for the Cyberix platform: persistence service of invoice lines.
package org.cyberix.service.billing.impl;

import org.cyberix.model.billing.InvoiceLine;
import org.cyberix.service.base.PersistenceService;

public class InvoiceLineService extends PersistenceService<InvoiceLine> {
}
