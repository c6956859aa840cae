// Stand-in for the Cyberix platform: reason for terminating a subscription or service.
package org.cyberix.model.billing;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import org.cyberix.model.BusinessEntity;

@Entity
@Table(name = "billing_subscrip_termin_reason")
public class SubscriptionTerminationReason extends BusinessEntity {}
