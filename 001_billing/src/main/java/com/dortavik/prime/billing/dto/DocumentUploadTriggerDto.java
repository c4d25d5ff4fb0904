/*
 * Carries one document's details within a journey as a message, inheriting from BaseMessage;
 * Lombok generates the accessors, a builder and the no-argument and all-argument constructors.
 */
package com.dortavik.prime.billing.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class DocumentUploadTriggerDto extends BaseMessage {
  private String journeyId;
  private Long documentId;
  private String documentUrl;
  private String documentName;
  private String documentDescription;
  /**
   * These flags are Boolean objects rather than primitives, so they start as null when built
   * without a value.
   */
  private Boolean hasBeenApproved;
  private Boolean hasBeenDispatched;
  private Boolean hasBeenReceived;
  private Long approvedTimestamp;
  private Long dispatchedTimestamp;
  private Long receivedTimestamp;
  private Boolean isEnhancedCopy;
  private String grNumber;
}
