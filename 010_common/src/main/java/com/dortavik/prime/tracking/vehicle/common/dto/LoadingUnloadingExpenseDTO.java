/*
 * Holds one node's loading or unloading expense data as a mutable bean. Lombok generates getters,
 * setters, an all-args constructor, a no-args constructor and a builder, so an instance can be
 * built in one fluent call or filled field by field.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.LoadingUnloadingType;
import com.dortavik.prime.tracking.vehicle.common.enums.ChargeType;
import com.dortavik.prime.tracking.vehicle.common.enums.UnitName;
import com.dortavik.prime.tracking.pilot.common.pojo.vehicletracking.CwhExpense;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class LoadingUnloadingExpenseDTO {

  private Long nodeId;

  private NodeType nodeType;

  private String nodeName;

  /**
   * When a builder call never sets charges, it starts at 0.0 instead of null. The other Double
   * fields have no default, so they stay null unless they are set.
   */
  @Builder.Default
  private Double charges = 0.0;

  private Double indentTripCharge;

  private Double dataPortalCharge;

  private LoadingUnloadingType loadingUnloadingType;

  private UnitName unitName;

  private ChargeType chargeType;

  private Long journeyId;

  private Double lrCharges;

  private Boolean isReimbursed;

  private Boolean isPaidByDortavik;

  private Double approvedAmount;

  private List<CwhExpense> cwhExpenseList;

  private String loadingUnloadingChargeability;

  private String cwhType;

  private Long vntId;


}
