// Stand-in for the Cyberix platform: template of an account operation (accounting codes, category).
package org.cyberix.model.payments;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Table;

import org.cyberix.model.BusinessEntity;

@Entity
@Table(name = "ar_occ_template")
public class OCCTemplate extends BusinessEntity {
    private String accountingCode;
    private String accountCodeClientSide;
    @Enumerated(EnumType.STRING)
    private OperationCategoryEnum occCategory;

    public String getAccountingCode() { return accountingCode; }
    public void setAccountingCode(String v) { accountingCode = v; }
    public String getAccountCodeClientSide() { return accountCodeClientSide; }
    public void setAccountCodeClientSide(String v) { accountCodeClientSide = v; }
    public OperationCategoryEnum getOccCategory() { return occCategory; }
    public void setOccCategory(OperationCategoryEnum v) { occCategory = v; }
}
