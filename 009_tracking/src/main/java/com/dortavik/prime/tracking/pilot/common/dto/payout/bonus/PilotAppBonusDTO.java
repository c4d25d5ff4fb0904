/*
 * Builds the app view of one pilot trip's bonus from a PilotTrip: times, distance, vehicle and
 * node types, plus a list of bonus amounts whose total becomes the trip's payout. The constructor
 * fills the trip fields and starts an empty amount list. Callers then add amounts through
 * setBonusAmountDTOList, which also recomputes payoutAmount.
 */
package com.dortavik.prime.tracking.pilot.common.dto.payout.bonus;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutStatus;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotTrip;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.springframework.util.CollectionUtils;

@Getter
@Setter
@NoArgsConstructor
@ToString
public class PilotAppBonusDTO {

  private Long tripId;
  private Long firstActivityId;
  private String startNode;
  private String endNode;
  private String minimisedSection;
  private String section;
  private Double mileage;
  private Long tat;
  private Long tripCompletionTimestamp;
  private Integer payoutAmount;
  private List<PilotAppBonusAmountDTO> bonusAmountDTOList;
  private PilotPayoutStatus status;
  private Long creationTimestamp;
  private String vehicleNo;
  private Double distance;
  private NodeType startNodeType;
  private NodeType endNodeType;
  private Long tripStartTimestamp;
  private Long appDisplayTimestamp;

  // Also sums the non-null payout amounts of a non-empty list into payoutAmount.
  public void setBonusAmountDTOList(List<PilotAppBonusAmountDTO> bonusAmountDTOList) {
    this.bonusAmountDTOList = bonusAmountDTOList;
    // On a null or empty list payoutAmount keeps its earlier value, which is null right after
    // construction. Otherwise entries with null amounts are skipped: amounts 100, null and 50 sum
    // to 150.
    if (!CollectionUtils.isEmpty(bonusAmountDTOList)) {
      this.payoutAmount = bonusAmountDTOList
          .stream()
          .filter(x -> x.getPayoutAmount() != null)
          .collect(Collectors.summingInt(PilotAppBonusAmountDTO::getPayoutAmount));
    }
  }

  /**
   * Needs a start time and a completion time from the trip, either manual or actual, or the
   * Duration and getMillis calls fail.
   */
  public PilotAppBonusDTO(PilotTrip pilotTrip) {
    // A manual completion time, when set, takes precedence over the actual one for every derived
    // timestamp below.
    DateTime completionTime = pilotTrip.getManualCompletionTime();
    if (completionTime == null) {
      completionTime = pilotTrip.getActualCompletionTime();
    }
    this.tripId = pilotTrip.getId();
    // getStandardHours truncates to whole hours: a start at 10:00 and a completion at 15:45 give a
    // tat of 5.
    this.tat = new Duration(pilotTrip.getManualStartTime() == null ? pilotTrip.getActualStartTime()
        : pilotTrip.getManualStartTime(), completionTime).getStandardHours();
    this.mileage = pilotTrip.getMileage();
    // Creation and completion timestamps both take the completion time in epoch milliseconds.
    this.creationTimestamp = completionTime.getMillis();
    this.tripCompletionTimestamp = completionTime.getMillis();
    this.startNodeType = pilotTrip.getStartNodeType();
    this.endNodeType = pilotTrip.getEndNodeType();
    // The start timestamp uses the actual start time, while tat above uses the manual start time
    // when one is set.
    this.tripStartTimestamp = pilotTrip.getActualStartTime().getMillis();
    this.vehicleNo = pilotTrip.getVehicleNumber();
    this.distance = pilotTrip.getDistance();
    // Assigned directly rather than through the setter, so payoutAmount stays null until a list is
    // set.
    this.bonusAmountDTOList = new ArrayList<>();
    // The display time defaults to the completion time; callers can override it with its setter.
    this.appDisplayTimestamp = this.tripCompletionTimestamp;
  }
}
