/*
 * Carries the payload for one pilot notification as a set of nullable slots, one per notification
 * kind, plus the domain records a notification may refer to. Each constructor fills only the slot
 * or slots for its kind and leaves the rest null, so a reader can tell the kind by which slot is
 * non-null. Java overload resolution picks the constructor from the argument's static type. A type
 * with no dedicated constructor falls through to the generic one, which converts it into a POD
 * notification. No constructor sets the amount or e-way bill fields, so callers set them
 * afterwards through setters or direct assignment.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.common.dto.notification.LoadingUnloadingNotificationDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.MileageUstaadNotificationDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotActivityUnsDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotPenaltyNotificationDto;
import com.dortavik.prime.tracking.pilot.common.dto.events.PilotDrivingNotificationDto;
import com.dortavik.prime.tracking.pilot.common.dto.notification.AccountablePilotNotificationDto;
import com.dortavik.prime.tracking.pilot.common.dto.notification.ActivityAdvanceCreditDto;
import com.dortavik.prime.tracking.pilot.common.dto.notification.AdditionalFundNotificationDto;
import com.dortavik.prime.tracking.pilot.common.dto.notification.BeatRecommendNotificationDto;
import com.dortavik.prime.tracking.pilot.common.dto.notification.DutyAdvanceCreditDto;
import com.dortavik.prime.tracking.pilot.common.dto.notification.ExpenseApprovalCreditDto;
import com.dortavik.prime.tracking.pilot.common.dto.notification.ExpenseRejectionDto;
import com.dortavik.prime.tracking.pilot.common.dto.notification.PilotTripAdvanceNotificationDto;
import com.dortavik.prime.tracking.pilot.common.dto.notification.PodNotificationDto;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotTrip;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.leave.PilotLeave;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

/**
 * Lombok getters and setters cover every field. The private slots below are reachable only through
 * them, while the public ones can also be assigned directly.
 */
@Setter
@Getter
@NoArgsConstructor
public class NotificationDetailsDto {

  /**
   * Domain records used by activity, duty, trip and leave notifications; any combination may be
   * null, depending on the constructor used.
   */
  public PilotActivity pilotActivity;
  public PilotDuty pilotDuty;
  public PilotTrip pilotTrip;
  public PilotLeave pilotLeave;
  public PilotNewDutyDto pilotNewDutyDto;
  public PilotActivityUnsDto pilotActivityUnsDto;
  public PilotPenaltyNotificationDto pilotPenaltyNotificationDto;
  public PilotDrivingNotificationDto pilotDrivingNotificationDto;
  public MileageUstaadNotificationDto mileageUstaadNotificationDto;
  public PodNotificationDto podNotificationDto;
  public PilotTripAdvanceNotificationDto pilotTripAdvanceNotificationDto;
  public DutyAdvanceCreditDto dutyAdvanceCreditDto;
  public ActivityAdvanceCreditDto activityAdvanceCreditDto;
  public ExpenseRejectionDto expenseRejectionDto;
  public ExpenseApprovalCreditDto expenseApprovalCreditDto;
  public AccountablePilotNotificationDto accountablePilotNotificationDto;
  public AdditionalFundNotificationDto additionalFundNotificationDto;
  /**
   * No constructor sets this; a caller fills it through setAmount after construction.
   */
  private Double amount;
  private AutoAbsentDto autoAbsentDto;
  private LoadingUnloadingNotificationDto loadingUnloadingNotificationDto;
  private BeatRecommendNotificationDto beatRecommendNotificationDto;
  /**
   * With Lombok, these capitalised names yield accessors such as getEWayBillExpiryHoursLeft; no
   * constructor sets either field.
   */
  public Integer EWayBillExpiryHoursLeft;
  public String EWayBillNumber;

  /**
   * Used when a notification refers to an activity, a duty and a trip together; any of the three
   * may be passed as null.
   */
  public NotificationDetailsDto(PilotActivity pilotActivity, PilotDuty pilotDuty,
      PilotTrip pilotTrip) {
    this.pilotActivity = pilotActivity;
    this.pilotDuty = pilotDuty;
    this.pilotTrip = pilotTrip;
  }

  /**
   * Only the leave slot is set; the three assignments of null restate the default.
   */
  public NotificationDetailsDto(PilotLeave pilotLeave) {
    this.pilotActivity = null;
    this.pilotDuty = null;
    this.pilotTrip = null;
    this.pilotLeave = pilotLeave;
  }

  /**
   * Leave notification that also carries the duty the leave affects.
   */
  public NotificationDetailsDto(PilotLeave pilotLeave, PilotDuty pilotDuty) {
    this.pilotDuty = pilotDuty;
    this.pilotLeave = pilotLeave;
  }

  public NotificationDetailsDto(PilotActivityUnsDto pilotActivityUnsDto) {
    this.pilotActivity = null;
    this.pilotDuty = null;
    this.pilotTrip = null;
    this.pilotLeave = null;
    this.pilotActivityUnsDto = pilotActivityUnsDto;
  }

  public NotificationDetailsDto(PilotPenaltyNotificationDto notificationDto) {
    this.pilotPenaltyNotificationDto = notificationDto;
  }

  /**
   * Penalty notification tied to the activity that incurred it.
   */
  public NotificationDetailsDto(PilotPenaltyNotificationDto notificationDto,
      PilotActivity pilotActivity) {
    this.pilotPenaltyNotificationDto = notificationDto;
    this.pilotActivity = pilotActivity;
  }

  public NotificationDetailsDto(PilotDrivingNotificationDto drivingNotificationDto) {
    this.pilotDrivingNotificationDto = drivingNotificationDto;
  }

  public NotificationDetailsDto(MileageUstaadNotificationDto mileageUstaadNotificationDto) {
    this.mileageUstaadNotificationDto = mileageUstaadNotificationDto;
  }

  public NotificationDetailsDto(PodNotificationDto podNotificationDto) {
    this.podNotificationDto = podNotificationDto;
  }

  // Converts an arbitrary notification payload into a POD notification
  public <T> NotificationDetailsDto(T notificationDto) {
    // Chosen only when no typed overload matches the argument's static type, for example a
    // PilotNewDutyDto or a reference typed as Object. Jackson maps the argument's properties onto
    // PodNotificationDto, so every other slot stays null. convertValue throws
    // IllegalArgumentException if the properties cannot be mapped. Each call builds a new mapper
    // with default settings.
    ObjectMapper mapper = new ObjectMapper();
    this.podNotificationDto = mapper.convertValue(notificationDto, PodNotificationDto.class);
  }

  public NotificationDetailsDto(PilotTripAdvanceNotificationDto notificationDto) {
    this.pilotTripAdvanceNotificationDto = notificationDto;
  }

  public NotificationDetailsDto(ExpenseApprovalCreditDto expenseApprovalCreditDto) {
    this.expenseApprovalCreditDto = expenseApprovalCreditDto;
  }

  public NotificationDetailsDto(ExpenseRejectionDto expenseRejectionDto) {
    this.expenseRejectionDto = expenseRejectionDto;
  }

  public NotificationDetailsDto(DutyAdvanceCreditDto dutyAdvanceCreditDto) {
    this.dutyAdvanceCreditDto = dutyAdvanceCreditDto;
  }

  public NotificationDetailsDto(ActivityAdvanceCreditDto activityAdvanceCreditDto) {
    this.activityAdvanceCreditDto = activityAdvanceCreditDto;
  }

  public NotificationDetailsDto(
      AccountablePilotNotificationDto accountablePilotNotificationDto) {
    this.accountablePilotNotificationDto = accountablePilotNotificationDto;
  }

  public NotificationDetailsDto(
      AdditionalFundNotificationDto additionalFundNotificationDto) {
    this.additionalFundNotificationDto = additionalFundNotificationDto;
  }

  public NotificationDetailsDto(AutoAbsentDto absentDto) {
    this.autoAbsentDto = absentDto;
  }

  public NotificationDetailsDto(LoadingUnloadingNotificationDto loadingUnloadingNotificationDto) {
    this.loadingUnloadingNotificationDto = loadingUnloadingNotificationDto;
  }

  public NotificationDetailsDto(BeatRecommendNotificationDto beatRecommendNotificationDto) {
    this.beatRecommendNotificationDto = beatRecommendNotificationDto;
  }

  /**
   * Time window and start and end nodes of an automatically detected absence; the builder lets
   * callers set any subset and leaves the rest null.
   */
  @Getter
  @Setter
  @ToString
  @Builder
  @AllArgsConstructor
  @NoArgsConstructor
  public static class AutoAbsentDto {

    private DateTime startTimestamp;
    private DateTime endTimestamp;
    private NodeDto startNode;
    private NodeDto endNode;

  }
}
