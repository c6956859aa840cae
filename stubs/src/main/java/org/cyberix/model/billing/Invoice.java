// Stand-in for the Cyberix platform: invoice.
package org.cyberix.model.billing;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.cyberix.model.BusinessCFEntity;
import org.cyberix.model.payments.PaymentMethod;

@Entity
@Table(name = "billing_invoice")
public class Invoice extends BusinessCFEntity {
    private String invoiceNumber;
    private Date invoiceDate;
    private Date startDate;
    private Date endDate;
    private Date dueDate;
    @Column(precision = 19, scale = 6) private BigDecimal amountWithoutTax;
    @Column(precision = 19, scale = 6) private BigDecimal amountWithTax;
    @Column(precision = 19, scale = 6) private BigDecimal amountTax;
    @Enumerated(EnumType.STRING)
    private InvoiceStatusEnum status;
    @ManyToOne(fetch = FetchType.LAZY)
    private BillingAccount billingAccount;
    @ManyToOne(fetch = FetchType.LAZY)
    private InvoiceType invoiceType;
    @ManyToOne
    private PaymentMethod paymentMethod;
    @OneToMany(mappedBy = "invoice") @OrderBy("id")
    private List<InvoiceLine> invoiceLines = new ArrayList<>();

    public String getInvoiceNumber() { return invoiceNumber; }
    public void setInvoiceNumber(String v) { invoiceNumber = v; }
    public Date getInvoiceDate() { return invoiceDate; }
    public void setInvoiceDate(Date v) { invoiceDate = v; }
    public Date getStartDate() { return startDate; }
    public void setStartDate(Date v) { startDate = v; }
    public Date getEndDate() { return endDate; }
    public void setEndDate(Date v) { endDate = v; }
    public Date getDueDate() { return dueDate; }
    public void setDueDate(Date v) { dueDate = v; }
    public BigDecimal getAmountWithoutTax() { return amountWithoutTax; }
    public void setAmountWithoutTax(BigDecimal v) { amountWithoutTax = v; }
    public BigDecimal getAmountWithTax() { return amountWithTax; }
    public void setAmountWithTax(BigDecimal v) { amountWithTax = v; }
    public BigDecimal getAmountTax() { return amountTax; }
    public void setAmountTax(BigDecimal v) { amountTax = v; }
    public InvoiceStatusEnum getStatus() { return status; }
    public void setStatus(InvoiceStatusEnum v) { status = v; }
    public BillingAccount getBillingAccount() { return billingAccount; }
    public void setBillingAccount(BillingAccount v) { billingAccount = v; }
    public InvoiceType getInvoiceType() { return invoiceType; }
    public void setInvoiceType(InvoiceType v) { invoiceType = v; }
    public PaymentMethod getPaymentMethod() { return paymentMethod; }
    public void setPaymentMethod(PaymentMethod v) { paymentMethod = v; }
    public List<InvoiceLine> getInvoiceLines() { return invoiceLines; }
}
