// Stand-in for the Cyberix platform: persistence service of account operations.
package org.cyberix.service.payments.impl;

import org.cyberix.model.payments.AccountOperation;
import org.cyberix.service.base.PersistenceService;

public class AccountOperationService extends PersistenceService<AccountOperation> {

    /** Nothing to do: the stand-in keeps no accounting periods. */
    public void handleAccountingPeriods(AccountOperation accountOperation) {
    }
}
