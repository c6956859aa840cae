// Stand-in for the Cyberix platform: bank coordinates (embeddable).
package org.cyberix.model.billing;

import jakarta.persistence.Embeddable;

@Embeddable
public class BankCoordinates {
    private String iban;
    private String bic;
    private String accountOwner;
    private String bankName;

    public String getIban() { return iban; }
    public void setIban(String v) { iban = v; }
    public String getBic() { return bic; }
    public void setBic(String v) { bic = v; }
    public String getAccountOwner() { return accountOwner; }
    public String getBankName() { return bankName; }
}
