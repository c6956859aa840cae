// Stand-in for the Cyberix platform: postal address (embeddable).
package org.cyberix.model.shared;

import jakarta.persistence.Embeddable;

@Embeddable
public class Address {
    private String address1;
    private String address2;
    private String address3;
    private String city;
    private String zipCode;

    public String getAddress1() { return address1; }
    public void setAddress1(String v) { address1 = v; }
    public String getAddress2() { return address2; }
    public String getAddress3() { return address3; }
    public String getCity() { return city; }
    public void setCity(String v) { city = v; }
    public String getZipCode() { return zipCode; }
    public void setZipCode(String v) { zipCode = v; }
}
