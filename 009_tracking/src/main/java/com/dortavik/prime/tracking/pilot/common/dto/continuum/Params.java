/*
 * Bundles the inputs for one pilot: the originating BulkParams, the User, a start and end
 * DateTime, an ordered list of duty ids, lookup maps over duties, activities, plans, distances and
 * detentions, leave and penalty lists, and maps keyed by DateTime pairs. It holds no logic, and
 * every field is written only through its setter and read back through its getter. There is no
 * constructor or default, so any field read before it is set returns null. Lists and maps are
 * shared by reference, so a change made after setting is seen by every holder of this object.
 */
package com.dortavik.prime.tracking.pilot.common.dto.continuum;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.enums.DetentionType;
import com.dortavik.prime.tracking.pilot.common.enums.erp.OnBoardingType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotPenalty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.model.mysql.leave.PilotLeave;
import com.dortavik.prime.tracking.pilot.common.util.Pair;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class Params {

  private BulkParams params;

  private User pilot;

  /**
   * Boxed Long, so null means unset; unboxing it into a long before a value is set throws
   * NullPointerException.
   */
  private Long defaultNodeId;

  private OnBoardingType defaultOnBoardingType;

  private Long prevDutyId;

  /**
   * Joda DateTime is immutable, so sharing the reference is harmless; nothing here checks that the
   * start comes before the end.
   */
  private DateTime startTimestamp;

  private DateTime endTimestamp;

  /**
   * The list keeps the caller's order, which dutyMap does not provide; an id listed here may still
   * be missing from dutyMap, where get returns null.
   */
  private List<Long> orderedDutyIds;

  private Map<Long, PilotDuty> dutyMap;

  /**
   * Keyed by PilotActivity objects rather than ids, so in a hash-based map a lookup succeeds only
   * if PilotActivity's equals and hashCode match the stored key. Changing a field those methods
   * use after insertion can make the entry unreachable.
   */
  private Map<PilotActivity, List<PilotActivityPlan>> planMap;

  private Map<Long, Long> dutyRestMillisMap;

  private Map<Long, Long> dutyToPrevDutyIdMap;

  private List<PilotLeave> leaves;

  private Map<Long, Long> activityRestMillis;

  private List<PilotPenalty> penalties;

  private Map<Long, List<PilotActivity>> dutyIdToActivityMap;

  private Map<Long, Long> activityPlanIdToDistanceInMMap;

  private Map<Long, PilotDuty> penaltyDutyMap;

  private Map<Long, Double> activityIdToActualDistanceMap;

  private Map<Long, DetentionType> detentionMap;

  private PilotDuty lastDuty;

  private List<Pair<DateTime, DateTime>> activeList;

  /**
   * If Pair compares its members with equals, a key must hold equal DateTime values. Joda compares
   * the instant and the chronology with its zone, so 10:00 UTC and 12:00 at UTC+2 are different
   * keys.
   */
  private Map<Pair<DateTime, DateTime>, OnBoardingType> onBoardingTypeMap;

  /**
   * Same key rule as onBoardingTypeMap; a missing pair yields null, which throws if unboxed to
   * long.
   */
  private Map<Pair<DateTime, DateTime>, Long> homeNodeIdMap;

  public BulkParams getParams() {
    return params;
  }

  public User getPilot() {
    return pilot;
  }

  public Long getDefaultNodeId() {
    return defaultNodeId;
  }

  public OnBoardingType getDefaultOnBoardingType() {
    return defaultOnBoardingType;
  }

  public Long getPrevDutyId() {
    return prevDutyId;
  }

  public DateTime getStartTimestamp() {
    return startTimestamp;
  }

  public DateTime getEndTimestamp() {
    return endTimestamp;
  }

  public List<Long> getOrderedDutyIds() {
    return orderedDutyIds;
  }

  /**
   * Returns the live map rather than a copy, so adding or removing entries changes this object's
   * state.
   */
  public Map<Long, PilotDuty> getDutyMap() {
    return dutyMap;
  }

  public Map<PilotActivity, List<PilotActivityPlan>> getPlanMap() {
    return planMap;
  }

  public Map<Long, Long> getDutyRestMillisMap() {
    return dutyRestMillisMap;
  }

  public Map<Long, Long> getDutyToPrevDutyIdMap() {
    return dutyToPrevDutyIdMap;
  }

  public List<PilotLeave> getLeaves() {
    return leaves;
  }

  public Map<Long, Long> getActivityRestMillis() {
    return activityRestMillis;
  }

  public List<PilotPenalty> getPenalties() {
    return penalties;
  }

  public Map<Long, List<PilotActivity>> getDutyIdToActivityMap() {
    return dutyIdToActivityMap;
  }

  public Map<Long, Long> getActivityPlanIdToDistanceInMMap() {
    return activityPlanIdToDistanceInMMap;
  }

  public Map<Long, PilotDuty> getPenaltyDutyMap() {
    return penaltyDutyMap;
  }

  public Map<Long, Double> getActivityIdToActualDistanceMap() {
    return activityIdToActualDistanceMap;
  }

  public Map<Long, DetentionType> getDetentionMap() {
    return detentionMap;
  }

  public PilotDuty getLastDuty() {
    return lastDuty;
  }

  public List<Pair<DateTime, DateTime>> getActiveList() {
    return activeList;
  }

  public Map<Pair<DateTime, DateTime>, OnBoardingType> getOnBoardingTypeMap() {
    return onBoardingTypeMap;
  }

  public Map<Pair<DateTime, DateTime>, Long> getHomeNodeIdMap() {
    return homeNodeIdMap;
  }

  /**
   * Like every setter here, stores the argument itself with no copy or null check, so passing null
   * clears the field.
   */
  public void setParams(final BulkParams params) {
    this.params = params;
  }

  public void setPilot(final User pilot) {
    this.pilot = pilot;
  }

  public void setDefaultNodeId(final Long defaultNodeId) {
    this.defaultNodeId = defaultNodeId;
  }

  public void setDefaultOnBoardingType(final OnBoardingType defaultOnBoardingType) {
    this.defaultOnBoardingType = defaultOnBoardingType;
  }

  public void setPrevDutyId(final Long prevDutyId) {
    this.prevDutyId = prevDutyId;
  }

  public void setStartTimestamp(final DateTime startTimestamp) {
    this.startTimestamp = startTimestamp;
  }

  public void setEndTimestamp(final DateTime endTimestamp) {
    this.endTimestamp = endTimestamp;
  }

  /**
   * Stored as given, so later edits by the caller or by any reader of getOrderedDutyIds change
   * what everyone sees.
   */
  public void setOrderedDutyIds(final List<Long> orderedDutyIds) {
    this.orderedDutyIds = orderedDutyIds;
  }

  public void setDutyMap(final Map<Long, PilotDuty> dutyMap) {
    this.dutyMap = dutyMap;
  }

  public void setPlanMap(final Map<PilotActivity, List<PilotActivityPlan>> planMap) {
    this.planMap = planMap;
  }

  public void setDutyRestMillisMap(final Map<Long, Long> dutyRestMillisMap) {
    this.dutyRestMillisMap = dutyRestMillisMap;
  }

  public void setDutyToPrevDutyIdMap(final Map<Long, Long> dutyToPrevDutyIdMap) {
    this.dutyToPrevDutyIdMap = dutyToPrevDutyIdMap;
  }

  public void setLeaves(final List<PilotLeave> leaves) {
    this.leaves = leaves;
  }

  public void setActivityRestMillis(final Map<Long, Long> activityRestMillis) {
    this.activityRestMillis = activityRestMillis;
  }

  public void setPenalties(final List<PilotPenalty> penalties) {
    this.penalties = penalties;
  }

  public void setDutyIdToActivityMap(final Map<Long, List<PilotActivity>> dutyIdToActivityMap) {
    this.dutyIdToActivityMap = dutyIdToActivityMap;
  }

  public void setActivityPlanIdToDistanceInMMap(final Map<Long, Long> activityPlanIdToDistanceInMMap) {
    this.activityPlanIdToDistanceInMMap = activityPlanIdToDistanceInMMap;
  }

  public void setPenaltyDutyMap(final Map<Long, PilotDuty> penaltyDutyMap) {
    this.penaltyDutyMap = penaltyDutyMap;
  }

  public void setActivityIdToActualDistanceMap(final Map<Long, Double> activityIdToActualDistanceMap) {
    this.activityIdToActualDistanceMap = activityIdToActualDistanceMap;
  }

  public void setDetentionMap(final Map<Long, DetentionType> detentionMap) {
    this.detentionMap = detentionMap;
  }

  public void setLastDuty(final PilotDuty lastDuty) {
    this.lastDuty = lastDuty;
  }

  public void setActiveList(final List<Pair<DateTime, DateTime>> activeList) {
    this.activeList = activeList;
  }

  public void setOnBoardingTypeMap(final Map<Pair<DateTime, DateTime>, OnBoardingType> onBoardingTypeMap) {
    this.onBoardingTypeMap = onBoardingTypeMap;
  }

  /**
   * Replaces the whole map; no entries carry over from the previous one.
   */
  public void setHomeNodeIdMap(final Map<Pair<DateTime, DateTime>, Long> homeNodeIdMap) {
    this.homeNodeIdMap = homeNodeIdMap;
  }
}
