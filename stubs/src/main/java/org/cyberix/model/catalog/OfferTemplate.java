// Stand-in for the Cyberix platform: commercial offer.
package org.cyberix.model.catalog;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import org.cyberix.model.BusinessCFEntity;

@Entity
@Table(name = "cat_offer_template")
public class OfferTemplate extends BusinessCFEntity {}
