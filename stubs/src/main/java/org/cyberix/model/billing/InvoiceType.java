// Stand-in for the Cyberix platform: invoice type (COM, ADJ, ...).
package org.cyberix.model.billing;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import org.cyberix.model.BusinessEntity;

@Entity
@Table(name = "billing_invoice_type")
public class InvoiceType extends BusinessEntity {}
