/*
 * Pairs a GR number with an LR date held as a Long; Lombok supplies accessors, a builder and both
 * constructors.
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
@AllArgsConstructor
@ToString
@NoArgsConstructor
public class GrNumberLrDateDto {

  private String grNumber;
  private Long lrDate;
}
