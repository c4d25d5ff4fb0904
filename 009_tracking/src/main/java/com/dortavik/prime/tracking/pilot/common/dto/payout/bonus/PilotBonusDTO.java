/*
 * Builds one payout-panel bonus row from a TripBonus, a DetentionBonus, or a payout transaction
 * with its components, turning Joda times into epoch millis and millisecond durations into hours.
 * The detention constructor puts the amount into wflAmount or cwhAmount according to the type.
 * mergeDetentions can later fold a group of detentions into the row and reset payoutAmount to the
 * group's sum, and populateFinanceFields copies bank details in. Static helpers map a detention
 * type to a display type and check that a bonus uid has the right prefix followed by digits only.
 */
package com.dortavik.prime.tracking.pilot.common.dto.payout.bonus;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.dto.PilotBankDetailsDto;
import com.dortavik.prime.tracking.pilot.common.enums.ClientWareHouseLocationAccuracy;
import com.dortavik.prime.tracking.pilot.common.enums.payout.DetentionType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotBonusDisplayType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutStatus;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PayoutReference;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutComponent;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutTransaction;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.bonus.DetentionBonus;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.bonus.TripBonus;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.IncentiveBaseDto;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

/**
 * One bonus row shown to the payout panel: a trip bonus (uid TB_&lt;id&gt;), a detention bonus
 * (uid DB_&lt;id&gt;) or an extra incentive paid through a payout transaction (uid = transaction
 * id, isExtraIncentive true). Trip, duty and pilot details are filled in later by the display
 * service.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class PilotBonusDTO {

  /**
   * The trip constructor and isBonusUIDValidForTripBonus both use this prefix, so building a uid
   * and checking one stay in step.
   */
  public static final String TRIP_BONUS_PREFIX = "TB_";
  /**
   * The detention constructor and isBonusUIDValidForDetentionBonus share this prefix.
   */
  public static final String DETENTION_BONUS_PREFIX = "DB_";

  private Long id;
  private String bonusUID;
  private PilotBonusDisplayType bonusType;
  private Long pilotId;
  private Long pilotTripId;
  private Long dutyId;
  private Long vehicleJourneyId;
  private Long vehicleNodeTrackingId;
  private Long previousActivityId;
  private Long nextActivityId;
  private DetentionType detentionType;
  private PilotPayoutStatus status;
  private String comments;
  /**
   * The initializer runs in every constructor, so the value is FALSE unless the transaction
   * constructor sets it TRUE.
   */
  private Boolean isExtraIncentive = Boolean.FALSE;
  /**
   * A whole amount. The detention constructor converts it with intValue, the transaction
   * constructor rounds it, and mergeDetentions replaces it with cwhAmount plus wflAmount.
   */
  private Integer payoutAmount;
  private Integer tripBonus;
  private Integer festivalBonus;
  private Integer cwhTouchingAmount;
  private Integer finalTripBonus;
  private Integer finalFestivalBonus;
  /**
   * Rows for the other detentions of a merge group; only mergeDetentions sets this list.
   */
  private List<PilotBonusDTO> mergedDetentions;
  private String name;
  private String empCode;
  private String homePS;
  private String vehicleNo;
  private Double distance;
  private Long tat;
  private Long creationTimestamp;
  private Long tripStartTimestamp;
  private Long tripCompletionTimestamp;
  private String startNode;
  private NodeType startNodeType;
  private String endNode;
  private NodeType endNodeType;
  private String clientCode;
  private Double cwhLatitude;
  private Double cwhLongitude;
  private ClientWareHouseLocationAccuracy cwhLocationAccuracy;
  private String cwhName;
  private PilotRole pilotRole;
  private Long responsibleHubId;
  /**
   * Copied from the detention's getMergeDetentionId.
   */
  private Long mergeId;
  private Long cwhInTime;
  private String cwhInTimeSource;
  private Long cwhOutTime;
  private String cwhOutTimeSource;
  private Long finalCwhOutTime;
  private String finalCwhOutTimeSource;
  private Long nextActivityStartTime;
  private Long nextActivityCreationTime;
  private Long podUploadedAtTime;
  /**
   * Derived by hours() from the ignore millis; for example, 5400000 ms gives 1.5.
   */
  private Double ignoreTimeInHours;
  private Double detentionTimePaidInHours;
  private Double medianDetentionTime;
  private Integer cwhAmount;
  private Integer wflAmount;
  private Boolean isPodApprovedAtCalculation;
  private Boolean isPodApprovedNow;
  private Boolean cwhInByPilot;
  private Boolean cwhOutByPilot;
  private Boolean lrUploadedByPilot;
  private Boolean podUploadedByPilot;
  private Long lrApprovedTimestamp;
  private String bankAccount;
  private String bankIFSC;
  private String panCardNumber;

  /**
   * Trip bonus row: the uid is TB_ plus the id, so id 42 gives TB_42. payoutAmount takes the
   * bonus's total and is kept apart from its trip, festival and touching parts.
   */
  public PilotBonusDTO(TripBonus tripBonus) {
    this.id = tripBonus.getId();
    this.bonusUID = TRIP_BONUS_PREFIX + tripBonus.getId();
    this.pilotRole = tripBonus.getPilotRole();
    this.bonusType = PilotBonusDisplayType.TRIP_BONUS;
    this.pilotId = tripBonus.getPilotId();
    this.pilotTripId = tripBonus.getPilotTripId();
    this.status = tripBonus.getStatus();
    this.comments = tripBonus.getComments();
    this.tripBonus = tripBonus.getTripBonusAmount();
    this.festivalBonus = tripBonus.getFestivalBonusAmount();
    this.cwhTouchingAmount = tripBonus.getCwhTouchingAmount();
    this.payoutAmount = tripBonus.getTotalBonus();
  }

  /**
   * Detention row with uid DB_ plus the id. Each DateTime becomes epoch millis and each
   * millisecond duration becomes hours, and a null value stays null.
   */
  public PilotBonusDTO(DetentionBonus detentionBonus) {
    this.id = detentionBonus.getId();
    this.bonusUID = DETENTION_BONUS_PREFIX + detentionBonus.getId();
    this.pilotRole = detentionBonus.getPilotRole();
    this.responsibleHubId = detentionBonus.getResponsibleHubId();
    this.mergeId = detentionBonus.getMergeDetentionId();
    this.cwhInTime = millis(detentionBonus.getCwhInTime());
    this.cwhInTimeSource = detentionBonus.getCwhInTimeSource();
    this.cwhOutTime = millis(detentionBonus.getCwhOutTime());
    this.cwhOutTimeSource = detentionBonus.getCwhOutTimeSource();
    this.finalCwhOutTime = millis(detentionBonus.getFinalCwhOutTime());
    this.finalCwhOutTimeSource = detentionBonus.getFinalCwhOutTimeSource();
    this.nextActivityStartTime = millis(detentionBonus.getNextActivityStartTime());
    this.podUploadedAtTime = millis(detentionBonus.getPodUploadedAtTimestamp());
    this.isPodApprovedAtCalculation = detentionBonus.getIsPodApproved();
    this.ignoreTimeInHours = hours(detentionBonus.getIgnoreMillis());
    // A WFL detention is paid on its WFL time and any other type on its LUL time; for example, a
    // LUL time of 7200000 ms gives 2.0 hours.
    this.detentionTimePaidInHours = hours(DetentionType.WFL.equals(detentionBonus.getDetentionType())
        ? detentionBonus.getWflTimeInMillis() : detentionBonus.getLulTimeInMillis());
    // LOADING and WFL both show as a loading detention bonus; a null type gives a null display
    // type.
    this.bonusType = getBonusTypeFromDetentionType(detentionBonus.getDetentionType());
    this.detentionType = detentionBonus.getDetentionType();
    this.pilotId = detentionBonus.getPilotId();
    this.pilotTripId = detentionBonus.getPilotTripId();
    this.vehicleJourneyId = detentionBonus.getVehicleJourneyId();
    this.vehicleNodeTrackingId = detentionBonus.getVehicleNodeTrackingId();
    this.previousActivityId = detentionBonus.getPreviousActivityId();
    this.nextActivityId = detentionBonus.getNextActivityId();
    this.status = detentionBonus.getStatus();
    this.comments = detentionBonus.getComments();
    // Converted with intValue; a null allowance leaves payoutAmount null, so the wflAmount or
    // cwhAmount set below is null as well.
    this.payoutAmount = null != detentionBonus.getDetentionAllowanceAmount()
        ? detentionBonus.getDetentionAllowanceAmount().intValue() : null;
    // The whole amount goes to one side: wflAmount for WFL, otherwise cwhAmount, including when
    // the type is null. The other side stays null until mergeDetentions treats it as zero.
    if (DetentionType.WFL.equals(detentionBonus.getDetentionType())) {
      this.wflAmount = this.payoutAmount;
    } else {
      this.cwhAmount = this.payoutAmount;
    }
  }

  /**
   * An extra incentive paid through a payout transaction: the amount is the sum of the
   * transaction's components; the trip comes from the incentive data, else from the reference.
   */
  public PilotBonusDTO(PilotPayoutTransaction transaction, List<PilotPayoutComponent> components,
      PayoutReference reference, Long dutyId, IncentiveBaseDto incentiveBaseDto) {
    // The uid is the bare transaction id with no prefix, so isBonusUIDValid returns false for it
    // and it cannot be taken for a TB_ or DB_ uid.
    this.bonusUID = String.valueOf(transaction.getId());
    // Shown as a trip bonus; isExtraIncentive is what tells it apart from a TripBonus row.
    this.bonusType = PilotBonusDisplayType.TRIP_BONUS;
    this.isExtraIncentive = Boolean.TRUE;
    this.pilotId = transaction.getPilotId();
    this.status = transaction.getStatus();
    this.comments = transaction.getComments();
    this.dutyId = dutyId;
    // The incentive's own trip id comes first, then the reference id, and null when neither is
    // present.
    this.pilotTripId = null != incentiveBaseDto && null != incentiveBaseDto.getPilotTripId()
        ? incentiveBaseDto.getPilotTripId() : (null != reference ? reference.getReferenceId() : null);
    // A null component list or a null amount counts as zero; for example, the amounts 100.4, null
    // and 50.3 sum to 150.7.
    double amount = null == components ? 0D : components.stream().map(PilotPayoutComponent::getAmount)
        .filter(Objects::nonNull).mapToDouble(Double::doubleValue).sum();
    // Math.round rounds half up to a long, which is then narrowed to int; 150.7 gives 151.
    this.payoutAmount = (int) Math.round(amount);
    // The incentive's whole amount counts as its trip bonus.
    this.tripBonus = this.payoutAmount;
  }

  /**
   * Attaches the detentions merged into this covering one: the row then pays the loading,
   * unloading or touching amounts of the group as cwhAmount plus the group's wait-for-load amount
   * as wflAmount.
   */
  public void mergeDetentions(List<DetentionBonus> mergedDetentionBonuses) {
    // A null list leaves the row untouched, mergedDetentions included.
    if (null == mergedDetentionBonuses) {
      return;
    }
    // Drops this row's own detention by id, because its amount already sits in cwhAmount or
    // wflAmount and would otherwise be counted twice.
    List<DetentionBonus> others = mergedDetentionBonuses.stream()
        .filter(x -> !x.getId().equals(this.id)).collect(Collectors.toList());
    // The method reference resolves to the DetentionBonus constructor, so each other detention
    // gets a full detention row.
    this.mergedDetentions = others.stream().map(PilotBonusDTO::new).collect(Collectors.toList());
    // Starts from this row's own split, with a null side counting as zero.
    double cwh = null != cwhAmount ? cwhAmount : 0D;
    double wfl = null != wflAmount ? wflAmount : 0D;
    // Adds each other detention to wfl for WFL and to cwh for any other type, skipping null
    // allowances. For example, own cwhAmount 300 with a LOADING 200.4 and a WFL 150 gives cwh
    // 500.4 and wfl 150.
    for (DetentionBonus bonus : others) {
      if (null == bonus.getDetentionAllowanceAmount()) {
        continue;
      }
      if (DetentionType.WFL.equals(bonus.getDetentionType())) {
        wfl += bonus.getDetentionAllowanceAmount();
      } else {
        cwh += bonus.getDetentionAllowanceAmount();
      }
    }
    // Each side is rounded to the nearest whole number, then payoutAmount becomes their sum: 500.4
    // rounds to 500, and 500 + 150 gives 650.
    this.cwhAmount = (int) Math.round(cwh);
    this.wflAmount = (int) Math.round(wfl);
    this.payoutAmount = this.cwhAmount + this.wflAmount;
  }

  /**
   * Copies the account number, IFSC code and PAN onto the row; bankDetails must not be null.
   */
  public void populateFinanceFields(PilotBankDetailsDto bankDetails) {
    this.bankAccount = bankDetails.getBankAccountNumber();
    this.bankIFSC = bankDetails.getIfscCode();
    this.panCardNumber = bankDetails.getPancardNumber();
  }

  /**
   * A null type or one not listed gives null; LOADING and WFL share the loading display type.
   */
  public static PilotBonusDisplayType getBonusTypeFromDetentionType(DetentionType detentionType) {
    if (null == detentionType) {
      return null;
    }
    switch (detentionType) {
      case LOADING:
      case WFL:
        return PilotBonusDisplayType.LOADING_DETENTION_BONUS;
      case UNLOADING:
        return PilotBonusDisplayType.UNLOADING_DETENTION_BONUS;
      case TOUCHING:
        return PilotBonusDisplayType.TOUCHING_DETENTION_BONUS;
      default:
        return null;
    }
  }

  public static boolean isBonusUIDValidForTripBonus(String bonusUID) {
    return isValidWithPrefix(bonusUID, TRIP_BONUS_PREFIX);
  }

  public static boolean isBonusUIDValidForDetentionBonus(String bonusUID) {
    return isValidWithPrefix(bonusUID, DETENTION_BONUS_PREFIX);
  }

  /**
   * A trip or detention bonus uid: the prefix followed by a numeric id.
   */
  public static boolean isBonusUIDValid(String bonusUID) {
    return isBonusUIDValidForTripBonus(bonusUID) || isBonusUIDValidForDetentionBonus(bonusUID);
  }

  /**
   * Epoch millis of a Joda time, or null for null.
   */
  private static Long millis(DateTime time) {
    return null != time ? time.getMillis() : null;
  }

  /**
   * Divides by 3600000 (60 × 60 × 1000) to get fractional hours; null stays null.
   */
  private static Double hours(Long millis) {
    return null != millis ? millis / 3600000D : null;
  }

  /**
   * True only when the uid has the prefix followed by at least one character and every such
   * character is a digit by Character.isDigit, which covers Unicode digits too. TB_42 passes; TB_,
   * TB_4a and null fail.
   */
  private static boolean isValidWithPrefix(String bonusUID, String prefix) {
    return null != bonusUID && bonusUID.startsWith(prefix) && bonusUID.length() > prefix.length()
        && bonusUID.substring(prefix.length()).chars().allMatch(Character::isDigit);
  }
}
