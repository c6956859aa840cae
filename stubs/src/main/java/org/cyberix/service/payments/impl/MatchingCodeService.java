// Stand-in for the Cyberix platform: matching of a customer account's debit operations against its credit ones.
package org.cyberix.service.payments.impl;

import jakarta.inject.Inject;
import jakarta.persistence.EntityManager;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.admin.exception.NoAllOperationUnmatchedException;
import org.cyberix.admin.exception.UnbalanceAmountException;
import org.cyberix.model.payments.AccountOperation;
import org.cyberix.model.payments.CustomerAccount;
import org.cyberix.model.payments.MatchingStatusEnum;
import org.cyberix.model.payments.MatchingTypeEnum;
import org.cyberix.model.payments.OperationCategoryEnum;

public class MatchingCodeService {

    @Inject
    protected EntityManager entityManager;

    /**
     * Matches those operations of the customer account (by id, else by code): the smaller of the debit and credit
     * unmatched totals is taken off both sides, operation by operation in id order; each touched operation becomes
     * fully (L) or partly (P) matched.
     */
    public void matchOperations(Long customerAccountId, String customerAccountCode, List<Long> operationIds,
            Long operationIdToPay, MatchingTypeEnum matchingType) {
        List<CustomerAccount> cas = entityManager.createQuery("select ca from CustomerAccount ca where ca.id = :id or ca.code = :code", CustomerAccount.class)
                .setParameter("id", customerAccountId).setParameter("code", customerAccountCode).getResultList();
        if (cas.size() != 1) throw new BusinessException("customer account " + (customerAccountId != null ? customerAccountId : customerAccountCode) + " not found");
        List<AccountOperation> aos = entityManager.createQuery("select ao from AccountOperation ao where ao.id in :ids and ao.customerAccount = :ca order by ao.id", AccountOperation.class)
                .setParameter("ids", operationIds).setParameter("ca", cas.get(0)).getResultList();
        if (aos.size() != new HashSet<>(operationIds).size()) {
            throw new BusinessException("operations " + operationIds + " are not all of customer account " + cas.get(0).getCode());
        }
        BigDecimal debit = BigDecimal.ZERO;
        BigDecimal credit = BigDecimal.ZERO;
        for (AccountOperation ao : aos) {
            if (ao.getMatchingStatus() == MatchingStatusEnum.L) throw new NoAllOperationUnmatchedException("operation " + ao.getId() + " is already matched");
            if (ao.getTransactionCategory() == OperationCategoryEnum.DEBIT) debit = debit.add(unmatched(ao));
            else credit = credit.add(unmatched(ao));
        }
        BigDecimal toMatch = debit.min(credit);
        if (toMatch.signum() <= 0) throw new UnbalanceAmountException("nothing to match: debit " + debit + ", credit " + credit);
        BigDecimal leftDebit = toMatch;
        BigDecimal leftCredit = toMatch;
        for (AccountOperation ao : aos) {
            boolean isDebit = ao.getTransactionCategory() == OperationCategoryEnum.DEBIT;
            BigDecimal part = unmatched(ao).min(isDebit ? leftDebit : leftCredit);
            if (part.signum() <= 0) continue;
            if (isDebit) leftDebit = leftDebit.subtract(part);
            else leftCredit = leftCredit.subtract(part);
            ao.setUnMatchingAmount(unmatched(ao).subtract(part));
            ao.setMatchingAmount((ao.getMatchingAmount() != null ? ao.getMatchingAmount() : BigDecimal.ZERO).add(part));
            ao.setMatchingStatus(ao.getUnMatchingAmount().signum() == 0 ? MatchingStatusEnum.L : MatchingStatusEnum.P);
        }
        entityManager.flush();
    }

    private static BigDecimal unmatched(AccountOperation ao) {
        return ao.getUnMatchingAmount() != null ? ao.getUnMatchingAmount() : ao.getAmount() != null ? ao.getAmount() : BigDecimal.ZERO;
    }
}
