// Stand-in for the Cyberix platform: the provider (the platform's tenant).
package org.cyberix.model.crm;

import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import org.cyberix.model.BusinessCFEntity;
import org.cyberix.model.billing.BankCoordinates;

@Entity
@Table(name = "crm_provider")
public class Provider extends BusinessCFEntity {
    @Embedded
    private BankCoordinates bankCoordinates;

    public BankCoordinates getBankCoordinates() {
        if (bankCoordinates == null) bankCoordinates = new BankCoordinates();
        return bankCoordinates;
    }
    public void setBankCoordinates(BankCoordinates v) { bankCoordinates = v; }
}
