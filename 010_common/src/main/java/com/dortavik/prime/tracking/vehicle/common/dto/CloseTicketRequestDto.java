/*
 * Wraps a list of generator id strings. The field has no access modifier, so other packages reach
 * it only through the Lombok accessors.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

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
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class CloseTicketRequestDto {
  List<String> generatorIdList;
}
