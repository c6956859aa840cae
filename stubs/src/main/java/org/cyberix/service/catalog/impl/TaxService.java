// Stand-in for the Cyberix platform: persistence service of taxes.
package org.cyberix.service.catalog.impl;

import org.cyberix.model.billing.Tax;
import org.cyberix.service.base.PersistenceService;

public class TaxService extends PersistenceService<Tax> {
}
