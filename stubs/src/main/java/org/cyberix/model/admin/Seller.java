// Stand-in for the Cyberix platform: seller (invoicing company).
package org.cyberix.model.admin;

import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import org.cyberix.model.BusinessCFEntity;
import org.cyberix.model.billing.TradingCurrency;
import org.cyberix.model.shared.Address;

@Entity
@Table(name = "crm_seller")
public class Seller extends BusinessCFEntity {
    @Embedded
    private Address address;
    private String vatNo;
    private String registrationNo;
    @ManyToOne(fetch = FetchType.LAZY)
    private TradingCurrency tradingCurrency;

    public Address getAddress() { return address; }
    public void setAddress(Address v) { address = v; }
    public String getVatNo() { return vatNo; }
    public void setVatNo(String v) { vatNo = v; }
    public String getRegistrationNo() { return registrationNo; }
    public TradingCurrency getTradingCurrency() { return tradingCurrency; }
    public void setTradingCurrency(TradingCurrency v) { tradingCurrency = v; }
}
