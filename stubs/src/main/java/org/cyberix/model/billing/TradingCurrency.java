// Stand-in for the Cyberix platform: currency traded by a seller.
package org.cyberix.model.billing;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import org.cyberix.model.BaseEntity;
import org.cyberix.model.admin.Currency;

@Entity
@Table(name = "billing_trading_currency")
public class TradingCurrency extends BaseEntity {
    @ManyToOne(fetch = FetchType.LAZY)
    private Currency currency;

    public Currency getCurrency() { return currency; }
    public void setCurrency(Currency v) { currency = v; }
}
