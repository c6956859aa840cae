// Stand-in for the Cyberix platform: action pending on an account operation.
package org.cyberix.model.payments;

public enum OperationActionEnum { NONE, TO_REFUND, CANCELED }
