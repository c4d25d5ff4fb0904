/*
 * Mutable Lombok holder pairing a trip book status with a count and revenue, built empty or from
 * all three fields in declared order.
 */
package com.dortavik.prime.billing.dto;

import com.dortavik.prime.billing.enums.TripBookStatus;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class TripBookSummaryByStatusDto {

  private TripBookStatus tripBookStatus;
  private long count;
  /**
   * Stays null after the no-argument constructor, unlike count, which defaults to zero.
   */
  private BigDecimal revenue;

}
