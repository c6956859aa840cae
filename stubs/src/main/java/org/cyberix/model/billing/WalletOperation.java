// Stand-in for the Cyberix platform: wallet operation (rated charge) of a rated transaction.
package org.cyberix.model.billing;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.math.BigDecimal;

import org.cyberix.model.BusinessEntity;
import org.cyberix.model.rating.EDR;

@Entity
@Table(name = "billing_wallet_operation")
public class WalletOperation extends BusinessEntity {
    @Column(precision = 19, scale = 6) private BigDecimal unitAmountWithoutTax;
    @Column(precision = 19, scale = 6) private BigDecimal unitAmountWithTax;
    @Column(precision = 19, scale = 6) private BigDecimal amountTax;
    @ManyToOne(fetch = FetchType.LAZY)
    private Tax tax;
    @ManyToOne(fetch = FetchType.LAZY)
    private Subscription subscription;
    @ManyToOne(fetch = FetchType.LAZY)
    private EDR edr;
    @ManyToOne(fetch = FetchType.LAZY)
    private RatedTransaction ratedTransaction;

    public BigDecimal getUnitAmountWithoutTax() { return unitAmountWithoutTax; }
    public void setUnitAmountWithoutTax(BigDecimal v) { unitAmountWithoutTax = v; }
    public BigDecimal getUnitAmountWithTax() { return unitAmountWithTax; }
    public void setUnitAmountWithTax(BigDecimal v) { unitAmountWithTax = v; }
    public BigDecimal getAmountTax() { return amountTax; }
    public void setAmountTax(BigDecimal v) { amountTax = v; }
    public Tax getTax() { return tax; }
    public void setTax(Tax v) { tax = v; }
    public Subscription getSubscription() { return subscription; }
    public void setSubscription(Subscription v) { subscription = v; }
    public EDR getEdr() { return edr; }
    public void setEdr(EDR v) { edr = v; }
    public void setRatedTransaction(RatedTransaction v) { ratedTransaction = v; }
}
