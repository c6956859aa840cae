// Stand-in for the Cyberix platform: persistence service of user accounts.
package org.cyberix.service.billing.impl;

import org.cyberix.model.billing.UserAccount;
import org.cyberix.service.base.PersistenceService;

public class UserAccountService extends PersistenceService<UserAccount> {
}
