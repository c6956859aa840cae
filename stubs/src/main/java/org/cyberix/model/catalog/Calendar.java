// Stand-in for the Cyberix platform: calendar (base of the calendar kinds).
package org.cyberix.model.catalog;

import jakarta.persistence.DiscriminatorColumn;
import jakarta.persistence.Entity;
import jakarta.persistence.Inheritance;
import jakarta.persistence.InheritanceType;
import jakarta.persistence.Table;

import org.cyberix.model.BusinessEntity;

@Entity
@Table(name = "cat_calendar")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "cal_type")
public abstract class Calendar extends BusinessEntity {}
