// Stand-in for the Cyberix platform: matching status of an account operation (O open, L fully matched, P partly matched, ...).
package org.cyberix.model.payments;

public enum MatchingStatusEnum { O, L, P, C, I, R }
