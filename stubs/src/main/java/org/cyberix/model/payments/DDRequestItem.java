// Stand-in for the Cyberix platform: direct debit request item (one debit of a lot, over its account operations).
package org.cyberix.model.payments;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.cyberix.model.BaseEntity;

@Entity
@Table(name = "ar_ddrequest_item")
public class DDRequestItem extends BaseEntity {
    @Column(length = 4000)
    private String errorMsg;
    @Column(precision = 19, scale = 6) private BigDecimal amount;
    private String billingAccountName;
    private Date dueDate;
    private String reference;
    private String paymentInfo, paymentInfo1, paymentInfo2, paymentInfo3, paymentInfo4, paymentInfo5;
    @ManyToOne(fetch = FetchType.LAZY) @JoinColumn(name = "ddrequest_lot_id")
    private DDRequestLOT ddRequestLOT;
    @OneToMany(mappedBy = "ddRequestItem") @OrderBy("id")
    private List<AccountOperation> accountOperations = new ArrayList<>();
    @ManyToOne @JoinColumn(name = "automated_payment_id")
    private AutomatedPayment automatedPayment;
    @ManyToOne @JoinColumn(name = "automated_refund_id")
    private AutomatedRefund automatedRefund;

    public boolean hasError() { return errorMsg != null; }

    public String getErrorMsg() { return errorMsg; }
    public void setErrorMsg(String v) { errorMsg = v; }
    public BigDecimal getAmount() { return amount; }
    public void setAmount(BigDecimal v) { amount = v; }
    public String getBillingAccountName() { return billingAccountName; }
    public void setBillingAccountName(String v) { billingAccountName = v; }
    public Date getDueDate() { return dueDate; }
    public void setDueDate(Date v) { dueDate = v; }
    public String getReference() { return reference; }
    public void setReference(String v) { reference = v; }
    public String getPaymentInfo() { return paymentInfo; }
    public void setPaymentInfo(String v) { paymentInfo = v; }
    public String getPaymentInfo1() { return paymentInfo1; }
    public void setPaymentInfo1(String v) { paymentInfo1 = v; }
    public String getPaymentInfo2() { return paymentInfo2; }
    public void setPaymentInfo2(String v) { paymentInfo2 = v; }
    public String getPaymentInfo3() { return paymentInfo3; }
    public void setPaymentInfo3(String v) { paymentInfo3 = v; }
    public String getPaymentInfo4() { return paymentInfo4; }
    public void setPaymentInfo4(String v) { paymentInfo4 = v; }
    public String getPaymentInfo5() { return paymentInfo5; }
    public void setPaymentInfo5(String v) { paymentInfo5 = v; }
    public DDRequestLOT getDdRequestLOT() { return ddRequestLOT; }
    public void setDdRequestLOT(DDRequestLOT v) { ddRequestLOT = v; }
    public List<AccountOperation> getAccountOperations() { return accountOperations; }
    public void setAccountOperations(List<AccountOperation> v) { accountOperations = v; }
    public AutomatedPayment getAutomatedPayment() { return automatedPayment; }
    public void setAutomatedPayment(AutomatedPayment v) { automatedPayment = v; }
    public AutomatedRefund getAutomatedRefund() { return automatedRefund; }
    public void setAutomatedRefund(AutomatedRefund v) { automatedRefund = v; }
}
