// Stand-in for the Cyberix platform: service/charge instance status.
package org.cyberix.model.billing;

public enum InstanceStatusEnum { INACTIVE, ACTIVE, TERMINATED, CANCELED, SUSPENDED, CLOSED }
