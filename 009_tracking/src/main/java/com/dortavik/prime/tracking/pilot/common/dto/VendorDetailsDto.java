/*
 * Describes a vendor with its codes, fuel and leave preferences, name and admin contact, read from
 * JSON that may carry extra properties.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class VendorDetailsDto {
  private Long id;

  @NotNull(message = "Vendor Code cannot be Empty")
  private String vendorCode;
  @NotNull(message = "Compass Vendor Code cannot be empty")
  private String compassVendorCode;
  private String fuelPreference;
  private String leavePreference;
  private String vendorName;
  private String pocAdminPhoneNumber;
  private String pocAdminName;
}
