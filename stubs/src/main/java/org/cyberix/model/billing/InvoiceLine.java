// Stand-in for the Cyberix platform: invoice line.
package org.cyberix.model.billing;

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
import java.util.List;

import org.cyberix.model.BaseEntity;
import org.cyberix.model.article.AccountingArticle;

@Entity
@Table(name = "billing_invoice_line")
public class InvoiceLine extends BaseEntity {
    private String label;
    @Column(precision = 19, scale = 6) private BigDecimal quantity;
    @Column(precision = 19, scale = 6) private BigDecimal taxRate;
    @Column(precision = 19, scale = 6) private BigDecimal amountWithoutTax;
    @Column(precision = 19, scale = 6) private BigDecimal amountTax;
    @ManyToOne(fetch = FetchType.LAZY) @JoinColumn(name = "invoice_id")
    private Invoice invoice;
    @ManyToOne(fetch = FetchType.LAZY) @JoinColumn(name = "accounting_article_id")
    private AccountingArticle accountingArticle;
    @OneToMany(mappedBy = "invoiceLine") @OrderBy("id")
    private List<RatedTransaction> ratedTransactions = new ArrayList<>();

    public String getLabel() { return label; }
    public void setLabel(String v) { label = v; }
    public BigDecimal getQuantity() { return quantity; }
    public void setQuantity(BigDecimal v) { quantity = v; }
    public BigDecimal getTaxRate() { return taxRate; }
    public void setTaxRate(BigDecimal v) { taxRate = v; }
    public BigDecimal getAmountWithoutTax() { return amountWithoutTax; }
    public void setAmountWithoutTax(BigDecimal v) { amountWithoutTax = v; }
    public BigDecimal getAmountTax() { return amountTax; }
    public void setAmountTax(BigDecimal v) { amountTax = v; }
    public Invoice getInvoice() { return invoice; }
    public void setInvoice(Invoice v) { invoice = v; }
    public AccountingArticle getAccountingArticle() { return accountingArticle; }
    public void setAccountingArticle(AccountingArticle v) { accountingArticle = v; }
    public List<RatedTransaction> getRatedTransactions() { return ratedTransactions; }
}
