// Stand-in for the Cyberix platform: event data record (generic parameters, filled by the mediation).
package org.cyberix.model.rating;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.util.Date;

import org.cyberix.model.BaseEntity;
import org.cyberix.model.billing.Subscription;

@Entity
@Table(name = "rating_edr")
public class EDR extends BaseEntity {
    private Date eventDate;
    @Column(precision = 19, scale = 6) private BigDecimal quantity;
    private String parameter1, parameter2, parameter3, parameter4, parameter5, parameter6;
    @Column(precision = 19, scale = 6) private BigDecimal decimalParam1;
    @Column(precision = 19, scale = 6) private BigDecimal decimalParam2;
    @Column(precision = 19, scale = 6) private BigDecimal decimalParam3;
    @Column(precision = 19, scale = 6) private BigDecimal decimalParam4;
    private String accessCode;
    private String status;
    @ManyToOne(fetch = FetchType.LAZY)
    private Subscription subscription;

    public void setEventDate(Date v) { eventDate = v; }
    public BigDecimal getQuantity() { return quantity; }
    public void setQuantity(BigDecimal v) { quantity = v; }
    public void setParameter1(String v) { parameter1 = v; }
    public String getParameter2() { return parameter2; }
    public void setParameter2(String v) { parameter2 = v; }
    public String getParameter3() { return parameter3; }
    public void setParameter3(String v) { parameter3 = v; }
    public String getParameter4() { return parameter4; }
    public void setParameter4(String v) { parameter4 = v; }
    public void setParameter5(String v) { parameter5 = v; }
    public void setParameter6(String v) { parameter6 = v; }
    public void setDecimalParam1(BigDecimal v) { decimalParam1 = v; }
    public void setDecimalParam2(BigDecimal v) { decimalParam2 = v; }
    public BigDecimal getDecimalParam3() { return decimalParam3; }
    public void setDecimalParam3(BigDecimal v) { decimalParam3 = v; }
    public void setDecimalParam4(BigDecimal v) { decimalParam4 = v; }
    public String getAccessCode() { return accessCode; }
    public void setAccessCode(String v) { accessCode = v; }
    public String getStatus() { return status; }
    public void setStatus(String v) { status = v; }
    public Subscription getSubscription() { return subscription; }
    public void setSubscription(Subscription v) { subscription = v; }
}
