// Stand-in for the Cyberix platform: account operation, payment collected by direct debit.
package org.cyberix.model.payments;

import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;

@Entity
@DiscriminatorValue("AP")
public class AutomatedPayment extends Payment {}
