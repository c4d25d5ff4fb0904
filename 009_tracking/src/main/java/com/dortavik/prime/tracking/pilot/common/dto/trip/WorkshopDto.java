/*
 * Describes a workshop location: id, name, coordinates as boxed Doubles that stay null unless set,
 * and address. It can be built through Lombok's builder.
 */
package com.dortavik.prime.tracking.pilot.common.dto.trip;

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
@NoArgsConstructor
@AllArgsConstructor
public class WorkshopDto {

  private Long locationId;
  private String name;
  private Double latitude;
  private Double longitude;
  private String address;

}
