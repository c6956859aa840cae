// Stand-in for the Cyberix platform: rated transaction billed on an invoice line.
package org.cyberix.model.billing;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import org.cyberix.model.BaseEntity;

@Entity
@Table(name = "billing_rated_transaction")
public class RatedTransaction extends BaseEntity {
    @ManyToOne(fetch = FetchType.LAZY)
    private InvoiceLine invoiceLine;

    public void setInvoiceLine(InvoiceLine v) { invoiceLine = v; }
}
