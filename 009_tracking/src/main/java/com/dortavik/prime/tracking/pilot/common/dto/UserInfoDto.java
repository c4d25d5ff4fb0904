/*
 * Holds a user's contact, designation, vendor code, pilot flag and id, and ignores unknown JSON
 * fields when deserializing.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserInfoDto {
  private String phoneNumber;
  private String name;
  private String email;
  private String designation;
  private String vendorCode;
  /**
   * Lombok names these accessors isPilot() and setPilot(), so JSON binding sees the property as
   * pilot; absent values stay false.
   */
  private boolean isPilot;
  private Integer userId;
}
