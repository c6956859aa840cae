// Stand-in for the Cyberix platform: kind of payment error.
package org.cyberix.model.payments;

public enum PaymentErrorTypeEnum { ERROR, REJECT }
