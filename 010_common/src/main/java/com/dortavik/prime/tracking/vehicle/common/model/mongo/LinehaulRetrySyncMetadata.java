/*
 * Mutable MongoDB document holding a payload string with its type for a journey, an error message,
 * a progress milestone and creation and update timestamps; plain getters and setters let callers
 * fill it step by step.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mongo;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "linehaulRetrySyncMetadata")
public class LinehaulRetrySyncMetadata {

  @Id
  private String id;
  /**
   * Stored as opaque text; payloadType is the only field here that says how to read it.
   */
  private String payload;
  private String payloadType;
  private Long journeyId;
  private String errorMessage;
  /**
   * Spring Data stores this enum by its constant name, so renaming a constant leaves existing
   * documents unreadable.
   */
  private Milestone milestone;
  private Long createdTimestamp;
  private Long updatedTimestamp;


  /**
   * Stages a record can be marked with; nothing here enforces moving through them in order.
   */
  public enum Milestone {
    INITIATED, PAYLOAD_PREPARED, COMPLETED
  }

  public String getId() {
    return id;
  }

  public String getPayload() {
    return payload;
  }

  public String getPayloadType() {
    return payloadType;
  }

  public Long getJourneyId() {
    return journeyId;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public Milestone getMilestone() {
    return milestone;
  }

  public Long getCreatedTimestamp() {
    return createdTimestamp;
  }

  public Long getUpdatedTimestamp() {
    return updatedTimestamp;
  }

  public void setId(String id) {
    this.id = id;
  }

  public void setPayload(String payload) {
    this.payload = payload;
  }

  public void setPayloadType(String payloadType) {
    this.payloadType = payloadType;
  }

  public void setJourneyId(Long journeyId) {
    this.journeyId = journeyId;
  }

  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }

  public void setMilestone(Milestone milestone) {
    this.milestone = milestone;
  }

  public void setCreatedTimestamp(Long createdTimestamp) {
    this.createdTimestamp = createdTimestamp;
  }

  public void setUpdatedTimestamp(Long updatedTimestamp) {
    this.updatedTimestamp = updatedTimestamp;
  }
}
