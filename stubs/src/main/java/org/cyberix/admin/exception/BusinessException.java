// Stand-in for the Cyberix platform: unchecked business exception.
package org.cyberix.admin.exception;

public class BusinessException extends RuntimeException {
    public BusinessException(String message) { super(message); }
    public BusinessException(String message, Throwable cause) { super(message, cause); }
    public BusinessException(Throwable cause) { super(cause); }
}
