package com.dortavik.prime.tracking.pilot.common.dto.vehicletracking.cash;

import com.google.gson.Gson;
import com.dortavik.prime.tracking.pilot.common.dto.vehicletracking.TransactionDetailsDTO;
import com.dortavik.prime.tracking.pilot.common.enums.vehicletracking.cash.ApprovalStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Cash transaction as stored in SQLite, with its transaction details kept as a <code>JSON</code> string.
 */
@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class CashTransactionSqliteDTO {

  /**
   * The id.
   */
  private Long      id;
  /**
   * The fromUserId.
   */
  private String    fromUserId;
  /**
   * The toUserId.
   */
  private String    toUserId;
  /**
   * The categoryId.
   */
  private Long      categoryId;
  /**
   * The sessionId.
   */
  private Long      sessionId;
  /**
   * The flowType.
   */
  private String    flowType;
  /**
   * The amount.
   */
  private Double    amount;
  /**
   * The supportingBillPath.
   */
  private String    supportingBillPath;
  /**
   * The remarks.
   */
  private String    remarks;
  /**
   * The categoryName.
   */
  private String    categoryName;
  /**
   * The transactionDetails.
   */
  private String    transactionDetails;
  /**
   * The approvalStatus.
   */
  private ApprovalStatus approvalStatus;
  /**
   * Id of the user who responds to the cash approval request.
   */
  private Long      approvedBy;
  /**
   * Auto approved amount
   */
  private Double    systemApprovedAmount;
  /**
   * The createdBy.
   */
  private Long      createdBy;
  /**
   * The updatedBy.
   */
  private Long      updatedBy;
  /**
   * The approvedAt.
   */
  private Long      approvedAt;
  /**
   * The created timestamp.
   */
  private Long      createdAt;
  /**
   * The updated timestamp.
   */
  private Long      updatedAt;
  /**
   * The version.
   */
  private Long      version;
  /**
   * The vehicleNumber.
   */
  private String    vehicleNumber;
  /**
   * The txnContextId.
   */
  private String    txnContextId;
  /**
   * Whether the transaction is active.
   */
  private Boolean   isActive;

  /**
   * Method to extract json string into list of TransactionDetails. Only trip closure transactions carry details.
   *
   * @return the transaction details, each linked to this transaction's id
   */
  public List<TransactionDetailsDTO> extractTransactionDetails() {
    // Stays an empty, modifiable list for any row that is not a trip closure or has no details.
    List<TransactionDetailsDTO> details = new ArrayList<>();
    // categoryName must be non-null, and so must transactionDetails on trip closure rows. "{}"
    // (any case) means no details. It is skipped because it is a JSON object, not the array Gson
    // is asked to read.
    if (categoryName.equals("TRIP_CLOSURE") && !transactionDetails.equalsIgnoreCase("{}")) {
      // Arrays.asList gives a fixed-size list backed by the parsed array, so callers cannot add or
      // remove entries.
      details = Arrays.asList(new Gson().fromJson(transactionDetails, TransactionDetailsDTO[].class));
      // Overwrites any reconciledTransactionId present in the JSON with this row's id.
      details.forEach(x -> x.setReconciledTransactionId(id));
    }
    return details;
  }

}
