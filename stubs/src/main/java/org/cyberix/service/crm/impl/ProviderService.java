// Stand-in for the Cyberix platform: persistence service of the provider.
package org.cyberix.service.crm.impl;

import java.util.List;

import org.cyberix.admin.util.pagination.PaginationConfiguration;
import org.cyberix.model.crm.Provider;
import org.cyberix.service.base.PersistenceService;

public class ProviderService extends PersistenceService<Provider> {

    /** The one provider row (the first by id), null when there is none. */
    public Provider getProvider() {
        List<Provider> l = list(new PaginationConfiguration(0, 1, null));
        return l.isEmpty() ? null : l.get(0);
    }
}
