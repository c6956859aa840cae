// Stand-in for the Cyberix platform: subscription status.
package org.cyberix.model.billing;

public enum SubscriptionStatusEnum { CREATED, ACTIVE, SUSPENDED, RESILIATED, CANCELED, CLOSED }
