// Stand-in for the Cyberix platform: persistence service of sellers.
package org.cyberix.service.admin.impl;

import org.cyberix.model.admin.Seller;
import org.cyberix.service.base.PersistenceService;

public class SellerService extends PersistenceService<Seller> {
}
