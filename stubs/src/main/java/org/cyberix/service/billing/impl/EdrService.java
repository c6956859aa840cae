// Stand-in for the Cyberix platform: persistence service of event data records (EDR).
package org.cyberix.service.billing.impl;

import org.cyberix.model.rating.EDR;
import org.cyberix.service.base.PersistenceService;

public class EdrService extends PersistenceService<EDR> {
}
