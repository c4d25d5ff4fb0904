/*
 * Bundles the inputs for handling many payout transactions in one pass: the transaction ids and
 * lookup maps from transaction, duty and activity ids to lists of related records. Each map value
 * is a list, so one key can carry several records. The builder leaves any field it is not given
 * null, so readers need to allow for absent maps as well as absent keys.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto;

import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotTrip;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.custom.CustomPilotPayoutTransaction;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo.report.PilotActivityExtendedPOJO;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo.report.PilotActivityPOJO;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo.report.PilotActivityPlanPOJO;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo.report.PilotDutyPOJO;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo.report.PilotPayoutComponentPOJO;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"transactionIds",
    "transactionToPayoutComponentMap",
    "transactionIdToCustomTransactionsMap", "dutyIdToTripsMap", "dutyIdToPilotDutyMap", "dutyIdToActivityMap",
    "activityIdToPlanMap", "activityIdToExtendedActivityMap"})))
public class BulkTransactionParams {
  private List<Long> transactionIds;
  // Keyed by transaction id, like the next map.
  private Map<Long,List<PilotPayoutComponentPOJO>> transactionToPayoutComponentMap;
  private Map<Long, List<CustomPilotPayoutTransaction>> transactionIdToCustomTransactionsMap;
  // Keyed by duty id, shared with the next two maps, so one duty id finds its trips, duty rows and
  // activities.
  private Map<Long,List<PilotTrip>> dutyIdToTripsMap;
  private Map<Long, List<PilotDutyPOJO>> dutyIdToPilotDutyMap;
  private Map<Long,List<PilotActivityPOJO>> dutyIdToActivityMap;
  // Keyed by activity id, shared with the next map.
  private Map<Long,List<PilotActivityPlanPOJO>> activityIdToPlanMap;
  private Map<Long,List<PilotActivityExtendedPOJO>> activityIdToExtendedActivityMap;
}
