// Stand-in for the Cyberix platform: account operation, payment received.
package org.cyberix.model.payments;

import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;

@Entity
@DiscriminatorValue("P")
public class Payment extends AccountOperation {}
