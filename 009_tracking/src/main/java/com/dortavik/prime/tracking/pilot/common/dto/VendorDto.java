/*
 * Carries just a vendor's code and name, with a Lombok builder and accessors, and tolerates
 * unknown JSON properties.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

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
@JsonIgnoreProperties(ignoreUnknown = true)
public class VendorDto {
  private String vendorCode;
  private String vendorName;
}
