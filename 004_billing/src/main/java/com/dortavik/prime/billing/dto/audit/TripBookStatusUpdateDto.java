/*
 * Holds one trip book status to be applied to a whole list of trip ids.
 */
package com.dortavik.prime.billing.dto.audit;

import com.dortavik.prime.billing.enums.TripBookStatus;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@ToString
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class TripBookStatusUpdateDto {

  /**
   * Several trips are covered by one request, and they all share the single status below.
   */
  List<Long> tripIds;
  TripBookStatus status;

}
