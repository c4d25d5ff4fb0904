/*
 * Declares the bonus read operations. These are paged bonus detail listings for a site and person
 * id with a sort key, bonus and finance reports built from a TransactionFilter with flags to leave
 * out details or the summary, and one pilot's bonus payments within a time window, filtered by
 * status.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout.bonus.impl;

import com.dortavik.prime.tracking.pilot.common.service.accountant.pojo.PaginationDto;
import com.dortavik.prime.tracking.pilot.common.dto.ReportWrapperDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.bonus.BonusPaymentsDTO;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo.TransactionFilter;

import org.joda.time.DateTime;

public interface BonusDisplayService {

    PaginationDto getBonusDetails(TransactionFilter transactionFilter, int siteId, String prsId, String sortBy) throws PrimeException;

    /**
     * Same parameters as getBonusDetails, but it declares no PrimeException.
     */
    PaginationDto getBonusDetailsV2(TransactionFilter transactionFilter, int siteId, String prsId, String sortBy) ;

    ReportWrapperDto getBonusReport(TransactionFilter transactionFilter, Boolean shouldExcludeDetails, Boolean shouldExcludeSummary) throws PrimeException;

    ReportWrapperDto getBonusFinanceReport(TransactionFilter transactionFilter, Boolean shouldExcludeDetails) throws PrimeException;

    BonusPaymentsDTO getBonusPaymentsByPilotIdBetween(Long pilotId,DateTime startTime, DateTime endTime, String status);

}
