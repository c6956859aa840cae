// Stand-in for the Cyberix platform: customer.
package org.cyberix.model.crm;

import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import org.cyberix.model.BusinessCFEntity;
import org.cyberix.model.admin.Seller;
import org.cyberix.model.shared.Address;
import org.cyberix.model.shared.Name;

@Entity
@Table(name = "crm_customer")
public class Customer extends BusinessCFEntity {
    @Embedded
    private Name name;
    @Embedded
    private Address address;
    private String vatNo;
    @ManyToOne(fetch = FetchType.LAZY)
    private Seller seller;
    @ManyToOne(fetch = FetchType.LAZY)
    private CustomerCategory customerCategory;

    public Name getName() { return name; }
    public void setName(Name v) { name = v; }
    public Address getAddress() { return address; }
    public void setAddress(Address v) { address = v; }
    public String getVatNo() { return vatNo; }
    public void setVatNo(String v) { vatNo = v; }
    public Seller getSeller() { return seller; }
    public void setSeller(Seller v) { seller = v; }
    public CustomerCategory getCustomerCategory() { return customerCategory; }
    public void setCustomerCategory(CustomerCategory v) { customerCategory = v; }
}
