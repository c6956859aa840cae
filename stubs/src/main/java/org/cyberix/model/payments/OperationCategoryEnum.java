// Stand-in for the Cyberix platform: debit or credit side of an account operation.
package org.cyberix.model.payments;

public enum OperationCategoryEnum { DEBIT, CREDIT }
