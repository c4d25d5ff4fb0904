/*
 * Describes one address for display: city, display name, address text, a map link and phone
 * numbers.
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
@AllArgsConstructor
@NoArgsConstructor
@Builder
@ToString
public class CwhAddressDetailDto {

  private String city;

  private String displayName;

  private String address;

  private String googleMapLink;

  List<String> phoneNumbers;
}
