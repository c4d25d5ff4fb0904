/*
 * Lombok-generated getters and setters over a plain data holder for one trip expense. It holds
 * amounts recorded under several names, classification enums, FASTag and toll data, and the id,
 * link, stage and state of a linked ticket. There is no logic beyond the field defaults.
 */
package com.dortavik.prime.tracking.vehicle.common.pojo;

import com.dortavik.prime.tracking.pilot.common.enums.vehicle.ExpenseType;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.LoadingUnloadingType;
import com.dortavik.prime.tracking.vehicle.common.enums.ChargeType;
import com.dortavik.prime.tracking.vehicle.common.enums.UnitName;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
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
   * These two start as FALSE rather than null, so a fresh instance reads as not applicable and not
   * manually added. The other Boolean fields start null.
   */
  private Boolean isApplicable = Boolean.FALSE;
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
}
