// Stand-in for the Cyberix platform: persistence service of calendars.
package org.cyberix.service.catalog.impl;

import org.cyberix.model.catalog.Calendar;
import org.cyberix.service.base.PersistenceService;

public class CalendarService extends PersistenceService<Calendar> {
}
