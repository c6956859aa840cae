// Stand-in for the Cyberix platform: persistence service of offer templates.
package org.cyberix.service.catalog.impl;

import org.cyberix.model.catalog.OfferTemplate;
import org.cyberix.service.base.PersistenceService;

public class OfferTemplateService extends PersistenceService<OfferTemplate> {
}
