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
    private Date dateParam1;
    private String accessCode;
    private String status;
    @ManyToOne(fetch = FetchType.LAZY)
    private Subscription subscription;

    public Date getEventDate() { return eventDate; }
    public void setEventDate(Date v) { eventDate = v; }
    public BigDecimal getQuantity() { return quantity; }
    public void setQuantity(BigDecimal v) { quantity = v; }
    public String getParameter1() { return parameter1; }
    public void setParameter1(String v) { parameter1 = v; }
    public String getParameter2() { return parameter2; }
    public void setParameter2(String v) { parameter2 = v; }
    public String getParameter3() { return parameter3; }
    public void setParameter3(String v) { parameter3 = v; }
    public String getParameter4() { return parameter4; }
    public void setParameter4(String v) { parameter4 = v; }
    public String getParameter5() { return parameter5; }
    public void setParameter5(String v) { parameter5 = v; }
    public String getParameter6() { return parameter6; }
    public void setParameter6(String v) { parameter6 = v; }
    public BigDecimal getDecimalParam1() { return decimalParam1; }
    public void setDecimalParam1(BigDecimal v) { decimalParam1 = v; }
    public BigDecimal getDecimalParam2() { return decimalParam2; }
    public void setDecimalParam2(BigDecimal v) { decimalParam2 = v; }
    public BigDecimal getDecimalParam3() { return decimalParam3; }
    public void setDecimalParam3(BigDecimal v) { decimalParam3 = v; }
    public BigDecimal getDecimalParam4() { return decimalParam4; }
    public void setDecimalParam4(BigDecimal v) { decimalParam4 = v; }
    public Date getDateParam1() { return dateParam1; }
    public void setDateParam1(Date v) { dateParam1 = v; }
    public String getAccessCode() { return accessCode; }
    public void setAccessCode(String v) { accessCode = v; }
    public String getStatus() { return status; }
    public void setStatus(String v) { status = v; }
    public Subscription getSubscription() { return subscription; }
    public void setSubscription(Subscription v) { subscription = v; }
}
