// Stand-in for the Cyberix platform: persistence service of account operation (OCC) templates.
package org.cyberix.service.payments.impl;

import org.cyberix.model.payments.OCCTemplate;
import org.cyberix.service.base.PersistenceService;

public class OCCTemplateService extends PersistenceService<OCCTemplate> {
}
