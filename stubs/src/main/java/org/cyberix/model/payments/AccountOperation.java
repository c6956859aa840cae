// Stand-in for the Cyberix platform: account operation of a customer account (single table, typed by transaction_type).
package org.cyberix.model.payments;

import jakarta.persistence.Column;
import jakarta.persistence.DiscriminatorColumn;
import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.Inheritance;
import jakarta.persistence.InheritanceType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.util.Date;

import org.cyberix.model.BusinessCFEntity;
import org.cyberix.model.admin.Seller;

@Entity
@Table(name = "ar_account_operation")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "transaction_type")
@DiscriminatorValue("OCC")
public class AccountOperation extends BusinessCFEntity {
    @ManyToOne(fetch = FetchType.LAZY)
    private CustomerAccount customerAccount;
    @Column(precision = 19, scale = 6) private BigDecimal amount;
    @Column(precision = 19, scale = 6) private BigDecimal unMatchingAmount;
    @Column(precision = 19, scale = 6) private BigDecimal matchingAmount;
    @Enumerated(EnumType.STRING) private OperationCategoryEnum transactionCategory;
    @Enumerated(EnumType.STRING) private MatchingStatusEnum matchingStatus;
    @Enumerated(EnumType.STRING) private PaymentMethodEnum paymentMethod;
    @Enumerated(EnumType.STRING) private OperationActionEnum operationAction;
    private Date dueDate;
    private Date transactionDate;
    private Date collectionDate;
    private Date bankCollectionDate;
    private Date depositDate;
    private String reference;
    private String bankLot;
    private String accountingCode;
    private String accountCodeClientSide;
    private String paymentInfo, paymentInfo1, paymentInfo2, paymentInfo3, paymentInfo4, paymentInfo5;
    @ManyToOne(fetch = FetchType.LAZY) @JoinColumn(name = "ddrequest_item_id")
    private DDRequestItem ddRequestItem;
    @ManyToOne(fetch = FetchType.LAZY)
    private Seller seller;

    public CustomerAccount getCustomerAccount() { return customerAccount; }
    public void setCustomerAccount(CustomerAccount v) { customerAccount = v; }
    public BigDecimal getAmount() { return amount; }
    public void setAmount(BigDecimal v) { amount = v; }
    public BigDecimal getUnMatchingAmount() { return unMatchingAmount; }
    public void setUnMatchingAmount(BigDecimal v) { unMatchingAmount = v; }
    public BigDecimal getMatchingAmount() { return matchingAmount; }
    public void setMatchingAmount(BigDecimal v) { matchingAmount = v; }
    public OperationCategoryEnum getTransactionCategory() { return transactionCategory; }
    public void setTransactionCategory(OperationCategoryEnum v) { transactionCategory = v; }
    public MatchingStatusEnum getMatchingStatus() { return matchingStatus; }
    public void setMatchingStatus(MatchingStatusEnum v) { matchingStatus = v; }
    public PaymentMethodEnum getPaymentMethod() { return paymentMethod; }
    public void setPaymentMethod(PaymentMethodEnum v) { paymentMethod = v; }
    public void setOperationAction(OperationActionEnum v) { operationAction = v; }
    public Date getDueDate() { return dueDate; }
    public void setDueDate(Date v) { dueDate = v; }
    public void setTransactionDate(Date v) { transactionDate = v; }
    public Date getCollectionDate() { return collectionDate; }
    public void setCollectionDate(Date v) { collectionDate = v; }
    public void setBankCollectionDate(Date v) { bankCollectionDate = v; }
    public void setDepositDate(Date v) { depositDate = v; }
    public String getReference() { return reference; }
    public void setReference(String v) { reference = v; }
    public void setBankLot(String v) { bankLot = v; }
    public String getAccountingCode() { return accountingCode; }
    public void setAccountingCode(String v) { accountingCode = v; }
    public String getAccountCodeClientSide() { return accountCodeClientSide; }
    public void setAccountCodeClientSide(String v) { accountCodeClientSide = v; }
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
    public DDRequestItem getDdRequestItem() { return ddRequestItem; }
    public void setDdRequestItem(DDRequestItem v) { ddRequestItem = v; }
    public Seller getSeller() { return seller; }
    public void setSeller(Seller v) { seller = v; }
}
