// Stand-in for the Cyberix platform: persistence service of accounting articles.
package org.cyberix.service.billing.impl.article;

import org.cyberix.model.article.AccountingArticle;
import org.cyberix.service.base.PersistenceService;

public class AccountingArticleService extends PersistenceService<AccountingArticle> {
}
