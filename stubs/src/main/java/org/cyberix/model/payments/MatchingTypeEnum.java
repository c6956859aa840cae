// Stand-in for the Cyberix platform: matching type (A automatic, M manual).
package org.cyberix.model.payments;

public enum MatchingTypeEnum { A, M }
