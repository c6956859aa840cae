// Stand-in for the Cyberix platform: history row of a payment or refund attempt.
package org.cyberix.model.payments;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.List;

import org.cyberix.model.BaseEntity;

@Entity
@Table(name = "ar_payment_history")
public class PaymentHistory extends BaseEntity {
    @ManyToOne(fetch = FetchType.LAZY)
    private CustomerAccount customerAccount;
    @ManyToOne
    private Payment payment;
    @ManyToOne
    private Refund refund;
    private Long amountCts;
    @Enumerated(EnumType.STRING) private PaymentStatusEnum status;
    private String errorCode;
    @Column(length = 4000)
    private String errorMessage;
    private String externalPaymentId;
    @Enumerated(EnumType.STRING) private PaymentErrorTypeEnum errorType;
    @Enumerated(EnumType.STRING) private OperationCategoryEnum operationCategory;
    private String ddRequestBuilderCode;
    @ManyToOne
    private PaymentMethod paymentMethod;
    @ManyToMany
    @JoinTable(name = "ar_payment_history_ao", joinColumns = @JoinColumn(name = "history_id"), inverseJoinColumns = @JoinColumn(name = "ao_id"))
    private List<AccountOperation> listAoPaid = new ArrayList<>();

    public CustomerAccount getCustomerAccount() { return customerAccount; }
    public void setCustomerAccount(CustomerAccount v) { customerAccount = v; }
    public Payment getPayment() { return payment; }
    public void setPayment(Payment v) { payment = v; }
    public Refund getRefund() { return refund; }
    public void setRefund(Refund v) { refund = v; }
    public Long getAmountCts() { return amountCts; }
    public void setAmountCts(Long v) { amountCts = v; }
    public PaymentStatusEnum getStatus() { return status; }
    public void setStatus(PaymentStatusEnum v) { status = v; }
    public void setErrorCode(String v) { errorCode = v; }
    public String getErrorMessage() { return errorMessage; }
    public void setErrorMessage(String v) { errorMessage = v; }
    public void setExternalPaymentId(String v) { externalPaymentId = v; }
    public PaymentErrorTypeEnum getErrorType() { return errorType; }
    public void setErrorType(PaymentErrorTypeEnum v) { errorType = v; }
    public OperationCategoryEnum getOperationCategory() { return operationCategory; }
    public void setOperationCategory(OperationCategoryEnum v) { operationCategory = v; }
    public void setDdRequestBuilderCode(String v) { ddRequestBuilderCode = v; }
    public PaymentMethod getPaymentMethod() { return paymentMethod; }
    public void setPaymentMethod(PaymentMethod v) { paymentMethod = v; }
    public List<AccountOperation> getListAoPaid() { return listAoPaid; }
}
