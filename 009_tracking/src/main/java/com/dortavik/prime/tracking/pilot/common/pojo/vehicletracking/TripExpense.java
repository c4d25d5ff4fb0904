/*
 * Holds one trip expense as a mutable record: its type, several recorded amounts, warehouse and
 * charge details, flags, ticket links and nested per-warehouse expenses. Lombok generates getters,
 * setters, a builder and no-argument and all-argument constructors, so it can be filled field by
 * field or in one builder chain.
 */
package com.dortavik.prime.tracking.pilot.common.pojo.vehicletracking;

import com.dortavik.prime.tracking.pilot.common.enums.vehicle.ExpenseType;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.LoadingUnloadingType;
import com.dortavik.prime.tracking.pilot.common.enums.vehicletracking.ChargeType;
import com.dortavik.prime.tracking.pilot.common.enums.vehicletracking.UnitName;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Builder
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class TripExpense {

  private Long expenseId;
  private ExpenseType expenseType;
  private Double approvedAmount;
  private Double indentTripAmount;
  private Double dataPortalAmount;
  private Double podAmount;
  private Boolean isPaidByDortavik;
  private Double approvedCashAmount;
  private Double actualAmount;
  private Long cwhId;
  private String cwhName;
  private ChargeType chargeType;
  private LoadingUnloadingType loadingUnloadingType;
  private UnitName unitName;
  private Boolean isReimbursed;
  private String vehicleType;
  /**
   * When built through the builder, this flag and isManuallyAdded start as FALSE unless set, while
   * any other field left out of the builder stays null.
   */
  @Builder.Default
  private Boolean isApplicable = Boolean.FALSE;
  @Builder.Default
  private Boolean isManuallyAdded = Boolean.FALSE;
  private String reason;
  private String approvalUserName;
  private String expenseName;
  private Boolean isFastTagEnabled;
  private String remarks;
  private Long tollCodeId;
  private Boolean hasFastagPayment;
  private Double fastagPayment;
  private String ticketHyperLink;
  private Long ticketId;
  private String ticketStage;
  private String ticketState;
  private Boolean isExpenseActionable;
  private String CwhContractType;
  /**
   * Lombok's getter and setter pass this list reference through without copying, so a caller's
   * changes to it show up here.
   */
  private List<CwhExpense> cwhExpenseList;
  private String cwhType;
  private Long vntId;
  private String supportingBillPath;
}
