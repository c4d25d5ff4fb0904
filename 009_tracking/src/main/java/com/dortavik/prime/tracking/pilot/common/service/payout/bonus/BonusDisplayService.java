/*
 * Declares the read-side contract for pilot bonus data: a paged listing, a filtered list, general
 * and finance reports, and one pilot's bonus payments over a date range.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout.bonus;

import com.dortavik.prime.tracking.pilot.common.service.accountant.pojo.PaginationDto;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotBonusFiltersDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.bonus.BonusPaymentsDTO;
import com.dortavik.prime.tracking.pilot.common.dto.payout.bonus.PilotBonusDTO;
import com.dortavik.prime.tracking.pilot.common.dto.payout.bonus.TripBonusFinanceDTO;

import java.util.List;

import org.joda.time.DateTime;

public interface BonusDisplayService {

  /**
   * The page number and the sort field and direction are plain values, so their accepted forms are
   * left to the implementation.
   */
  PaginationDto getBonusDetails(final PilotBonusFiltersDto filtersDto, final int page,
                                final String sortBy, final String sortOrder) throws PrimeException;

  List<PilotBonusDTO> bonusDTOListForFilters(final PilotBonusFiltersDto filtersDto) throws PrimeException;

  /**
   * isFinance is a boxed Boolean, so callers may pass null.
   */
  List<PilotBonusDTO> getBonusReport(final PilotBonusFiltersDto filtersDto, final Boolean isFinance) throws PrimeException;

  List<TripBonusFinanceDTO> getBonusFinanceReport(final PilotBonusFiltersDto filtersDto) throws PrimeException;

  /**
   * Unlike the other methods, this one lists no PrimeException in its throws clause.
   */
  BonusPaymentsDTO getBonusPaymentsByPilotIdBetween(final Long pilotId, final DateTime fromDate,
                                                    final DateTime toDate, final String type);
}
