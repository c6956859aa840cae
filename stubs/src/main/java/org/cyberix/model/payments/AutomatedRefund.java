// Stand-in for the Cyberix platform: account operation, refund paid by direct debit lot.
package org.cyberix.model.payments;

import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;

@Entity
@DiscriminatorValue("AR")
public class AutomatedRefund extends Refund {}
