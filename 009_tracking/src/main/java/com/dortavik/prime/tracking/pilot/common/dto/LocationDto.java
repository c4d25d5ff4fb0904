/*
 * Holds a named place with its latitude and longitude and a contact person and number. Lombok
 * generates the accessors, a builder and both constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class LocationDto {
  private String name;
  private Double latitude;
  private Double longitude;
  private String contactNumber;
  private String contactPerson;

}
