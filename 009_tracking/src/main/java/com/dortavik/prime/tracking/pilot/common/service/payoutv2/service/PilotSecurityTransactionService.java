package com.dortavik.prime.tracking.pilot.common.service.payoutv2.service;

import com.dortavik.prime.tracking.pilot.common.constants.payout.PilotPayoutErrorCode;
import com.dortavik.prime.tracking.pilot.common.service.accountant.pojo.PaginationDto;
import com.dortavik.prime.tracking.pilot.common.dto.ReportWrapperDto;
import com.dortavik.prime.tracking.pilot.common.enums.payout.SecurityTransactionStatus;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotSecurityTransaction;
import com.dortavik.prime.tracking.pilot.common.service.accountant.dto.AccountDetailsResponseDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.PilotSecurityDebitDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app.PilotAppInputDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app.PilotAppSecurityDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo.SecurityTransactionFilter;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Security deposit ledger per pilot, with transactions tied to duties. Amounts are Double, so
 * totals carry floating-point rounding, and getBalance can return null as a boxed value.
 * updatePilotSecurityTransactionStatus has two forms. The list form works on reference ids,
 * returns Long/String pairs and declares PrimeException. The single form takes the entity and
 * returns a String. isStateTransitionValid returns a PilotPayoutErrorCode rather than a boolean,
 * and the amount is part of the check. App lookups take yearMonth as a String.
 */
public interface PilotSecurityTransactionService {

    /**
     * Get utilised balance of PilotSecurity Amount
     *
     * @param pilotId
     * @return
     */
    Double getBalance(Long pilotId);

    /**
     * Transfer an amount to adjust other pilot's remaining balance
     *
     * @param pilotId
     * @param transferPilotId
     * @param amount
     */
    void transferAmount(Long pilotId, Long transferPilotId, Double amount);

    /**
     * Add a debit amount on PilotSecurity Transaction for a pilot
     *
     * @param pilotSecurityDebitDto
     * @param userId
     */
    void addDebit(PilotSecurityDebitDto pilotSecurityDebitDto, Long userId);

    /**
     * Edit an existing PilotSecurity Transaction for a pilot
     *
     * @param pilotSecurityDebitDto
     * @param userId
     */
    void edit(PilotSecurityDebitDto pilotSecurityDebitDto, Long userId);

    /**
     * Refund an amount to a pilot
     *
     * @param userId
     * @param pilotId
     * @param amount
     * @return
     */
    AccountDetailsResponseDto refund(Long userId, Long pilotId, Double amount);

    /**
     * Get PilotSecurity Transaction for a duty
     *
     * @param dutyId
     * @return
     */
    PilotSecurityTransaction getByDutyIdAndIsActive(Long dutyId);

    /**
     * Get PilotSecurity Transaction for a particular pilot and duty
     *
     * @param pilotId
     * @param dutyId
     * @return
     */
    PilotSecurityTransaction getByPilotIdAndDutyIdAndIsActive(Long pilotId, Long dutyId);

    /**
     * Audit list of PilotSecurity transactions by dutyId and transition status to new state
     *
     * @param referenceIds
     * @param status
     * @param userId
     * @return
     */
    List<Pair<Long, String>> updatePilotSecurityTransactionStatus(
            List<Long> referenceIds, SecurityTransactionStatus status, Long userId) throws PrimeException;

    /**
     * Audit PilotSecurity transactions by reference id/dutyId
     *
     * @param pilotSecurityTransaction
     * @param status
     * @param userId
     * @return
     */
    String updatePilotSecurityTransactionStatus(PilotSecurityTransaction pilotSecurityTransaction,
        SecurityTransactionStatus status, Long userId);

    /**
     * Generate report based on filter parameters
     *
     * @param filter
     * @return
     */
    ReportWrapperDto getPayoutReport(SecurityTransactionFilter filter);

    /**
     * Checks if state transition from fromStatus to toStatus is valid
     *
     * @param fromStatus
     * @param toStatus
     * @param amount
     * @return
     */
    PilotPayoutErrorCode isStateTransitionValid(
            SecurityTransactionStatus fromStatus, SecurityTransactionStatus toStatus, Double amount);

    /**
     * Fetch PilotSecurity records for WebPortal based on filter parameters
     *
     * @param filter
     * @param page
     * @return
     */
    PaginationDto getSecurityTransactions(SecurityTransactionFilter filter, int page);

    /**
     * Fetch PilotSecurity records and the latest duty details for those records for a Pilot App User
     *
     * @param pilotAppInputDto
     * @return
     * @param yearMonth
     */
    PilotAppSecurityDto getSecurityTransactionForPilotApp(PilotAppInputDto pilotAppInputDto, String yearMonth);

    /**
     * Fetch PilotSecurity records and the latest duty details for those records for a Pilot App User
     *
     * @param pilotId
     * @param dutyId
     * @param yearMonth
     * @return
     */
    PilotAppSecurityDto getSecurityTransactionForDutyId(Long pilotId, Long dutyId, String yearMonth);

    /**
     * Get all records for a given duty id and state
     *
     * @param dutyId
     * @param status
     * @return
     */
    List<PilotSecurityTransaction> getByDutyIdAndSecurityTransactionStatus(Long dutyId, SecurityTransactionStatus status);
}
