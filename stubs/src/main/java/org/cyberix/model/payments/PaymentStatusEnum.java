// Stand-in for the Cyberix platform: payment status.
package org.cyberix.model.payments;

public enum PaymentStatusEnum { ACCEPTED, PENDING, REJECTED, ERROR, NOT_PROCESSED }
