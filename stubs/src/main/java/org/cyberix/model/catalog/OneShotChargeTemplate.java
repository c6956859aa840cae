// Stand-in for the Cyberix platform: one-shot charge template.
package org.cyberix.model.catalog;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import org.cyberix.model.BusinessEntity;

@Entity
@Table(name = "cat_one_shot_charge_template")
public class OneShotChargeTemplate extends BusinessEntity {}
