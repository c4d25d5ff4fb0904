/*
 * Describes a document attached to one trip, along with its task and component status; Lombok
 * supplies a builder, both constructors, accessors and toString.
 */
package com.dortavik.prime.billing.dto.audit;

import com.dortavik.prime.billing.enums.ComponentStatus;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class TripDocumentUpdateDTO {

  private Long tripId;
  private String taskId;
  private String documentUrl;
  private String authKey;
  private ComponentStatus componentStatus;

}
