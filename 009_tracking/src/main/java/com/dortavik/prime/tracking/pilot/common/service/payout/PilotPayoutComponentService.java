/*
 * Declares the contract for bulk uploads, lookups, saves, edits and transaction mapping of
 * PilotPayoutComponent records. The methods fall into groups. One reads components by payout id,
 * alone or in bulk, optionally filtered by ComponentCategory, ComponentName or
 * PilotPayoutTransactionType, returning either flat lists or maps keyed by a Long id. Another
 * writes single components or lists. A third merges stored entities with incoming
 * PilotPayoutComponentDto lists to rebuild or edit a payout. Several edit and upload methods carry
 * a userId and a PilotPayoutType or PilotPayoutTransactionType, so callers must resolve those
 * before calling.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout;

import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutComponentDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutDetailsDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutEditComponentDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutUploadDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutUploadErrorDetailDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutWrapperDto;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentCategory;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentName;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayout;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutComponent;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutFixedComponent;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutPeriod;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutTransaction;
import com.dortavik.prime.tracking.pilot.common.util.excel.ExcelReadErrorWrapper;

import java.util.List;
import java.util.Map;

import org.springframework.web.multipart.MultipartFile;

public interface PilotPayoutComponentService {

    /**
     * Takes the parsed upload rows together with a period id, user id, transaction type and payout
     * type, and returns one PilotPayoutWrapperDto list. It declares throws Exception, so every
     * caller must catch or rethrow a checked failure.
     */
    List<PilotPayoutWrapperDto> uploadPenalties(List<PilotPayoutUploadDto> pilotPayoutUploadDtos,
                                                Long periodId, Long userId,
                                                PilotPayoutTransactionType transactionType,
                                                PilotPayoutType payoutType
    ) throws Exception;

    /**
     * Turns a list of ExcelReadErrorWrapper into a list of PilotPayoutUploadErrorDetailDto.
     */
    List<PilotPayoutUploadErrorDetailDto> getErrorList(List<ExcelReadErrorWrapper> errorWrappers);

    /**
     * Returns one aggregated PilotPayoutDetailsDto for a single payout id and transaction type,
     * rather than raw entities.
     */
    PilotPayoutDetailsDto getPilotPayoutComponents(Long payoutId,
                                                   PilotPayoutTransactionType payoutTransactionType);

    /**
     * The map variant filtered by categories only. The flat-list variant below also takes a list
     * of ComponentName.
     */
    Map<Long, List<PilotPayoutComponent>> getPayoutIdToComponentsMap(List<Long> payoutIds,
                                                                     List<ComponentCategory> componentCategories);

    /**
     * Same map shape as the method above, but filtered by a single PilotPayoutTransactionType
     * instead of categories.
     */
    Map<Long,List<PilotPayoutComponent>> getPayoutIdToComponentsMapByTransactionType(
            List<Long> payoutIds, PilotPayoutTransactionType transactionType);

    /**
     * Unlike the map variants, this returns an ungrouped list, and it accepts both category and
     * name filters.
     */
    List<PilotPayoutComponent> getPilotPayoutComponentsByPayoutIdsAndComponentCategories(
            List<Long> payoutIds, List<ComponentCategory> componentCategories,
            List<ComponentName> componentNames);

    /**
     * The bulk lookup with no category, name or transaction-type filter, returned grouped in a map
     * keyed by Long.
     */
    Map<Long, List<PilotPayoutComponent>> getPilotPayoutComponentsForPayoutIds(List<Long> payoutIds);

    /**
     * Returns a plain list for one payout id. The method below is the variant whose name states
     * category ordering.
     */
    List<PilotPayoutComponent> getPilotPayoutComponentsForPayoutId(Long payoutId);

    List<PilotPayoutComponent> getPilotPayoutComponentsForPayoutIdOrderByCategory(Long payoutId);

    /**
     * This save and the one below are overloads. Java picks the overload by static argument type,
     * so a List argument always resolves to this one.
     */
    void save(List<PilotPayoutComponent> payoutComponents);

    void save(PilotPayoutComponent payoutComponent);

    /**
     * Receives both a payout id and a PilotPayout, the stored components and the incoming DTOs,
     * and returns the resulting component list. The caller must pass matching originals and DTOs
     * for the same payout.
     */
    List<PilotPayoutComponent> createAndUpdatePayoutBreakup(Long payoutId, PilotPayout payout,
                                                            List<PilotPayoutComponent> originalComponentsList,
                                                            List<PilotPayoutComponentDto> componentDtoList,
                                                            Long userId);

    /**
     * Works on DTOs only, with no user id. It takes the stored components, incoming DTOs and a
     * payout type, and returns a DTO list, so nothing here requires a write.
     */
    List<PilotPayoutComponentDto> syncPilotComponentsList(List<PilotPayoutComponent> originalComponentsList,
                                                          List<PilotPayoutComponentDto> componentDtoList,
                                                          PilotPayoutType payoutType);

    /**
     * The first parameter is named pilotId, not payoutId. This method also declares throws
     * Exception, unlike the non-throwing editPilotPayout below.
     */
    PilotPayoutDetailsDto editPilotPayoutComponents(Long pilotId,
                                                    List<PilotPayoutEditComponentDto> pilotPayoutEditComponentDtoList,
                                                    Long userId,
                                                    PilotPayoutTransactionType payoutTransactionType)
    throws Exception;

    /**
     * Takes the period, the payout, its components, the incoming DTOs, its transactions and the
     * user id, and returns a single wrapper.
     */
    PilotPayoutWrapperDto editPilotPayout(PilotPayoutPeriod payoutPeriod, PilotPayout pilotPayout,
                                          List<PilotPayoutComponent> pilotPayoutComponentList,
                                          List<PilotPayoutComponentDto> pilotPayoutComponentDtoList,
                                          List<PilotPayoutTransaction> pilotPayoutTransactions,
                                          Long userId);

    List<PilotPayoutFixedComponent> getAllPilotFixedComponents();

    /**
     * Keyed by Long and looked up from a previous period id, so callers pass the earlier period
     * rather than the current one.
     */
    Map<Long, PilotPayoutComponent> getPreviousPayoutCarryForwardDeductions(Long previousPeriodId);

    /**
     * Takes a Spring MultipartFile plus a separate file name, and returns a String result.
     */
    String uploadEditReasonFile(MultipartFile file, String fileName, Long userId);

    /**
     * Takes a component list and one transaction id, and returns a component list.
     */
    List<PilotPayoutComponent> mapComponentsToTransaction(List<PilotPayoutComponent> pilotPayoutComponentList,
                                                          Long transactionId);
}
