/*
 * Declares queries and writes for PilotPayout records. Callers can filter payouts through a
 * TransactionFilter, with or without pagination, and narrow user ids by query or bank details.
 * Lookups cover period, pilot and payout type, and payouts can be saved singly or in lists.
 * createAndUpdatePilotPayout takes stored components and incoming component DTOs and returns a
 * PilotPayoutWrapperDto.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout;

import com.dortavik.prime.tracking.pilot.common.service.accountant.pojo.PaginationDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutComponentDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutWrapperDto;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutType;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayout;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutComponent;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutMetrics;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutPeriod;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo.TransactionFilter;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;

public interface PilotPayoutService {

    /**
     * The third parameter is named payoutPeriodMap but is a List<PilotPayoutPeriod>. Metrics come
     * in as a map keyed by a Pair of Longs.
     */
    List<PilotPayout> getFilteredPilotPayouts(TransactionFilter filter,
                                             Map<Pair<Long, Long>, PilotPayoutMetrics> pilotIdAndPeriodIdToMetricsMap,
                                             List<PilotPayoutPeriod> payoutPeriodMap) throws Exception;

    /**
     * Takes the page number as an int and the sort field and sort order as free-form Strings, and
     * returns a PaginationDto.
     */
    PaginationDto getPilotPayouts(TransactionFilter filter, int pageNumber, String sortField, String sortOrder) throws Exception;

    List<PilotPayout> getPayoutsByPayoutPeriodIdAndPayoutType(Long periodId, PilotPayoutType pilotPayoutType);

    List<PilotPayout> getPayoutsByPayoutPeriodIdInAndPayoutTypeIn(List<Long> previousPayoutPeriodIds,
                                                                  List<PilotPayoutType> monthlyOrFnfAndChb);

    /**
     * Declares the checked PrimeException rather than Exception.
     */
    List<Long> filterUsersByQueryFilterDetails(TransactionFilter filter, List<Long> userIds) throws PrimeException;

    /**
     * The two filters are boxed Boolean parameters, so they can also be passed as null.
     */
    List<Long> filterByBankDetails(Boolean hasBankAccount, Boolean isBankVerified, List<Long> userIds);

    List<PilotPayout> getPayoutsByPilotIdsInAndPeriodIdsInAndPayoutType(List<Long> pilotIds, List<Long> periodIds,
                                                                        PilotPayoutType type);

    /**
     * Overloaded with the list variant below. The static argument type decides which one runs.
     */
    void save(PilotPayout pilotPayout);

    void save(List<PilotPayout> pilotPayouts);

    /**
     * Receives the pilot id, the payout, both stored components and incoming DTOs, the period, the
     * user id and the payout type.
     */
    PilotPayoutWrapperDto createAndUpdatePilotPayout(Long pilotId, PilotPayout pilotPayouts,
                                                     List<PilotPayoutComponent> originalComponentsList,
                                                     List<PilotPayoutComponentDto> componentDtoList,
                                                     PilotPayoutPeriod payoutPeriod, Long userId,
                                                     PilotPayoutType payoutType);

    /**
     * Returns Optional, so an absent payout appears as an empty Optional rather than as a return
     * value of null.
     */
    Optional<PilotPayout> getById(Long payoutId);

    List<PilotPayout> getPayoutsById(List<Long> payoutIdList);

    List<PilotPayout> getPayoutsByPilotIdAndPeriodIdsIn(Long pilotId, List<Long> periodIdsList);

    /**
     * The single-result form. The method below returns a list for many pilot ids, with its
     * parameters in a different order.
     */
    PilotPayout getPayoutOfPilotByPeriodIdAndPayoutType(Long pilotId, Long periodId,
                                                        PilotPayoutType payoutType);

    List<PilotPayout> getPayoutsByPilotIdsAndPayoutTypeAndPeriodId(List<Long> pilotIdList, PilotPayoutType pilotPayoutType, Long periodId);
}
