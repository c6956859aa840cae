// Stand-in for the Cyberix platform: persistence service of one-shot charge templates.
package org.cyberix.service.catalog.impl;

import org.cyberix.model.catalog.OneShotChargeTemplate;
import org.cyberix.service.base.PersistenceService;

public class OneShotChargeTemplateService extends PersistenceService<OneShotChargeTemplate> {
}
