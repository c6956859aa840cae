// Stand-in for the Cyberix platform: payment method type.
package org.cyberix.model.payments;

public enum PaymentMethodEnum { CHECK, DIRECTDEBIT, WIRETRANSFER }
