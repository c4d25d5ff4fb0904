/*
 * Pairs a node descriptor pair with its approved amount; ConstructorProperties names the all-args
 * constructor's parameters so deserializers such as Jackson can bind them by name.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import com.dortavik.prime.tracking.vehicle.common.dto.NodeDescriptorPairDTO;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"pairDTO", "approvedAmount"})))
public class TripApprovedAmountDTO {

  private NodeDescriptorPairDTO pairDTO;
  private Double approvedAmount;

}
