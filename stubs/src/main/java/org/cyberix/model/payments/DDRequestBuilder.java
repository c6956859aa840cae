// Stand-in for the Cyberix platform: direct debit file builder.
package org.cyberix.model.payments;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import org.cyberix.model.BusinessEntity;

@Entity
@Table(name = "ar_ddrequest_builder")
public class DDRequestBuilder extends BusinessEntity {}
