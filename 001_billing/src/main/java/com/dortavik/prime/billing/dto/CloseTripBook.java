/*
 * Holds a closed trip message on top of BaseMessage: a vehicle number, a journey id, two
 * timestamps and four lists. Each field is read and written through a plain getter and setter with
 * no checks.
 */
package com.dortavik.prime.billing.dto;

import java.util.List;

import lombok.ToString;

/**
 * Lombok builds toString from this class's own fields only, so by default the text leaves out
 * fields inherited from BaseMessage.
 */
@ToString
public class CloseTripBook extends BaseMessage {

  private String vehicleNumber;

  private Long journeyId;

  private Long placedTimestamp;

  private Long closedTimestamp;

  /**
   * Setters keep the caller's list reference and getters return that same reference, so outside
   * changes to a list show up here. Any list may be null.
   */
  private List<Long> cwhIds;

  private List<String> cwhCodes;

  private List<Long> cwhInTimestamps;

  private List<Long> cwhOutTimestamps;

  public String getVehicleNumber() {
    return vehicleNumber;
  }

  public Long getJourneyId() {
    return journeyId;
  }

  public Long getPlacedTimestamp() {
    return placedTimestamp;
  }

  public Long getClosedTimestamp() {
    return closedTimestamp;
  }

  public List<Long> getCwhIds() {
    return cwhIds;
  }

  public List<String> getCwhCodes() {
    return cwhCodes;
  }

  public List<Long> getCwhInTimestamps() {
    return cwhInTimestamps;
  }

  public List<Long> getCwhOutTimestamps() {
    return cwhOutTimestamps;
  }

  public void setVehicleNumber(String vehicleNumber) {
    this.vehicleNumber = vehicleNumber;
  }

  public void setJourneyId(Long journeyId) {
    this.journeyId = journeyId;
  }

  public void setPlacedTimestamp(Long placedTimestamp) {
    this.placedTimestamp = placedTimestamp;
  }

  public void setClosedTimestamp(Long closedTimestamp) {
    this.closedTimestamp = closedTimestamp;
  }

  public void setCwhIds(List<Long> cwhIds) {
    this.cwhIds = cwhIds;
  }

  public void setCwhCodes(List<String> cwhCodes) {
    this.cwhCodes = cwhCodes;
  }

  public void setCwhInTimestamps(List<Long> cwhInTimestamps) {
    this.cwhInTimestamps = cwhInTimestamps;
  }

  public void setCwhOutTimestamps(List<Long> cwhOutTimestamps) {
    this.cwhOutTimestamps = cwhOutTimestamps;
  }
}
