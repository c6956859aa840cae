// Stand-in for the Cyberix platform: matching refused, an operation is already fully matched.
package org.cyberix.admin.exception;

public class NoAllOperationUnmatchedException extends BusinessException {
    public NoAllOperationUnmatchedException(String message) { super(message); }
}
