/*
 * Builds the detail DTO for one payout transaction from pre-loaded bulk data, as a Callable for a
 * thread pool. call delegates to convertToDto, which reads components, custom transaction rows and
 * trips from BulkTransactionParams maps keyed by transaction id and duty id. It then asks the
 * trip, presentation and detention bonus services for the trip sequence, duty details, trip
 * context and detention report. Missing or mismatched rows, or any failure during conversion,
 * yield null. The detention report first evaluates bonuses that still lack LUL time, then reads
 * them back.
 */
package com.dortavik.prime.tracking.pilot.common.task;

import com.dortavik.prime.tracking.pilot.common.dto.DutyExpenseJourneyReport;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutHoldReason;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutStatus;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotTrip;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.bonus.DetentionBonus;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.custom.CustomPilotPayoutTransaction;
import com.dortavik.prime.tracking.pilot.common.service.PilotTripService;
import com.dortavik.prime.tracking.pilot.common.service.payout.bonus.DetentionBonusService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.ActivityTransactionReportDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.BulkTransactionParams;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.ComponentDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.PayoutDetentionReportDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.PayoutReportTransactionDetailDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.TransactionDetailDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo.report.PilotPayoutComponentPOJO;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.PayoutPresentationService;
import com.dortavik.prime.tracking.pilot.common.util.dateTime.TimeUtilsPrime;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@AllArgsConstructor
@NoArgsConstructor
public class TransactionFetchTask implements Callable<TransactionDetailDto> {

    private static final Logger log = LoggerFactory.getLogger(TransactionFetchTask.class);
    /**
     * Key into the bulk maps. A null id means no DTO is built.
     */
    private Long transactionId;

    /**
     * Supplies every lookup map read here and is also passed on to populateDutyAndTripDetails.
     */
    private BulkTransactionParams bulkParams;

    /**
     * The three services must be set through the all-args constructor; the no-args constructor
     * leaves them null.
     */
    private PilotTripService tripService;

    private PayoutPresentationService payoutPresentationService;

    private DetentionBonusService detentionBonusService;

    public TransactionDetailDto call() {
        return convertToDto(transactionId, bulkParams);
    }

    private TransactionDetailDto convertToDto(Long transactionId, BulkTransactionParams bulkParams) {

        // Missing components default to an empty list, so getComponentDtos always gets a non-null
        // list.
        List<PilotPayoutComponentPOJO> components = bulkParams.getTransactionToPayoutComponentMap()
                .getOrDefault(transactionId, new ArrayList<>());

        List<CustomPilotPayoutTransaction> transactions = bulkParams.getTransactionIdToCustomTransactionsMap()
                .get(transactionId);
        // The duty id comes from the first row only. It is null when there are no rows or the
        // first row has no duty id.
        Long dutyId = CollectionUtils.isEmpty(transactions) || transactions.get(0).getDutyId() == null ? null
                : transactions.get(0).getDutyId().longValue();
        // trips is null when there is no duty id or the duty has no entry in the map.
        List<PilotTrip> trips = dutyId != null ? bulkParams.getDutyIdToTripsMap().get(dutyId) : null;

        TransactionDetailDto result = null;
        // The DTO is built only when rows exist, transactionId is non-null and every row carries
        // that same transaction id. Otherwise null is returned.
        if (! CollectionUtils.isEmpty(transactions) && (transactionId != null) && transactions.stream().allMatch(x -> transactionId.equals(x.getTransactionId().longValue()))) {
            try {
                // The section stays an empty string when the duty has no trips.
                String section = "";
                if (! CollectionUtils.isEmpty(trips)) {
                    section = tripService.getTripSequenceFromPilotTrips(trips);
                }

                // The first row supplies every field of the DTO; the remaining rows only take part
                // in the id check above.
                CustomPilotPayoutTransaction transaction = transactions.get(0);

                ActivityTransactionReportDto transactionReportDto = payoutPresentationService
                        .populateDutyAndTripDetails(dutyId, bulkParams);

                log.info("Getting trip Context for dutyId {}", dutyId);
                List<DutyExpenseJourneyReport> tripContextFromDuty = tripService.getTripContextFromDuty(dutyId);

                List<PayoutDetentionReportDto> detentionReport = createDetentionReport(trips);
                // The status, type and hold reason strings are parsed with valueOf, so an unknown
                // name throws IllegalArgumentException. A null duty id, end time or start time
                // throws on longValue. The total amount is narrowed with intValue, so 120.75
                // becomes 120. Any of these exceptions lands in the catch below.
                result = PayoutReportTransactionDetailDto.builder()
                        .payoutTransactionId(transaction.getTransactionId().longValue())
                        .pilotName(transaction.getPilotName())
                        .pilotCode(transaction.getPilotCode())
                        .pilotContact(transaction.getContact() != null ? transaction.getContact().toString() : "")
                        .hubCode(transaction.getHub())
                        .status(PilotPayoutStatus.valueOf(transaction.getStatus()))
                        .transactionType(PilotPayoutTransactionType.valueOf(transaction.getTransactionType()))
                        .holdReason(!StringUtils.isEmpty(transaction.getComments()) ?
                                PilotPayoutHoldReason.valueOf(transaction.getComments()).getReasonDescription() : "")
                        .holdUpdatedBy(transaction.getLastUpdatedBy().longValue())
                        .updatedBy(transaction.getLastUpdatedBy().longValue())
                        .payoutAmount(transaction.getTotalAmount().intValue())
                        .dutyId(transaction.getDutyId().longValue())
                        .tripCompletionTime(transaction.getTransactionEndTime().longValue())
                        .firstActivityStartTime(transaction.getTransactionStartTime().longValue())
                        .componentsList(getComponentDtos(components))
                        .pilotId(transaction.getPilotId().longValue())
                        .section(section)
                        .activityTransactionReportDto(transactionReportDto)
                        .tripContextFromDuty(tripContextFromDuty)
                        .detentionReportDto(detentionReport)
                        .build();
            } catch (Exception ex) {
                // After a failure, result stays null and is returned as such.
                log.warn("Exception in conversion {} of transaction", transactions, ex);
            }
        }
        return result;
     }

    /**
     * Returns an empty list when trips is null or empty. Otherwise it returns one entry per
     * detention bonus found for the trips.
     */
    private List<PayoutDetentionReportDto> createDetentionReport(List<PilotTrip> trips) {

        List<PayoutDetentionReportDto> result = new ArrayList<>();
        if (! CollectionUtils.isEmpty(trips)) {
            log.info("Creating detention report for trips of size {}", trips.size());
            List<Long> pilotTripIds = trips.stream().map(PilotTrip::getId).collect(Collectors.toList());
            // This first read only decides which trips still need evaluation.
            List<DetentionBonus> detentionBonuses = detentionBonusService.getByPilotTripIds(pilotTripIds);
            // Evaluate bonuses still lacking LUL time, then reload them all
            List<Long> filteredPilotTripIds = detentionBonuses.stream().filter(x -> x.getLulTimeInMillis() == null)
                    .map(DetentionBonus::getPilotTripId)
                    .collect(Collectors.toList());
            // This may be called with an empty list when every bonus already has a LUL time.
            detentionBonusService.evaluateDetentionBonusForPilotTripIds(filteredPilotTripIds);
            // The bonuses are reloaded for all trips so that values just evaluated appear in the
            // report. A trip with no bonus row produces no entry.
            List<DetentionBonus> updatedDetentionBonus = detentionBonusService.getByPilotTripIds(pilotTripIds);

            if (!CollectionUtils.isEmpty(updatedDetentionBonus)) {
                for (DetentionBonus detentionBonus : updatedDetentionBonus) {
                    // Each entry is keyed by the bonus's pilot trip id. The LUL and WFL
                    // millisecond values pass through TimeUtilsPrime.convertMillisToHoursInDouble.
                    PayoutDetentionReportDto reportDto = PayoutDetentionReportDto.builder()
                            .tripId(detentionBonus.getPilotTripId())
                            .lulTimeInHrs(TimeUtilsPrime.convertMillisToHoursInDouble(detentionBonus
                                    .getLulTimeInMillis()))
                            .wflTimeInHrs(TimeUtilsPrime.convertMillisToHoursInDouble(detentionBonus
                                    .getWflTimeInMillis()))
                            .detentionType(detentionBonus.getDetentionType())
                            .build();
                    result.add(reportDto);
                }
            }
        }
        return result;
    }

    /**
     * An add-category component with amount 150 maps to 150.0, and any other category with amount
     * 50 maps to -50.0. The editable flag comes from the component name and the category DTO is
     * passed through unchanged.
     */
    private List < ComponentDto > getComponentDtos(List < PilotPayoutComponentPOJO > components) {
        // Deducting components get a negative amount
        return components.stream()
                .map(c -> new ComponentDto(
                        (c.getComponentCategory().isAddComponent() ? 1 : -1) * c.getAmount().doubleValue(),
                        c.getComponentName().isEditable(),
                        c.getCategoryDto()
                ))
                .collect(Collectors.toList());
    }
}
