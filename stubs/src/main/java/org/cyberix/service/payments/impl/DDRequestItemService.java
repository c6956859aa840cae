// Stand-in for the Cyberix platform: persistence service of direct debit request items.
package org.cyberix.service.payments.impl;

import org.cyberix.model.payments.DDRequestItem;
import org.cyberix.service.base.PersistenceService;

public class DDRequestItemService extends PersistenceService<DDRequestItem> {
}
