// Stand-in for the Cyberix platform: matching refused, amounts do not balance.
package org.cyberix.admin.exception;

public class UnbalanceAmountException extends BusinessException {
    public UnbalanceAmountException(String message) { super(message); }
}
