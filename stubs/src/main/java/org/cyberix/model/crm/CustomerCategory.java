// Stand-in for the Cyberix platform: customer category.
package org.cyberix.model.crm;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import org.cyberix.model.BusinessEntity;

@Entity
@Table(name = "crm_customer_category")
public class CustomerCategory extends BusinessEntity {}
