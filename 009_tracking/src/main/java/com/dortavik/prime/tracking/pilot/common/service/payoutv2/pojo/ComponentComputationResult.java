package com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/** A component's amount in one transaction (null when nothing applies) and what is carried forward. */
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ComponentComputationResult {

  private Double amount;

  private List<CarryForwardInfo> carryForwardInfoList;
}
