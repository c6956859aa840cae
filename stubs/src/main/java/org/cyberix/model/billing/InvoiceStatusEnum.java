// Stand-in for the Cyberix platform: invoice status.
package org.cyberix.model.billing;

public enum InvoiceStatusEnum { NEW, DRAFT, SUSPECT, REJECTED, VALIDATED, CANCELED }
