// Stand-in for the Cyberix platform: account operation, refund paid.
package org.cyberix.model.payments;

import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;

@Entity
@DiscriminatorValue("R")
public class Refund extends AccountOperation {}
