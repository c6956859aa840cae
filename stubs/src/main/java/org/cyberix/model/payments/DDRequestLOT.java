// Stand-in for the Cyberix platform: direct debit lot (one bank file of request items).
package org.cyberix.model.payments;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.cyberix.model.BaseEntity;
import org.cyberix.model.admin.Seller;

@Entity
@Table(name = "ar_ddrequest_lot")
public class DDRequestLOT extends BaseEntity {
    private String fileName;
    private Date sendDate;
    @Enumerated(EnumType.STRING)
    private PaymentOrRefundEnum paymentOrRefundEnum;
    @ManyToOne(fetch = FetchType.LAZY)
    private DDRequestBuilder ddRequestBuilder;
    @ManyToOne(fetch = FetchType.LAZY)
    private Seller seller;
    @OneToMany(mappedBy = "ddRequestLOT") @OrderBy("id")
    private List<DDRequestItem> ddrequestItems = new ArrayList<>();

    public String getFileName() { return fileName; }
    public void setFileName(String v) { fileName = v; }
    public Date getSendDate() { return sendDate; }
    public void setSendDate(Date v) { sendDate = v; }
    public PaymentOrRefundEnum getPaymentOrRefundEnum() { return paymentOrRefundEnum; }
    public void setPaymentOrRefundEnum(PaymentOrRefundEnum v) { paymentOrRefundEnum = v; }
    public DDRequestBuilder getDdRequestBuilder() { return ddRequestBuilder; }
    public void setDdRequestBuilder(DDRequestBuilder v) { ddRequestBuilder = v; }
    public Seller getSeller() { return seller; }
    public void setSeller(Seller v) { seller = v; }
    public List<DDRequestItem> getDdrequestItems() { return ddrequestItems; }
}
