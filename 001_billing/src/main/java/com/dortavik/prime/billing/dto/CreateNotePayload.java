/*
 * Message payload adding a component id, change log ids, a decimal balance and a service type to
 * the BaseMessage fields, with Lombok-generated accessors, builder and constructors.
 */
package com.dortavik.prime.billing.dto;

import java.math.BigDecimal;
import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class CreateNotePayload extends BaseMessage {
  private String componentId;
  private List<Long> changeLogIds;
  private BigDecimal balance;
  private String serviceType;
}
