// Stand-in for the Cyberix platform: ISO currency.
package org.cyberix.model.admin;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import org.cyberix.model.BaseEntity;

@Entity
@Table(name = "adm_currency")
public class Currency extends BaseEntity {
    private String currencyCode;

    public String getCurrencyCode() { return currencyCode; }
    public void setCurrencyCode(String v) { currencyCode = v; }
}
