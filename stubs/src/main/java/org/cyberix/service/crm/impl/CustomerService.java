// Stand-in for the Cyberix platform: persistence service of customers.
package org.cyberix.service.crm.impl;

import org.cyberix.model.crm.Customer;
import org.cyberix.service.base.PersistenceService;

public class CustomerService extends PersistenceService<Customer> {
}
