/*
 * Bounds a plan search by creation time, as Long values matching PlanDto's createdAt.
 */
package com.dortavik.prime.billing.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class PlanFilterRequestDto {

  private Long createdFrom;
  private Long createdTo;
}
