/*
 * Declares the shared base for a family of interval records that Jackson reads and writes
 * polymorphically. Each subclass returns one fixed PCIntervalType from getIntervalType. That value
 * is written as the intervalType property, and on read it selects the subclass from the table
 * below. getUid joins the type and the common fields with a slash to form a string key, and
 * subclasses may append more parts to it.
 */
package com.dortavik.prime.tracking.pilot.common.dto.continuum;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.dortavik.prime.tracking.pilot.common.enums.continuum.PCIntervalType;
import com.dortavik.prime.tracking.pilot.common.enums.erp.OnBoardingType;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * EXISTING_PROPERTY means the type id is the intervalType value that getIntervalType already
 * writes, so no extra id field is added on output.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "intervalType", visible = true)
@JsonSubTypes({
    // For a record to read back as the same class, the name given here must equal what that
    // class's getIntervalType returns.
    @JsonSubTypes.Type(value = ActiveInterval.class, name = "ACTIVE"),
    @JsonSubTypes.Type(value = ActivityInterval.class, name = "ACTIVITY"),
    @JsonSubTypes.Type(value = ActivityWaitInterval.class, name = "ACTIVITY_WAIT"),
    @JsonSubTypes.Type(value = AwayRestInterval.class, name = "AWAY_REST"),
    @JsonSubTypes.Type(value = DutyInterval.class, name = "DUTY"),
    @JsonSubTypes.Type(value = DutyNotGivenInterval.class, name = "DUTY_NOT_GIVEN"),
    @JsonSubTypes.Type(value = HomeNodeInterval.class, name = "HOME_NODE"),
    @JsonSubTypes.Type(value = LeaveInterval.class, name = "LEAVE"),
    @JsonSubTypes.Type(value = OnBoardingInterval.class, name = "ON_BOARDING_TYPE"),
    @JsonSubTypes.Type(value = PenaltyInterval.class, name = "PENALTY"),
    @JsonSubTypes.Type(value = PostDutyHomeRestInterval.class, name = "POST_DUTY_HOME_REST"),
    @JsonSubTypes.Type(value = UnknownInterval.class, name = "UNKNOWN"),
    @JsonSubTypes.Type(value = InActiveInterval.class, name = "IN_ACTIVE")
})
@JsonIgnoreProperties(value = {"separator"})
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
public abstract class AbstractInterval implements Serializable {

  private static final long serialVersionUID = 9055580025678984244L;
  // This separator joins every uid part and also ends the uid; DutyNotGivenInterval appends its
  // extra part after it.
  private static final String SEPARATOR = "/";
  private Long id;
  private Long homeNodeId;
  private OnBoardingType onBoardingType;
  private Boolean active;
  private Boolean skip;

  public static String getSEPARATOR() {
    return SEPARATOR;
  }

  // Null fields appear as "null" through string concatenation, so an interval with id 12,
  // homeNodeId 5, no on-boarding type and active true gives "<type>/12/5/null/true/". skip is not
  // included, so intervals that differ only in skip share a uid.
  @JsonIgnore
  public String getUid() {
    return getIntervalType() + SEPARATOR + getId()
        + SEPARATOR + getHomeNodeId() + SEPARATOR
        + getOnBoardingType() + SEPARATOR + getActive() + SEPARATOR;
  }

  public abstract PCIntervalType getIntervalType();
}
