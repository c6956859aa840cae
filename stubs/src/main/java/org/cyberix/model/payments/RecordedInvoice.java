// Stand-in for the Cyberix platform: account operation, invoice recorded on a customer account.
package org.cyberix.model.payments;

import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;

@Entity
@DiscriminatorValue("I")
public class RecordedInvoice extends AccountOperation {}
