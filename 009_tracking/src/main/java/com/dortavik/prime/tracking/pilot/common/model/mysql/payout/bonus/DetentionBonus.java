/*
 * Stores one detention bonus as a row of the detention_bonus table, and Hibernate Envers records
 * each change as a revision. An instance is made in one of two ways: the trip-based constructor
 * fills pilot, trip, type, status and hold reason, while the builder or all-args constructor takes
 * values as given. updateValues then copies the timing, amount and pod details from a
 * PilotPayoutDetentionAllowance and reshapes the time window for WFL detentions. It reads
 * detentionType, so that field must be set first. equals, hashCode and toString cover all 33
 * declared fields, including the id and the non-persisted isPitstopUnsuitableForTat flag.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.payout.bonus;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.pilot.common.dto.payout.bonus.PilotBonusPayoutHoldReason;
import com.dortavik.prime.tracking.pilot.common.enums.payout.DetentionTimeSource;
import com.dortavik.prime.tracking.pilot.common.enums.payout.DetentionType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutStatus;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotTrip;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutDetentionAllowance;
import com.dortavik.prime.tracking.pilot.common.util.Constants;

import java.beans.ConstructorProperties;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.envers.Audited;
import org.joda.time.DateTime;

/**
 * Every field is a boxed type, so any of them may be null at the object level. The class checks
 * none of them except where a method reads one directly: the trip-based constructor reads
 * pilotTrip and holdReason, and updateValues reads detentionType.
 */
@Entity
@Audited
@Table(name = "detention_bonus")
public class DetentionBonus extends AbstractEntity {

  /**
   * Fixed value so that serialized instances stay readable across builds while the field layout
   * stays compatible; change it only to break that compatibility on purpose.
   */
  private static final long serialVersionUID = 1654060144763l;

  /**
   * The database assigns this on insert (IDENTITY), so it is null on a freshly built or
   * trip-constructed instance until the entity is persisted.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  /**
   * The trip-based constructor copies this from the PilotTrip; updateValues never changes it.
   */
  @Column(name = "pilot_id")
  private Long pilotId;

  /**
   * The trip-based constructor fills this from its vehicleTripId argument, so the parameter and
   * field names differ.
   */
  @Column(name = "vehicle_journey_id")
  private Long vehicleJourneyId;

  /**
   * Stored as the enum constant's name, so renaming a JourneyType constant would leave existing
   * rows unreadable.
   */
  @Column(name = "vehicle_journey_type")
  @Enumerated(EnumType.STRING)
  private JourneyType vehicleJourneyType;

  @Column(name = "pilot_trip_id")
  private Long pilotTripId;

  /**
   * The trip-based constructor fills this from its vntId argument.
   */
  @Column(name = "vehicle_node_tracking_id")
  private Long vehicleNodeTrackingId;

  /**
   * This field and nextActivityId are copied from the allowance by updateValues and are never
   * looked up or checked here.
   */
  @Column(name = "previous_activity_id")
  private Long previousActivityId;

  @Column(name = "next_activity_id")
  private Long nextActivityId;

  @Column(name = "next_activity_start_time")
  private DateTime nextActivityStartTime;

  /**
   * updateValues fills this from the allowance's final in time rather than a plain in time. For
   * WFL detentions it instead holds the allowance's finalCwhOutTime, which marks where that window
   * starts.
   */
  @Column(name = "cwh_in_time")
  private DateTime cwhInTime;

  /**
   * For WFL detentions updateValues sets this to the allowance's wflEndTime; for other types it is
   * the allowance's cwhOutTime.
   */
  @Column(name = "cwh_out_time")
  private DateTime cwhOutTime;

  /**
   * Matches cwhOutTime for WFL detentions, because both take wflEndTime; for other types it is
   * copied from the allowance as is.
   */
  @Column(name = "final_cwh_out_time")
  private DateTime finalCwhOutTime;

  /**
   * Each time-source column holds a text label for where the matching time came from. The WFL
   * branch of updateValues writes DetentionTimeSource.NEXT_ACTIVITY by name; other paths store
   * whatever string the allowance supplies.
   */
  @Column(name = "cwh_in_time_source")
  private String cwhInTimeSource;

  @Column(name = "cwh_out_time_source")
  private String cwhOutTimeSource;

  @Column(name = "final_cwh_out_time_source")
  private String finalCwhOutTimeSource;

  /**
   * Like wflTimeInMillis, this is a duration copied unchanged from the allowance; this class does
   * no arithmetic on either value.
   */
  @Column(name = "lul_time_in_millis")
  private Long lulTimeInMillis;

  @Column(name = "wfl_time_in_millis")
  private Long wflTimeInMillis;

  /**
   * updateValues copies this from the allowance; this class never computes or rounds it.
   */
  @Column(name = "detention_allowance_amount")
  private Double detentionAllowanceAmount;

  /**
   * Only the builder, the all-args constructor and the setter write this; updateValues and the
   * trip-based constructor leave it untouched.
   */
  @Column(name = "detention_metadata")
  private String detentionMetadata;

  /**
   * Stored as the enum name, like the other enum columns. updateValues branches on this value, so
   * it must be non-null before that call.
   */
  @Column(name = "detention_type")
  @Enumerated(EnumType.STRING)
  private DetentionType detentionType;

  /**
   * A plain string taken from the allowance's getTripRunningStatus, not an enum, so any value is
   * accepted and stored.
   */
  @Column(name = "detention_status")
  private String detentionStatus;

  /**
   * Like detentionMetadata, this is never written by updateValues or by the trip-based
   * constructor.
   */
  @Column(name = "merge_detention_id")
  private Long mergeDetentionId;

  @Column(name = "pilot_role")
  @Enumerated(EnumType.STRING)
  private PilotRole pilotRole;

  /**
   * This and the other pod fields below are all overwritten together by updateValues, nulls
   * included.
   */
  @Column(name = "pod_tracking_id")
  private Long podTrackingId;

  @Column(name = "pfn_id")
  private Long pfnId;

  @Column(name = "pod_uploaded_by")
  private Long podUploadedBy;

  @Column(name = "pod_uploaded_at_timestamp")
  private DateTime podUploadedAtTimestamp;

  /**
   * A Boolean, so null stays distinct from false; equals treats a null and a false value as
   * different.
   */
  @Column(name = "is_pod_approved")
  private Boolean isPodApproved;

  @Column(name = "ignore_millis")
  private Long ignoreMillis;

  /**
   * Set from the payoutStatus argument at construction. updateValues never changes it, so later
   * changes to an existing row go through setStatus.
   */
  @Column(name = "status")
  @Enumerated(EnumType.STRING)
  private PilotPayoutStatus status;

  /**
   * The trip-based constructor fills this with the hold reason's constant name: a reason constant
   * X becomes the string "X". A later setComments call overwrites it.
   */
  @Column(name = "comments")
  private String comments;

  /**
   * Copied from the allowance by updateValues; no other method here derives it.
   */
  @Column(name = "responsible_hub_id")
  private Long responsibleHubId;

  /**
   * Mapped to no column and not audited, so an entity read back from the database has null here
   * until updateValues, the setter or a constructor gives it a value. It still takes part in
   * equals, hashCode and toString.
   */
  @Transient
  private Boolean isPitstopUnsuitableForTat;

  /**
   * Builds a new, unsaved bonus for one pilot trip. pilotTrip and holdReason are dereferenced, so
   * a null for either throws NullPointerException; the other arguments may be null. Timing, amount
   * and pod fields stay null until updateValues is called.
   */
  public DetentionBonus(PilotTrip pilotTrip, DetentionType detentionType,
      Long vehicleTripId, JourneyType journeyType, Long vntId,
      PilotPayoutStatus payoutStatus, PilotBonusPayoutHoldReason holdReason) {
    this.pilotId = pilotTrip.getPilotId();
    this.pilotTripId = pilotTrip.getId();
    this.detentionType = detentionType;
    this.vehicleJourneyId = vehicleTripId;
    this.vehicleJourneyType = journeyType;
    this.status = payoutStatus;
    // Records Constants.SYSTEM_USER as both creator and last updater. The all-args constructor and
    // the builder leave these inherited fields untouched.
    this.createdBy = Constants.SYSTEM_USER;
    this.lastUpdatedBy = Constants.SYSTEM_USER;
    this.vehicleNodeTrackingId = vntId;
    // Stores the enum name, not the enum itself, because comments is a free-text column.
    this.comments = holdReason.name();
  }

  /**
   * Overwrites 22 fields with the allowance's values, nulls included, so a second call with
   * another allowance leaves only the second one's data. Identity, trip, journey, type, status,
   * comments, metadata and mergeDetentionId are not touched. The order matters: the generic copy
   * runs first and the WFL block then replaces the window, so moving the block above the copy
   * would undo it. A null detentionType makes the WFL check throw NullPointerException.
   */
  @JsonIgnore
  public void updateValues(PilotPayoutDetentionAllowance detentionAllowance) {
    this.nextActivityId = detentionAllowance.getNextActivityId();
    this.previousActivityId = detentionAllowance.getPreviousActivityId();
    // Takes the allowance's final in time and its source as this row's start.
    this.cwhInTime = detentionAllowance.getFinalCwhInTime();
    this.cwhInTimeSource = detentionAllowance.getFinalCwhInTimeSource();
    this.cwhOutTime = detentionAllowance.getCwhOutTime();
    this.cwhOutTimeSource = detentionAllowance.getCwhOutTimeSource();
    this.detentionAllowanceAmount = detentionAllowance.getDetentionAllowanceAmount();
    // The allowance's trip running status becomes this row's detentionStatus.
    this.detentionStatus = detentionAllowance.getTripRunningStatus();
    this.ignoreMillis = detentionAllowance.getIgnoreMillis();
    this.isPodApproved = detentionAllowance.getIsPodApproved();
    this.podTrackingId = detentionAllowance.getPodTrackingId();
    this.podUploadedAtTimestamp = detentionAllowance.getPodUploadedAtTimestamp();
    this.podUploadedBy = detentionAllowance.getPodUploadedBy();
    this.pfnId = detentionAllowance.getPfnId();
    this.lulTimeInMillis = detentionAllowance.getLulTimeInMillis();
    this.wflTimeInMillis = detentionAllowance.getWflTimeInMillis();
    this.pilotRole = detentionAllowance.getPilotRole();
    this.nextActivityStartTime = detentionAllowance.getNextActivityStartTime();
    // This copy and the one for its source are later replaced for WFL detentions.
    this.finalCwhOutTime = detentionAllowance.getFinalCwhOutTime();
    this.finalCwhOutTimeSource = detentionAllowance.getFinalCwhOutTimeSource();
    this.responsibleHubId = detentionAllowance.getResponsibleHubId();
    // Also copies the transient flag. Saving and reloading the entity drops it, so code that needs
    // the flag after a reload must call updateValues again or use the setter.
    this.isPitstopUnsuitableForTat = detentionAllowance.getIsPitstopUnsuitableForTat();

    // For WFL detentions the window is shifted: it starts at the allowance's final out time and
    // ends at wflEndTime. Example: a final out time of 10:00 and a wflEndTime of 12:30 give
    // cwhInTime 10:00 and both cwhOutTime and finalCwhOutTime 12:30, with both out sources set to
    // NEXT_ACTIVITY.
    if (detentionType.equals(DetentionType.WFL)) {
      // Uses the allowance's final out time and its source as the in time, replacing the values
      // copied above.
      this.cwhInTime = detentionAllowance.getFinalCwhOutTime();
      this.cwhInTimeSource = detentionAllowance.getFinalCwhOutTimeSource();
      this.cwhOutTime = detentionAllowance.getWflEndTime();
      // Records by enum name that this end time came from the next activity; the same label goes
      // on both out-time sources below.
      this.cwhOutTimeSource = DetentionTimeSource.NEXT_ACTIVITY.name();
      this.finalCwhOutTime = detentionAllowance.getWflEndTime();
      this.finalCwhOutTimeSource = DetentionTimeSource.NEXT_ACTIVITY.name();
    }
  }

  /**
   * Each call returns a fresh builder whose fields are all null.
   */
  public static DetentionBonusBuilder builder() {
    return new DetentionBonusBuilder();
  }

  /**
   * Lists every declared field through its getter, the transient flag included. Inherited fields
   * such as createdBy are not shown.
   */
  @Override
  public String toString() {
    return "DetentionBonus(id=" + this.getId() + ", pilotId=" + this.getPilotId()
        + ", vehicleJourneyId=" + this.getVehicleJourneyId() + ", vehicleJourneyType="
        + this.getVehicleJourneyType() + ", pilotTripId=" + this.getPilotTripId()
        + ", vehicleNodeTrackingId=" + this.getVehicleNodeTrackingId()
        + ", previousActivityId=" + this.getPreviousActivityId() + ", nextActivityId="
        + this.getNextActivityId() + ", nextActivityStartTime=" + this
        .getNextActivityStartTime()
        + ", cwhInTime=" + this.getCwhInTime() + ", cwhOutTime=" + this.getCwhOutTime()
        + ", finalCwhOutTime=" + this.getFinalCwhOutTime() + ", cwhInTimeSource="
        + this.getCwhInTimeSource() + ", cwhOutTimeSource=" + this.getCwhOutTimeSource()
        + ", finalCwhOutTimeSource=" + this.getFinalCwhOutTimeSource()
        + ", lulTimeInMillis=" + this.getLulTimeInMillis() + ", wflTimeInMillis=" + this
        .getWflTimeInMillis()
        + ", detentionAllowanceAmount=" + this.getDetentionAllowanceAmount()
        + ", detentionMetadata=" + this.getDetentionMetadata() + ", detentionType="
        + this.getDetentionType() + ", detentionStatus=" + this.getDetentionStatus()
        + ", mergeDetentionId=" + this.getMergeDetentionId() + ", pilotRole="
        + this.getPilotRole() + ", podTrackingId=" + this.getPodTrackingId() + ", pfnId="
        + this.getPfnId() + ", podUploadedBy=" + this.getPodUploadedBy()
        + ", podUploadedAtTimestamp=" + this.getPodUploadedAtTimestamp()
        + ", isPodApproved=" + this.getIsPodApproved() + ", ignoreMillis=" + this
        .getIgnoreMillis()
        + ", status=" + this.getStatus() + ", comments=" + this.getComments()
        + ", responsibleHubId=" + this.getResponsibleHubId()
        + ", isPitstopUnsuitableForTat=" + this.getIsPitstopUnsuitableForTat() + ")";
  }

  /**
   * JPA needs this constructor to create instances when loading rows. Hibernate then fills the
   * mapped fields and leaves the transient flag null.
   */
  public DetentionBonus() {}

  /**
   * Each getter and setter below reads or writes its field directly, with no copying or checks.
   * Joda DateTime values are immutable, so sharing the returned instances cannot change this
   * entity.
   */
  public Long getId() {
    return this.id;
  }

  public Long getPilotId() {
    return this.pilotId;
  }

  public Long getVehicleJourneyId() {
    return this.vehicleJourneyId;
  }

  public JourneyType getVehicleJourneyType() {
    return this.vehicleJourneyType;
  }

  public Long getPilotTripId() {
    return this.pilotTripId;
  }

  public Long getVehicleNodeTrackingId() {
    return this.vehicleNodeTrackingId;
  }

  public Long getPreviousActivityId() {
    return this.previousActivityId;
  }

  public Long getNextActivityId() {
    return this.nextActivityId;
  }

  public DateTime getNextActivityStartTime() {
    return this.nextActivityStartTime;
  }

  public DateTime getCwhInTime() {
    return this.cwhInTime;
  }

  public DateTime getCwhOutTime() {
    return this.cwhOutTime;
  }

  public DateTime getFinalCwhOutTime() {
    return this.finalCwhOutTime;
  }

  public String getCwhInTimeSource() {
    return this.cwhInTimeSource;
  }

  public String getCwhOutTimeSource() {
    return this.cwhOutTimeSource;
  }

  public String getFinalCwhOutTimeSource() {
    return this.finalCwhOutTimeSource;
  }

  public Long getLulTimeInMillis() {
    return this.lulTimeInMillis;
  }

  public Long getWflTimeInMillis() {
    return this.wflTimeInMillis;
  }

  public Double getDetentionAllowanceAmount() {
    return this.detentionAllowanceAmount;
  }

  public String getDetentionMetadata() {
    return this.detentionMetadata;
  }

  /**
   * Returns null on instances made by the no-arg constructor, or by a builder that never set
   * detentionType; updateValues then throws on such an instance.
   */
  public DetentionType getDetentionType() {
    return this.detentionType;
  }

  public String getDetentionStatus() {
    return this.detentionStatus;
  }

  public Long getMergeDetentionId() {
    return this.mergeDetentionId;
  }

  public PilotRole getPilotRole() {
    return this.pilotRole;
  }

  public Long getPodTrackingId() {
    return this.podTrackingId;
  }

  public Long getPfnId() {
    return this.pfnId;
  }

  public Long getPodUploadedBy() {
    return this.podUploadedBy;
  }

  public DateTime getPodUploadedAtTimestamp() {
    return this.podUploadedAtTimestamp;
  }

  public Boolean getIsPodApproved() {
    return this.isPodApproved;
  }

  public Long getIgnoreMillis() {
    return this.ignoreMillis;
  }

  public PilotPayoutStatus getStatus() {
    return this.status;
  }

  public String getComments() {
    return this.comments;
  }

  public Long getResponsibleHubId() {
    return this.responsibleHubId;
  }

  public Boolean getIsPitstopUnsuitableForTat() {
    return this.isPitstopUnsuitableForTat;
  }

  /**
   * Ids normally come from the database on insert. Changing the id also changes the results of
   * equals and hashCode, because both include it.
   */
  public void setId(final Long id) {
    this.id = id;
  }

  public void setPilotId(final Long pilotId) {
    this.pilotId = pilotId;
  }

  public void setVehicleJourneyId(final Long vehicleJourneyId) {
    this.vehicleJourneyId = vehicleJourneyId;
  }

  public void setVehicleJourneyType(final JourneyType vehicleJourneyType) {
    this.vehicleJourneyType = vehicleJourneyType;
  }

  public void setPilotTripId(final Long pilotTripId) {
    this.pilotTripId = pilotTripId;
  }

  public void setVehicleNodeTrackingId(final Long vehicleNodeTrackingId) {
    this.vehicleNodeTrackingId = vehicleNodeTrackingId;
  }

  public void setPreviousActivityId(final Long previousActivityId) {
    this.previousActivityId = previousActivityId;
  }

  public void setNextActivityId(final Long nextActivityId) {
    this.nextActivityId = nextActivityId;
  }

  public void setNextActivityStartTime(final DateTime nextActivityStartTime) {
    this.nextActivityStartTime = nextActivityStartTime;
  }

  public void setCwhInTime(final DateTime cwhInTime) {
    this.cwhInTime = cwhInTime;
  }

  public void setCwhOutTime(final DateTime cwhOutTime) {
    this.cwhOutTime = cwhOutTime;
  }

  public void setFinalCwhOutTime(final DateTime finalCwhOutTime) {
    this.finalCwhOutTime = finalCwhOutTime;
  }

  public void setCwhInTimeSource(final String cwhInTimeSource) {
    this.cwhInTimeSource = cwhInTimeSource;
  }

  public void setCwhOutTimeSource(final String cwhOutTimeSource) {
    this.cwhOutTimeSource = cwhOutTimeSource;
  }

  public void setFinalCwhOutTimeSource(final String finalCwhOutTimeSource) {
    this.finalCwhOutTimeSource = finalCwhOutTimeSource;
  }

  public void setLulTimeInMillis(final Long lulTimeInMillis) {
    this.lulTimeInMillis = lulTimeInMillis;
  }

  public void setWflTimeInMillis(final Long wflTimeInMillis) {
    this.wflTimeInMillis = wflTimeInMillis;
  }

  public void setDetentionAllowanceAmount(final Double detentionAllowanceAmount) {
    this.detentionAllowanceAmount = detentionAllowanceAmount;
  }

  public void setDetentionMetadata(final String detentionMetadata) {
    this.detentionMetadata = detentionMetadata;
  }

  /**
   * Set this before calling updateValues, because the WFL window is applied only during that call.
   * Changing the type afterwards does not reshape times that were already copied.
   */
  public void setDetentionType(final DetentionType detentionType) {
    this.detentionType = detentionType;
  }

  public void setDetentionStatus(final String detentionStatus) {
    this.detentionStatus = detentionStatus;
  }

  public void setMergeDetentionId(final Long mergeDetentionId) {
    this.mergeDetentionId = mergeDetentionId;
  }

  public void setPilotRole(final PilotRole pilotRole) {
    this.pilotRole = pilotRole;
  }

  public void setPodTrackingId(final Long podTrackingId) {
    this.podTrackingId = podTrackingId;
  }

  public void setPfnId(final Long pfnId) {
    this.pfnId = pfnId;
  }

  public void setPodUploadedBy(final Long podUploadedBy) {
    this.podUploadedBy = podUploadedBy;
  }

  public void setPodUploadedAtTimestamp(final DateTime podUploadedAtTimestamp) {
    this.podUploadedAtTimestamp = podUploadedAtTimestamp;
  }

  public void setIsPodApproved(final Boolean isPodApproved) {
    this.isPodApproved = isPodApproved;
  }

  public void setIgnoreMillis(final Long ignoreMillis) {
    this.ignoreMillis = ignoreMillis;
  }

  /**
   * When the transaction commits, each persisted change made through these setters becomes a new
   * Envers revision of the row.
   */
  public void setStatus(final PilotPayoutStatus status) {
    this.status = status;
  }

  public void setComments(final String comments) {
    this.comments = comments;
  }

  public void setResponsibleHubId(final Long responsibleHubId) {
    this.responsibleHubId = responsibleHubId;
  }

  /**
   * Changing this flag alters equals and hashCode, but the value is never written to the table.
   */
  public void setIsPitstopUnsuitableForTat(final Boolean isPitstopUnsuitableForTat) {
    this.isPitstopUnsuitableForTat = isPitstopUnsuitableForTat;
  }

  /**
   * Names each parameter in order so that java.beans-based tools and Jackson can map properties
   * onto this constructor. The list must keep the same order as the parameters, or values of the
   * same type land in the wrong fields without any error.
   */
  @ConstructorProperties(
      {"id", "pilotId", "vehicleJourneyId", "vehicleJourneyType", "pilotTripId",
          "vehicleNodeTrackingId", "previousActivityId", "nextActivityId",
          "nextActivityStartTime", "cwhInTime", "cwhOutTime", "finalCwhOutTime",
          "cwhInTimeSource", "cwhOutTimeSource", "finalCwhOutTimeSource", "lulTimeInMillis",
          "wflTimeInMillis", "detentionAllowanceAmount", "detentionMetadata", "detentionType",
          "detentionStatus", "mergeDetentionId", "pilotRole", "podTrackingId", "pfnId",
          "podUploadedBy", "podUploadedAtTimestamp", "isPodApproved", "ignoreMillis", "status",
          "comments", "responsibleHubId", "isPitstopUnsuitableForTat"})
  public DetentionBonus(final Long id, final Long pilotId, final Long vehicleJourneyId,
      final JourneyType vehicleJourneyType, final Long pilotTripId,
      final Long vehicleNodeTrackingId, final Long previousActivityId,
      final Long nextActivityId, final DateTime nextActivityStartTime,
      final DateTime cwhInTime, final DateTime cwhOutTime, final DateTime finalCwhOutTime,
      final String cwhInTimeSource, final String cwhOutTimeSource,
      final String finalCwhOutTimeSource, final Long lulTimeInMillis,
      final Long wflTimeInMillis, final Double detentionAllowanceAmount,
      final String detentionMetadata, final DetentionType detentionType,
      final String detentionStatus, final Long mergeDetentionId,
      final PilotRole pilotRole, final Long podTrackingId, final Long pfnId,
      final Long podUploadedBy, final DateTime podUploadedAtTimestamp,
      final Boolean isPodApproved, final Long ignoreMillis, final PilotPayoutStatus status,
      final String comments, final Long responsibleHubId,
      final Boolean isPitstopUnsuitableForTat) {
    // Assigns every field one-to-one. Unlike the trip-based constructor it sets no audit users and
    // applies no WFL adjustment, so the caller supplies window times exactly as they should be
    // stored.
    this.id = id;
    this.pilotId = pilotId;
    this.vehicleJourneyId = vehicleJourneyId;
    this.vehicleJourneyType = vehicleJourneyType;
    this.pilotTripId = pilotTripId;
    this.vehicleNodeTrackingId = vehicleNodeTrackingId;
    this.previousActivityId = previousActivityId;
    this.nextActivityId = nextActivityId;
    this.nextActivityStartTime = nextActivityStartTime;
    this.cwhInTime = cwhInTime;
    this.cwhOutTime = cwhOutTime;
    this.finalCwhOutTime = finalCwhOutTime;
    this.cwhInTimeSource = cwhInTimeSource;
    this.cwhOutTimeSource = cwhOutTimeSource;
    this.finalCwhOutTimeSource = finalCwhOutTimeSource;
    this.lulTimeInMillis = lulTimeInMillis;
    this.wflTimeInMillis = wflTimeInMillis;
    this.detentionAllowanceAmount = detentionAllowanceAmount;
    this.detentionMetadata = detentionMetadata;
    this.detentionType = detentionType;
    this.detentionStatus = detentionStatus;
    this.mergeDetentionId = mergeDetentionId;
    this.pilotRole = pilotRole;
    this.podTrackingId = podTrackingId;
    this.pfnId = pfnId;
    this.podUploadedBy = podUploadedBy;
    this.podUploadedAtTimestamp = podUploadedAtTimestamp;
    this.isPodApproved = isPodApproved;
    this.ignoreMillis = ignoreMillis;
    this.status = status;
    this.comments = comments;
    this.responsibleHubId = responsibleHubId;
    this.isPitstopUnsuitableForTat = isPitstopUnsuitableForTat;
  }

  /**
   * Compares all 33 declared fields and treats two nulls as equal; inherited AbstractEntity fields
   * are not compared. Because id is included, an unsaved copy no longer equals the saved instance
   * once the database has assigned that instance an id.
   */
  @Override
  public boolean equals(final Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof DetentionBonus)) {
      return false;
    }
    final DetentionBonus other = (DetentionBonus) o;
    // Also asks the other object, so a subclass that overrides canEqual can refuse equality with a
    // plain DetentionBonus and keep the relation symmetric.
    if (!other.canEqual((Object) this)) {
      return false;
    }
    final Object this$id = this.getId();
    final Object other$id = other.getId();
    // The null-aware pattern used for every field below: null matches only null, and otherwise the
    // field's own equals decides.
    if (this$id == null ? other$id != null : !this$id.equals(other$id)) {
      return false;
    }
    final Object this$pilotId = this.getPilotId();
    final Object other$pilotId = other.getPilotId();
    if (this$pilotId == null ? other$pilotId != null : !this$pilotId.equals(other$pilotId)) {
      return false;
    }
    final Object this$vehicleJourneyId = this.getVehicleJourneyId();
    final Object other$vehicleJourneyId = other.getVehicleJourneyId();
    if (this$vehicleJourneyId == null ? other$vehicleJourneyId != null
        : !this$vehicleJourneyId.equals(other$vehicleJourneyId)) {
      return false;
    }
    final Object this$vehicleJourneyType = this.getVehicleJourneyType();
    final Object other$vehicleJourneyType = other.getVehicleJourneyType();
    if (this$vehicleJourneyType == null ? other$vehicleJourneyType != null
        : !this$vehicleJourneyType.equals(other$vehicleJourneyType)) {
      return false;
    }
    final Object this$pilotTripId = this.getPilotTripId();
    final Object other$pilotTripId = other.getPilotTripId();
    if (this$pilotTripId == null ? other$pilotTripId != null
        : !this$pilotTripId.equals(other$pilotTripId)) {
      return false;
    }
    final Object this$vehicleNodeTrackingId = this.getVehicleNodeTrackingId();
    final Object other$vehicleNodeTrackingId = other.getVehicleNodeTrackingId();
    if (this$vehicleNodeTrackingId == null ? other$vehicleNodeTrackingId != null
        : !this$vehicleNodeTrackingId.equals(other$vehicleNodeTrackingId)) {
      return false;
    }
    final Object this$previousActivityId = this.getPreviousActivityId();
    final Object other$previousActivityId = other.getPreviousActivityId();
    if (this$previousActivityId == null ? other$previousActivityId != null
        : !this$previousActivityId.equals(other$previousActivityId)) {
      return false;
    }
    final Object this$nextActivityId = this.getNextActivityId();
    final Object other$nextActivityId = other.getNextActivityId();
    if (this$nextActivityId == null ? other$nextActivityId != null
        : !this$nextActivityId.equals(other$nextActivityId)) {
      return false;
    }
    final Object this$nextActivityStartTime = this.getNextActivityStartTime();
    final Object other$nextActivityStartTime = other.getNextActivityStartTime();
    if (this$nextActivityStartTime == null ? other$nextActivityStartTime != null
        : !this$nextActivityStartTime.equals(other$nextActivityStartTime)) {
      return false;
    }
    // Joda's DateTime.equals compares chronology as well as the instant, so the same moment held
    // in two time zones counts as different here.
    final Object this$cwhInTime = this.getCwhInTime();
    final Object other$cwhInTime = other.getCwhInTime();
    if (this$cwhInTime == null ? other$cwhInTime != null
        : !this$cwhInTime.equals(other$cwhInTime)) {
      return false;
    }
    final Object this$cwhOutTime = this.getCwhOutTime();
    final Object other$cwhOutTime = other.getCwhOutTime();
    if (this$cwhOutTime == null ? other$cwhOutTime != null
        : !this$cwhOutTime.equals(other$cwhOutTime)) {
      return false;
    }
    final Object this$finalCwhOutTime = this.getFinalCwhOutTime();
    final Object other$finalCwhOutTime = other.getFinalCwhOutTime();
    if (this$finalCwhOutTime == null ? other$finalCwhOutTime != null
        : !this$finalCwhOutTime.equals(other$finalCwhOutTime)) {
      return false;
    }
    final Object this$cwhInTimeSource = this.getCwhInTimeSource();
    final Object other$cwhInTimeSource = other.getCwhInTimeSource();
    if (this$cwhInTimeSource == null ? other$cwhInTimeSource != null
        : !this$cwhInTimeSource.equals(other$cwhInTimeSource)) {
      return false;
    }
    final Object this$cwhOutTimeSource = this.getCwhOutTimeSource();
    final Object other$cwhOutTimeSource = other.getCwhOutTimeSource();
    if (this$cwhOutTimeSource == null ? other$cwhOutTimeSource != null
        : !this$cwhOutTimeSource.equals(other$cwhOutTimeSource)) {
      return false;
    }
    final Object this$finalCwhOutTimeSource = this.getFinalCwhOutTimeSource();
    final Object other$finalCwhOutTimeSource = other.getFinalCwhOutTimeSource();
    if (this$finalCwhOutTimeSource == null ? other$finalCwhOutTimeSource != null
        : !this$finalCwhOutTimeSource.equals(other$finalCwhOutTimeSource)) {
      return false;
    }
    final Object this$lulTimeInMillis = this.getLulTimeInMillis();
    final Object other$lulTimeInMillis = other.getLulTimeInMillis();
    if (this$lulTimeInMillis == null ? other$lulTimeInMillis != null
        : !this$lulTimeInMillis.equals(other$lulTimeInMillis)) {
      return false;
    }
    final Object this$wflTimeInMillis = this.getWflTimeInMillis();
    final Object other$wflTimeInMillis = other.getWflTimeInMillis();
    if (this$wflTimeInMillis == null ? other$wflTimeInMillis != null
        : !this$wflTimeInMillis.equals(other$wflTimeInMillis)) {
      return false;
    }
    // Double.equals compares bit patterns, so 0.0 and -0.0 differ here while NaN equals NaN.
    final Object this$detentionAllowanceAmount = this.getDetentionAllowanceAmount();
    final Object other$detentionAllowanceAmount = other.getDetentionAllowanceAmount();
    if (this$detentionAllowanceAmount == null ? other$detentionAllowanceAmount != null
        : !this$detentionAllowanceAmount.equals(other$detentionAllowanceAmount)) {
      return false;
    }
    final Object this$detentionMetadata = this.getDetentionMetadata();
    final Object other$detentionMetadata = other.getDetentionMetadata();
    if (this$detentionMetadata == null ? other$detentionMetadata != null
        : !this$detentionMetadata.equals(other$detentionMetadata)) {
      return false;
    }
    final Object this$detentionType = this.getDetentionType();
    final Object other$detentionType = other.getDetentionType();
    if (this$detentionType == null ? other$detentionType != null
        : !this$detentionType.equals(other$detentionType)) {
      return false;
    }
    final Object this$detentionStatus = this.getDetentionStatus();
    final Object other$detentionStatus = other.getDetentionStatus();
    if (this$detentionStatus == null ? other$detentionStatus != null
        : !this$detentionStatus.equals(other$detentionStatus)) {
      return false;
    }
    final Object this$mergeDetentionId = this.getMergeDetentionId();
    final Object other$mergeDetentionId = other.getMergeDetentionId();
    if (this$mergeDetentionId == null ? other$mergeDetentionId != null
        : !this$mergeDetentionId.equals(other$mergeDetentionId)) {
      return false;
    }
    final Object this$pilotRole = this.getPilotRole();
    final Object other$pilotRole = other.getPilotRole();
    if (this$pilotRole == null ? other$pilotRole != null
        : !this$pilotRole.equals(other$pilotRole)) {
      return false;
    }
    final Object this$podTrackingId = this.getPodTrackingId();
    final Object other$podTrackingId = other.getPodTrackingId();
    if (this$podTrackingId == null ? other$podTrackingId != null
        : !this$podTrackingId.equals(other$podTrackingId)) {
      return false;
    }
    final Object this$pfnId = this.getPfnId();
    final Object other$pfnId = other.getPfnId();
    if (this$pfnId == null ? other$pfnId != null : !this$pfnId.equals(other$pfnId)) {
      return false;
    }
    final Object this$podUploadedBy = this.getPodUploadedBy();
    final Object other$podUploadedBy = other.getPodUploadedBy();
    if (this$podUploadedBy == null ? other$podUploadedBy != null
        : !this$podUploadedBy.equals(other$podUploadedBy)) {
      return false;
    }
    final Object this$podUploadedAtTimestamp = this.getPodUploadedAtTimestamp();
    final Object other$podUploadedAtTimestamp = other.getPodUploadedAtTimestamp();
    if (this$podUploadedAtTimestamp == null ? other$podUploadedAtTimestamp != null
        : !this$podUploadedAtTimestamp.equals(other$podUploadedAtTimestamp)) {
      return false;
    }
    final Object this$isPodApproved = this.getIsPodApproved();
    final Object other$isPodApproved = other.getIsPodApproved();
    if (this$isPodApproved == null ? other$isPodApproved != null
        : !this$isPodApproved.equals(other$isPodApproved)) {
      return false;
    }
    final Object this$ignoreMillis = this.getIgnoreMillis();
    final Object other$ignoreMillis = other.getIgnoreMillis();
    if (this$ignoreMillis == null ? other$ignoreMillis != null
        : !this$ignoreMillis.equals(other$ignoreMillis)) {
      return false;
    }
    final Object this$status = this.getStatus();
    final Object other$status = other.getStatus();
    if (this$status == null ? other$status != null : !this$status.equals(other$status)) {
      return false;
    }
    final Object this$comments = this.getComments();
    final Object other$comments = other.getComments();
    if (this$comments == null ? other$comments != null : !this$comments.equals(other$comments)) {
      return false;
    }
    final Object this$responsibleHubId = this.getResponsibleHubId();
    final Object other$responsibleHubId = other.getResponsibleHubId();
    if (this$responsibleHubId == null ? other$responsibleHubId != null
        : !this$responsibleHubId.equals(other$responsibleHubId)) {
      return false;
    }
    // The transient flag is compared too, so an entity reloaded from the table, where the flag is
    // null, may not equal the instance that was saved with the flag set.
    final Object this$isPitstopUnsuitableForTat = this.getIsPitstopUnsuitableForTat();
    final Object other$isPitstopUnsuitableForTat = other.getIsPitstopUnsuitableForTat();
    if (this$isPitstopUnsuitableForTat == null ? other$isPitstopUnsuitableForTat != null
        : !this$isPitstopUnsuitableForTat.equals(other$isPitstopUnsuitableForTat)) {
      return false;
    }
    // Reached only when every field matched.
    return true;
  }

  /**
   * Subclasses that add state can override this to refuse equality with plain instances; it must
   * stay consistent with equals.
   */
  protected boolean canEqual(final Object other) {
    return other instanceof DetentionBonus;
  }

  /**
   * Combines the same fields as equals, in the same order, so equal objects hash equally. The hash
   * changes whenever any field changes, including when the id is assigned on insert. An instance
   * put in a HashSet, or used as a HashMap key, and then saved or modified can no longer be found
   * there.
   */
  @Override
  public int hashCode() {
    // Each step computes result = result * 59 + fieldHash, using 43 for a null field; int overflow
    // simply wraps. Example: with id and pilotId both null, result goes 1, then 1*59+43 = 102,
    // then 102*59+43 = 6061.
    final int PRIME = 59;
    int result = 1;
    final Object $id = this.getId();
    result = result * PRIME + ($id == null ? 43 : $id.hashCode());
    final Object $pilotId = this.getPilotId();
    result = result * PRIME + ($pilotId == null ? 43 : $pilotId.hashCode());
    final Object $vehicleJourneyId = this.getVehicleJourneyId();
    result = result * PRIME + ($vehicleJourneyId == null ? 43 : $vehicleJourneyId.hashCode());
    final Object $vehicleJourneyType = this.getVehicleJourneyType();
    result =
        result * PRIME + ($vehicleJourneyType == null ? 43 : $vehicleJourneyType.hashCode());
    final Object $pilotTripId = this.getPilotTripId();
    result = result * PRIME + ($pilotTripId == null ? 43 : $pilotTripId.hashCode());
    final Object $vehicleNodeTrackingId = this.getVehicleNodeTrackingId();
    result = result * PRIME
        + ($vehicleNodeTrackingId == null ? 43 : $vehicleNodeTrackingId.hashCode());
    final Object $previousActivityId = this.getPreviousActivityId();
    result = result * PRIME + ($previousActivityId == null ? 43 : $previousActivityId.hashCode());
    final Object $nextActivityId = this.getNextActivityId();
    result = result * PRIME + ($nextActivityId == null ? 43 : $nextActivityId.hashCode());
    final Object $nextActivityStartTime = this.getNextActivityStartTime();
    result = result * PRIME
        + ($nextActivityStartTime == null ? 43 : $nextActivityStartTime.hashCode());
    final Object $cwhInTime = this.getCwhInTime();
    result = result * PRIME + ($cwhInTime == null ? 43 : $cwhInTime.hashCode());
    final Object $cwhOutTime = this.getCwhOutTime();
    result = result * PRIME + ($cwhOutTime == null ? 43 : $cwhOutTime.hashCode());
    final Object $finalCwhOutTime = this.getFinalCwhOutTime();
    result = result * PRIME + ($finalCwhOutTime == null ? 43 : $finalCwhOutTime.hashCode());
    final Object $cwhInTimeSource = this.getCwhInTimeSource();
    result = result * PRIME + ($cwhInTimeSource == null ? 43 : $cwhInTimeSource.hashCode());
    final Object $cwhOutTimeSource = this.getCwhOutTimeSource();
    result = result * PRIME + ($cwhOutTimeSource == null ? 43 : $cwhOutTimeSource.hashCode());
    final Object $finalCwhOutTimeSource = this.getFinalCwhOutTimeSource();
    result = result * PRIME
        + ($finalCwhOutTimeSource == null ? 43 : $finalCwhOutTimeSource.hashCode());
    final Object $lulTimeInMillis = this.getLulTimeInMillis();
    result = result * PRIME + ($lulTimeInMillis == null ? 43 : $lulTimeInMillis.hashCode());
    final Object $wflTimeInMillis = this.getWflTimeInMillis();
    result = result * PRIME + ($wflTimeInMillis == null ? 43 : $wflTimeInMillis.hashCode());
    final Object $detentionAllowanceAmount = this.getDetentionAllowanceAmount();
    result = result * PRIME
        + ($detentionAllowanceAmount == null ? 43 : $detentionAllowanceAmount.hashCode());
    final Object $detentionMetadata = this.getDetentionMetadata();
    result = result * PRIME + ($detentionMetadata == null ? 43 : $detentionMetadata.hashCode());
    // Enum hash codes are identity-based, so the final value differs between JVM runs; it should
    // not be stored or compared across processes.
    final Object $detentionType = this.getDetentionType();
    result = result * PRIME + ($detentionType == null ? 43 : $detentionType.hashCode());
    final Object $detentionStatus = this.getDetentionStatus();
    result = result * PRIME + ($detentionStatus == null ? 43 : $detentionStatus.hashCode());
    final Object $mergeDetentionId = this.getMergeDetentionId();
    result = result * PRIME + ($mergeDetentionId == null ? 43 : $mergeDetentionId.hashCode());
    final Object $pilotRole = this.getPilotRole();
    result = result * PRIME + ($pilotRole == null ? 43 : $pilotRole.hashCode());
    final Object $podTrackingId = this.getPodTrackingId();
    result = result * PRIME + ($podTrackingId == null ? 43 : $podTrackingId.hashCode());
    final Object $pfnId = this.getPfnId();
    result = result * PRIME + ($pfnId == null ? 43 : $pfnId.hashCode());
    final Object $podUploadedBy = this.getPodUploadedBy();
    result = result * PRIME + ($podUploadedBy == null ? 43 : $podUploadedBy.hashCode());
    final Object $podUploadedAtTimestamp = this.getPodUploadedAtTimestamp();
    result = result * PRIME
        + ($podUploadedAtTimestamp == null ? 43 : $podUploadedAtTimestamp.hashCode());
    final Object $isPodApproved = this.getIsPodApproved();
    result = result * PRIME + ($isPodApproved == null ? 43 : $isPodApproved.hashCode());
    final Object $ignoreMillis = this.getIgnoreMillis();
    result = result * PRIME + ($ignoreMillis == null ? 43 : $ignoreMillis.hashCode());
    final Object $status = this.getStatus();
    result = result * PRIME + ($status == null ? 43 : $status.hashCode());
    final Object $comments = this.getComments();
    result = result * PRIME + ($comments == null ? 43 : $comments.hashCode());
    final Object $responsibleHubId = this.getResponsibleHubId();
    result = result * PRIME + ($responsibleHubId == null ? 43 : $responsibleHubId.hashCode());
    final Object $isPitstopUnsuitableForTat = this.getIsPitstopUnsuitableForTat();
    result = result * PRIME + ($isPitstopUnsuitableForTat == null ? 43 : $isPitstopUnsuitableForTat
        .hashCode());
    return result;
  }

  /**
   * Collects values one field at a time and passes them to the all-args constructor in build(). It
   * does no validation and can be reused: each build() produces a separate entity from the current
   * values.
   */
  public static class DetentionBonusBuilder {

    private Long id;
    private Long pilotId;
    private Long vehicleJourneyId;
    private JourneyType vehicleJourneyType;
    private Long pilotTripId;
    private Long vehicleNodeTrackingId;
    private Long previousActivityId;
    private Long nextActivityId;
    private DateTime nextActivityStartTime;
    private DateTime cwhInTime;
    private DateTime cwhOutTime;
    private DateTime finalCwhOutTime;
    private String cwhInTimeSource;
    private String cwhOutTimeSource;
    private String finalCwhOutTimeSource;
    private Long lulTimeInMillis;
    private Long wflTimeInMillis;
    private Double detentionAllowanceAmount;
    private String detentionMetadata;
    private DetentionType detentionType;
    private String detentionStatus;
    private Long mergeDetentionId;
    private PilotRole pilotRole;
    private Long podTrackingId;
    private Long pfnId;
    private Long podUploadedBy;
    private DateTime podUploadedAtTimestamp;
    private Boolean isPodApproved;
    private Long ignoreMillis;
    private PilotPayoutStatus status;
    private String comments;
    private Long responsibleHubId;
    private Boolean isPitstopUnsuitableForTat;

    /**
     * Package-private, so code outside this package reaches the builder only through
     * DetentionBonus.builder().
     */
    DetentionBonusBuilder() {}

    /**
     * Every method below stores its value and returns this builder for chaining; calling one twice
     * for the same field keeps the later value.
     */
    public DetentionBonusBuilder id(final Long id) {
      this.id = id;
      return this;
    }

    public DetentionBonusBuilder pilotId(final Long pilotId) {
      this.pilotId = pilotId;
      return this;
    }

    public DetentionBonusBuilder vehicleJourneyId(final Long vehicleJourneyId) {
      this.vehicleJourneyId = vehicleJourneyId;
      return this;
    }

    public DetentionBonusBuilder vehicleJourneyType(final JourneyType vehicleJourneyType) {
      this.vehicleJourneyType = vehicleJourneyType;
      return this;
    }

    public DetentionBonusBuilder pilotTripId(final Long pilotTripId) {
      this.pilotTripId = pilotTripId;
      return this;
    }

    public DetentionBonusBuilder vehicleNodeTrackingId(final Long vehicleNodeTrackingId) {
      this.vehicleNodeTrackingId = vehicleNodeTrackingId;
      return this;
    }

    public DetentionBonusBuilder previousActivityId(final Long previousActivityId) {
      this.previousActivityId = previousActivityId;
      return this;
    }

    public DetentionBonusBuilder nextActivityId(final Long nextActivityId) {
      this.nextActivityId = nextActivityId;
      return this;
    }

    public DetentionBonusBuilder nextActivityStartTime(final DateTime nextActivityStartTime) {
      this.nextActivityStartTime = nextActivityStartTime;
      return this;
    }

    public DetentionBonusBuilder cwhInTime(final DateTime cwhInTime) {
      this.cwhInTime = cwhInTime;
      return this;
    }

    public DetentionBonusBuilder cwhOutTime(final DateTime cwhOutTime) {
      this.cwhOutTime = cwhOutTime;
      return this;
    }

    public DetentionBonusBuilder finalCwhOutTime(final DateTime finalCwhOutTime) {
      this.finalCwhOutTime = finalCwhOutTime;
      return this;
    }

    public DetentionBonusBuilder cwhInTimeSource(final String cwhInTimeSource) {
      this.cwhInTimeSource = cwhInTimeSource;
      return this;
    }

    public DetentionBonusBuilder cwhOutTimeSource(final String cwhOutTimeSource) {
      this.cwhOutTimeSource = cwhOutTimeSource;
      return this;
    }

    public DetentionBonusBuilder finalCwhOutTimeSource(final String finalCwhOutTimeSource) {
      this.finalCwhOutTimeSource = finalCwhOutTimeSource;
      return this;
    }

    public DetentionBonusBuilder lulTimeInMillis(final Long lulTimeInMillis) {
      this.lulTimeInMillis = lulTimeInMillis;
      return this;
    }

    public DetentionBonusBuilder wflTimeInMillis(final Long wflTimeInMillis) {
      this.wflTimeInMillis = wflTimeInMillis;
      return this;
    }

    public DetentionBonusBuilder detentionAllowanceAmount(final Double detentionAllowanceAmount) {
      this.detentionAllowanceAmount = detentionAllowanceAmount;
      return this;
    }

    public DetentionBonusBuilder detentionMetadata(final String detentionMetadata) {
      this.detentionMetadata = detentionMetadata;
      return this;
    }

    /**
     * Set this here, or later through setDetentionType, before calling updateValues on the built
     * entity.
     */
    public DetentionBonusBuilder detentionType(final DetentionType detentionType) {
      this.detentionType = detentionType;
      return this;
    }

    public DetentionBonusBuilder detentionStatus(final String detentionStatus) {
      this.detentionStatus = detentionStatus;
      return this;
    }

    public DetentionBonusBuilder mergeDetentionId(final Long mergeDetentionId) {
      this.mergeDetentionId = mergeDetentionId;
      return this;
    }

    public DetentionBonusBuilder pilotRole(final PilotRole pilotRole) {
      this.pilotRole = pilotRole;
      return this;
    }

    public DetentionBonusBuilder podTrackingId(final Long podTrackingId) {
      this.podTrackingId = podTrackingId;
      return this;
    }

    public DetentionBonusBuilder pfnId(final Long pfnId) {
      this.pfnId = pfnId;
      return this;
    }

    public DetentionBonusBuilder podUploadedBy(final Long podUploadedBy) {
      this.podUploadedBy = podUploadedBy;
      return this;
    }

    public DetentionBonusBuilder podUploadedAtTimestamp(final DateTime podUploadedAtTimestamp) {
      this.podUploadedAtTimestamp = podUploadedAtTimestamp;
      return this;
    }

    public DetentionBonusBuilder isPodApproved(final Boolean isPodApproved) {
      this.isPodApproved = isPodApproved;
      return this;
    }

    public DetentionBonusBuilder ignoreMillis(final Long ignoreMillis) {
      this.ignoreMillis = ignoreMillis;
      return this;
    }

    public DetentionBonusBuilder status(final PilotPayoutStatus status) {
      this.status = status;
      return this;
    }

    public DetentionBonusBuilder comments(final String comments) {
      this.comments = comments;
      return this;
    }

    public DetentionBonusBuilder responsibleHubId(final Long responsibleHubId) {
      this.responsibleHubId = responsibleHubId;
      return this;
    }

    public DetentionBonusBuilder isPitstopUnsuitableForTat(final Boolean isPitstopUnsuitableForTat) {
      this.isPitstopUnsuitableForTat = isPitstopUnsuitableForTat;
      return this;
    }

    /**
     * Passes the fields in the exact parameter order of the all-args constructor. Adding a field
     * means updating this call, that constructor and its ConstructorProperties list together.
     * Fields never set arrive as null, and id stays null until the database assigns one.
     */
    public DetentionBonus build() {
      return new DetentionBonus(this.id, this.pilotId, this.vehicleJourneyId,
          this.vehicleJourneyType, this.pilotTripId, this.vehicleNodeTrackingId,
          this.previousActivityId, this.nextActivityId, this.nextActivityStartTime,
          this.cwhInTime, this.cwhOutTime, this.finalCwhOutTime, this.cwhInTimeSource,
          this.cwhOutTimeSource, this.finalCwhOutTimeSource, this.lulTimeInMillis,
          this.wflTimeInMillis, this.detentionAllowanceAmount, this.detentionMetadata,
          this.detentionType, this.detentionStatus, this.mergeDetentionId, this.pilotRole,
          this.podTrackingId, this.pfnId, this.podUploadedBy, this.podUploadedAtTimestamp,
          this.isPodApproved, this.ignoreMillis, this.status, this.comments,
          this.responsibleHubId, this.isPitstopUnsuitableForTat);
    }

    /**
     * Reads the builder's own fields directly, so it shows what build() would pass at this moment.
     */
    @Override
    public String toString() {
      return "DetentionBonus.DetentionBonusBuilder(id=" + this.id + ", pilotId=" + this
          .pilotId
          + ", vehicleJourneyId=" + this.vehicleJourneyId + ", vehicleJourneyType="
          + this.vehicleJourneyType + ", pilotTripId=" + this.pilotTripId
          + ", vehicleNodeTrackingId=" + this.vehicleNodeTrackingId
          + ", previousActivityId=" + this.previousActivityId + ", nextActivityId="
          + this.nextActivityId + ", nextActivityStartTime=" + this.nextActivityStartTime
          + ", cwhInTime=" + this.cwhInTime + ", cwhOutTime=" + this.cwhOutTime
          + ", finalCwhOutTime=" + this.finalCwhOutTime + ", cwhInTimeSource=" + this
          .cwhInTimeSource
          + ", cwhOutTimeSource=" + this.cwhOutTimeSource + ", finalCwhOutTimeSource=" + this
          .finalCwhOutTimeSource
          + ", lulTimeInMillis=" + this.lulTimeInMillis + ", wflTimeInMillis=" + this
          .wflTimeInMillis
          + ", detentionAllowanceAmount=" + this.detentionAllowanceAmount
          + ", detentionMetadata=" + this.detentionMetadata + ", detentionType=" + this
          .detentionType
          + ", detentionStatus=" + this.detentionStatus + ", mergeDetentionId=" + this
          .mergeDetentionId
          + ", pilotRole=" + this.pilotRole + ", podTrackingId=" + this.podTrackingId
          + ", pfnId=" + this.pfnId + ", podUploadedBy=" + this.podUploadedBy
          + ", podUploadedAtTimestamp=" + this.podUploadedAtTimestamp + ", isPodApproved="
          + this.isPodApproved
          + ", ignoreMillis=" + this.ignoreMillis + ", status=" + this.status + ", comments="
          + this.comments + ", responsibleHubId=" + this.responsibleHubId
          + ", isPitstopUnsuitableForTat=" + this.isPitstopUnsuitableForTat + ")";
    }
  }
}
