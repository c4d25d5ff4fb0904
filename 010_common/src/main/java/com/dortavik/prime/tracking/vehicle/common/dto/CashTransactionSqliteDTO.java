/*
 * Holds one cash transaction row with Lombok accessors and toString. For trip closures it expands
 * the JSON in transactionDetails into TransactionDetailsDTO entries and stamps each entry with
 * this row's id as its reconciled transaction id.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import com.google.gson.Gson;
import com.dortavik.prime.tracking.vehicle.common.enums.cash.ApprovalStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@ToString
public class CashTransactionSqliteDTO {

  private Long id;
  private String fromUserId;
  private String toUserId;
  private Long categoryId;
  private Long sessionId;
  private String flowType;
  private Double amount;
  private String supportingBillPath;
  private String remarks;
  private String categoryName;
  private String transactionDetails;
  private ApprovalStatus approvalStatus;
  private Long approvedBy;
  private Double systemApprovedAmount;
  private Long createdBy;
  private Long updatedBy;
  private Long approvedAt;
  private Long createdAt;
  private Long updatedAt;
  private Long version;
  private String vehicleNumber;
  private String txnContextId;
  private Boolean isActive;

  public List<TransactionDetailsDTO> extractTransactionDetails() {
    List<TransactionDetailsDTO> details = new ArrayList<>();

    // Only a TRIP_CLOSURE category whose details are not "{}" gets parsed, and every other case
    // returns an empty list. A null categoryName or transactionDetails throws.
    if (categoryName.equals("TRIP_CLOSURE") && !transactionDetails
        .equalsIgnoreCase("{}")) {
      Gson gson = new Gson();
      // The JSON must be an array. Arrays.asList returns a fixed-size list backed by the parsed
      // array, so callers cannot add or remove entries.
      details = Arrays
          .asList(gson.fromJson(transactionDetails, TransactionDetailsDTO[].class));
      details.forEach(x -> x.setReconciledTransactionId(id));
    }

    return details;
  }

}
