/*
 * Pairs a single NodeDescriptorDTO with one LoadingUnloadingExpenseDTO in a mutable Lombok bean;
 * the all-args constructor takes the node first, then the expense.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import com.dortavik.prime.tracking.vehicle.common.dto.NodeDescriptorDTO;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Data Transfer Object for Loading Unloading charge Data of trip
 */

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class TripRouteLoadingUnloadingExpenseDTO {

  private NodeDescriptorDTO nodeDTO;

  private LoadingUnloadingExpenseDTO loadingUnloadingExpenseDTO;
}
