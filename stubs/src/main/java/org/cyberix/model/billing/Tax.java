// Stand-in for the Cyberix platform: tax.
package org.cyberix.model.billing;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import org.cyberix.model.BusinessEntity;

@Entity
@Table(name = "billing_tax")
public class Tax extends BusinessEntity {}
