/*
 * Holds one trip's bonus payout view, built from a PilotTrip and later given its per-component
 * bonus amounts. The constructor copies trip identity, timing, vehicle and distance data and
 * starts with an empty bonus list. The payout total is derived only when setBonusAmountDTOList is
 * called, which sums the components. Lombok also provides a no-arg constructor and setters, so
 * callers can fill any field by hand.
 */
package com.dortavik.prime.tracking.pilot.common.dto.payout.bonus;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutStatus;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotTrip;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.springframework.util.CollectionUtils;

@NoArgsConstructor
@Getter
@Setter
@ToString
public class BonusDTO {

  private Long tripId;

  private Long firstActivityId;

  private String startNode;

  private String endNode;

  private Double mileage;

  private Long tat;

  private Long tripCompletionTimestamp;

  private Integer payoutAmount;

  private List<BonusAmountDTO> bonusAmountDTOList;

  private PilotPayoutStatus status;

  private Long creationTimestamp;

  private String vehicleNo;

  private Double distance;

  private NodeType startNodeType;

  private NodeType endNodeType;

  private Long tripStartTimestamp;

  private Long appDisplayTimestamp;

  // Also recomputes the payout amount as the sum of the non-null bonus amounts
  public void setBonusAmountDTOList(List<BonusAmountDTO> bonusAmountDTOList) {
    this.bonusAmountDTOList = bonusAmountDTOList;
    // A null or empty list leaves payoutAmount unchanged rather than resetting it to zero or null.
    if (!CollectionUtils.isEmpty(bonusAmountDTOList)) {
      // Components with a null amount are skipped, so amounts 100, null and 50 give a payoutAmount
      // of 150.
      this.payoutAmount = bonusAmountDTOList.stream().filter(x -> x.getPayoutAmount() != null)
          .collect(Collectors.summingInt(BonusAmountDTO::getPayoutAmount));
    }
  }

  public BonusDTO(PilotTrip pilotTrip) {
    // A manual completion time takes precedence over the actual one.
    DateTime completionTime = pilotTrip.getManualCompletionTime();
    if (Objects.isNull(completionTime))
      completionTime = pilotTrip.getActualCompletionTime();
    this.tripId = pilotTrip.getId();
    // tat is measured in whole hours from the manual start to the chosen completion time and is
    // truncated, so 5 h 59 min gives 5.
    this.tat =
        new Duration(pilotTrip.getManualStartTime(), completionTime).getStandardHours();
    this.mileage = pilotTrip.getMileage();
    this.creationTimestamp = completionTime.getMillis();
    this.tripCompletionTimestamp = completionTime.getMillis();
    this.startNodeType = pilotTrip.getStartNodeType();
    this.endNodeType = pilotTrip.getEndNodeType();
    this.tripStartTimestamp = pilotTrip.getActualStartTime().getMillis();
    this.vehicleNo = pilotTrip.getVehicleNumber();
    this.distance = pilotTrip.getDistance();
    // Assigned directly rather than through the setter, so payoutAmount stays null after
    // construction; firstActivityId, startNode and endNode are also left unset here.
    this.bonusAmountDTOList = new ArrayList<>();
    // The display timestamp starts out equal to the completion time.
    this.appDisplayTimestamp = this.tripCompletionTimestamp;
  }
}
