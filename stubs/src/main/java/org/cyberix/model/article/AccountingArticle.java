// Stand-in for the Cyberix platform: accounting article of an invoice line.
package org.cyberix.model.article;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import org.cyberix.model.BusinessCFEntity;

@Entity
@Table(name = "billing_accounting_article")
public class AccountingArticle extends BusinessCFEntity {
    private String analyticCode1;
    private String analyticCode3;

    public String getAnalyticCode1() { return analyticCode1; }
    public void setAnalyticCode1(String v) { analyticCode1 = v; }
    public String getAnalyticCode3() { return analyticCode3; }
    public void setAnalyticCode3(String v) { analyticCode3 = v; }
}
