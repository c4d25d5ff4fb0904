/*
 * Holds one commodity as an id plus its text, with Lombok generating accessors, toString and
 * constructors.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class CommodityDto {

  private Long id;

  private String commodity;
}
