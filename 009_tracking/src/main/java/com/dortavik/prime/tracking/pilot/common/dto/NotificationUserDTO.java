/*
 * Contact details of a user to be notified.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import java.math.BigInteger;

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
public class NotificationUserDTO {

  private String firstName;
  private String email;
  /**
   * Stored as a number, so any leading zero or plus sign is lost.
   */
  private BigInteger contactNumber;

}
