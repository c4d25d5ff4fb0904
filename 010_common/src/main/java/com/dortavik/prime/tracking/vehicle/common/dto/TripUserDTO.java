/*
 * Mutable Lombok bean linking a trip id to one pilot's id, employee code, email, contact number
 * and first name.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import java.math.BigInteger;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Data Transfer Object holding the pilot details of a trip.
 */

@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class TripUserDTO {

  private BigInteger tripId;
  private BigInteger pilotId;
  private String empCode;
  private String email;
  /**
   * As a BigInteger, a leading zero or a plus sign in the number cannot be kept.
   */
  private BigInteger contactNo;
  private String firstName;

}
