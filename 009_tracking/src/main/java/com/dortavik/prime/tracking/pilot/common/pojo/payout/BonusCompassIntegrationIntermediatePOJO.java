/*
 * Holds one flat, mutable record of pilot, trip, bonus, warehouse-detention and bank details so it
 * can be filled in one step and handed on as a single value. It has no logic of its own: Lombok
 * generates getters, setters, a no-argument constructor and a builder, and the hand-written
 * constructor takes every field at once. The builder and the constructor depend on the same field
 * order, so adding, removing or reordering a field means editing the field list, the constructor
 * parameters and the ConstructorProperties names together.
 */
package com.dortavik.prime.tracking.pilot.common.pojo.payout;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.enums.ClientWareHouseLocationAccuracy;
import com.dortavik.prime.tracking.pilot.common.enums.erp.OnBoardingType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.DetentionType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotBonusDisplayType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutStatus;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;

import java.beans.ConstructorProperties;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@Builder
public class BonusCompassIntegrationIntermediatePOJO {
  /**
   * Every field is a wrapper or reference type with no default, so null means the value was not
   * supplied; callers unboxing an Integer, Long, Double or Boolean must check for null first.
   */
  private String name;
  private String empCode;
  private PilotRole pilotRole;
  private String homePS;
  private Long pilotTripId;
  private String startNode;
  private String endNode;
  private Long tat;
  private Long tripCompletionTimestamp;
  /**
   * Amounts are whole numbers in Integer; nothing here checks that payoutAmount equals any sum of
   * the bonus or detention amounts below.
   */
  private Integer payoutAmount;
  private PilotPayoutStatus status;
  private String comments;
  private Long creationTimestamp;
  private String vehicleNo;
  private Double distance;
  private NodeType startNodeType;
  private NodeType endNodeType;
  private Long tripStartTimestamp;
  private String panCardNumber;
  private String bankAccount;
  private String bankIFSC;
  private PilotBonusDisplayType bonusType;
  private String bonusUID;
  /**
   * Each bonus is kept twice, as festivalBonus and finalFestivalBonus, and as tripBonus and
   * finalTripBonus; the class never copies one into the other, so each pair must be set
   * separately.
   */
  private Integer festivalBonus;
  private Integer tripBonus;
  private Integer cwhTouchingAmount;
  private Integer finalFestivalBonus;
  private Integer finalTripBonus;
  private DetentionType detentionType;
  private String cwhName;
  /**
   * Each warehouse time is paired with a String naming its source; setting a time without its
   * source leaves the source null.
   */
  private Long cwhInTime;
  private String cwhInTimeSource;
  /**
   * Both finalCwhOutTime and cwhOutTime are kept, each with its own source field, and neither is
   * derived from the other here.
   */
  private Long finalCwhOutTime;
  private String finalCwhOutTimeSource;
  private Integer cwhAmount;
  private Integer wflAmount;
  private Long podUploadedAtTime;
  private Long nextActivityStartTime;
  private Long nextActivityId;
  private Long cwhOutTime;
  private String cwhOutTimeSource;
  /**
   * The hour-suffixed Integers and the Long medianDetentionTime are stored as given; nothing in
   * the class converts between hours and the units of the Long timestamps.
   */
  private Integer detentionTimePaidInHours;
  private Long medianDetentionTime;
  private Integer ignoreTimeInHours;
  private String clientCode;
  private Double cwhLatitude;
  private Double cwhLongitude;
  private Long nextActivityCreationTime;
  /**
   * The two POD flags are independent Booleans, so a record can hold false at calculation and true
   * now, or any other mix, including null.
   */
  private Boolean isPodApprovedAtCalculation;
  private Boolean isPodApprovedNow;
  private Long vehicleNodeTrackingId;
  private Long responsibleHubId;
  private Long vehicleJourneyId;
  private ClientWareHouseLocationAccuracy cwhLocationAccuracy;
  private Long mergeId;
  private OnBoardingType onBoardingType;
  /**
   * Because isActive is a Boolean wrapper, Lombok names its accessors getIsActive and setIsActive
   * rather than isActive.
   */
  private Boolean isActive;

  /**
   * The ConstructorProperties names must stay in the same order as the parameters, because
   * bean-aware tools match each name to the parameter at its position; a swap between two
   * same-typed entries, such as cwhInTime and finalCwhOutTime, would silently put values in the
   * wrong fields.
   */
  @ConstructorProperties({"name", "empCode", "pilotRole", "homePS", "pilotTripId", "startNode", "endNode", "tat", "tripCompletionTimestamp", "payoutAmount", "status", "comments", "creationTimestamp", "vehicleNo", "distance", "startNodeType", "endNodeType", "tripStartTimestamp", "panCardNumber", "bankAccount", "bankIFSC", "bonusType", "bonusUID", "festivalBonus", "tripBonus", "cwhTouchingAmount", "finalFestivalBonus", "finalTripBonus", "detentionType", "cwhName", "cwhInTime", "cwhInTimeSource", "finalCwhOutTime", "finalCwhOutTimeSource", "cwhAmount", "wflAmount", "podUploadedAtTime", "nextActivityStartTime", "nextActivityId", "cwhOutTime", "cwhOutTimeSource", "detentionTimePaidInHours", "medianDetentionTime", "ignoreTimeInHours", "clientCode", "cwhLatitude", "cwhLongitude", "nextActivityCreationTime", "isPodApprovedAtCalculation", "isPodApprovedNow", "vehicleNodeTrackingId", "responsibleHubId", "vehicleJourneyId", "cwhLocationAccuracy", "mergeId", "onBoardingType", "isActive"})
  public BonusCompassIntegrationIntermediatePOJO(String name, String empCode, PilotRole pilotRole, String homePS, Long pilotTripId, String startNode, String endNode, Long tat, Long tripCompletionTimestamp, Integer payoutAmount, PilotPayoutStatus status, String comments, Long creationTimestamp, String vehicleNo, Double distance, NodeType startNodeType, NodeType endNodeType, Long tripStartTimestamp, String panCardNumber, String bankAccount, String bankIFSC, PilotBonusDisplayType bonusType, String bonusUID, Integer festivalBonus, Integer tripBonus, Integer cwhTouchingAmount, Integer finalFestivalBonus, Integer finalTripBonus, DetentionType detentionType, String cwhName, Long cwhInTime, String cwhInTimeSource, Long finalCwhOutTime, String finalCwhOutTimeSource, Integer cwhAmount, Integer wflAmount, Long podUploadedAtTime, Long nextActivityStartTime, Long nextActivityId, Long cwhOutTime, String cwhOutTimeSource, Integer detentionTimePaidInHours, Long medianDetentionTime, Integer ignoreTimeInHours, String clientCode, Double cwhLatitude, Double cwhLongitude, Long nextActivityCreationTime, Boolean isPodApprovedAtCalculation, Boolean isPodApprovedNow, Long vehicleNodeTrackingId, Long responsibleHubId, Long vehicleJourneyId, ClientWareHouseLocationAccuracy cwhLocationAccuracy, Long mergeId, OnBoardingType onBoardingType, Boolean isActive) {
    // Each argument is assigned directly, without validation or copying, so a null argument leaves
    // that field null.
    this.name = name;
    this.empCode = empCode;
    this.pilotRole = pilotRole;
    this.homePS = homePS;
    this.pilotTripId = pilotTripId;
    this.startNode = startNode;
    this.endNode = endNode;
    this.tat = tat;
    this.tripCompletionTimestamp = tripCompletionTimestamp;
    this.payoutAmount = payoutAmount;
    this.status = status;
    this.comments = comments;
    this.creationTimestamp = creationTimestamp;
    this.vehicleNo = vehicleNo;
    this.distance = distance;
    this.startNodeType = startNodeType;
    this.endNodeType = endNodeType;
    this.tripStartTimestamp = tripStartTimestamp;
    this.panCardNumber = panCardNumber;
    this.bankAccount = bankAccount;
    this.bankIFSC = bankIFSC;
    this.bonusType = bonusType;
    this.bonusUID = bonusUID;
    this.festivalBonus = festivalBonus;
    this.tripBonus = tripBonus;
    this.cwhTouchingAmount = cwhTouchingAmount;
    this.finalFestivalBonus = finalFestivalBonus;
    this.finalTripBonus = finalTripBonus;
    this.detentionType = detentionType;
    this.cwhName = cwhName;
    this.cwhInTime = cwhInTime;
    this.cwhInTimeSource = cwhInTimeSource;
    this.finalCwhOutTime = finalCwhOutTime;
    this.finalCwhOutTimeSource = finalCwhOutTimeSource;
    this.cwhAmount = cwhAmount;
    this.wflAmount = wflAmount;
    this.podUploadedAtTime = podUploadedAtTime;
    this.nextActivityStartTime = nextActivityStartTime;
    this.nextActivityId = nextActivityId;
    this.cwhOutTime = cwhOutTime;
    this.cwhOutTimeSource = cwhOutTimeSource;
    this.detentionTimePaidInHours = detentionTimePaidInHours;
    this.medianDetentionTime = medianDetentionTime;
    this.ignoreTimeInHours = ignoreTimeInHours;
    this.clientCode = clientCode;
    this.cwhLatitude = cwhLatitude;
    this.cwhLongitude = cwhLongitude;
    this.nextActivityCreationTime = nextActivityCreationTime;
    this.isPodApprovedAtCalculation = isPodApprovedAtCalculation;
    this.isPodApprovedNow = isPodApprovedNow;
    this.vehicleNodeTrackingId = vehicleNodeTrackingId;
    this.responsibleHubId = responsibleHubId;
    this.vehicleJourneyId = vehicleJourneyId;
    this.cwhLocationAccuracy = cwhLocationAccuracy;
    this.mergeId = mergeId;
    this.onBoardingType = onBoardingType;
    this.isActive = isActive;
  }
}
