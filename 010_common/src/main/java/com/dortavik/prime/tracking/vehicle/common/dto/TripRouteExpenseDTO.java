/*
 * Pairs one NodeDescriptorPairDTO with a list of TripExpenseDTO entries in a mutable Lombok bean.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import com.dortavik.prime.tracking.vehicle.common.dto.NodeDescriptorPairDTO;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Data Transfer Object for Expense Data of Trip.
 */

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class TripRouteExpenseDTO {

  private NodeDescriptorPairDTO pairDTO;

  /**
   * The all-args constructor takes the pair first and then this list; it stays null after the
   * no-args constructor until it is set.
   */
  private List<TripExpenseDTO> tripExpenseList;

}
