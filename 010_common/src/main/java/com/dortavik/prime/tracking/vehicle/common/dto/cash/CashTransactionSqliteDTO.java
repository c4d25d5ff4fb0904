/*
 * Carries one cash transaction as a flat set of fields and can turn its JSON transactionDetails
 * text into reconciled detail objects. Lombok generates the accessors, toString and both
 * constructors. extractTransactionDetails is the only logic: it parses details only for
 * trip-closure rows.
 */
package com.dortavik.prime.tracking.vehicle.common.dto.cash;

import com.google.gson.Gson;
import com.dortavik.prime.tracking.vehicle.common.dto.TransactionDetailsDTO;
import com.dortavik.prime.tracking.vehicle.common.enums.cash.ApprovalStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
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

    /**
     * Returns an empty, growable list unless this row is a trip closure with non-empty details
     * JSON.
     */
    public List<TransactionDetailsDTO> extractTransactionDetails() {
        List<TransactionDetailsDTO> details = new ArrayList<>();
        // Both categoryName and transactionDetails must be non-null, since equals is called on
        // each; a details value of "{}" in any letter case counts as empty.
        if (categoryName.equals("TRIP_CLOSURE")
                && !transactionDetails.equalsIgnoreCase("{}")) {
            // The list from Arrays.asList is fixed-size, so callers can replace items but not add
            // or remove them, unlike the empty ArrayList returned otherwise.
            details = Arrays.asList(new Gson()
                    .fromJson(transactionDetails, TransactionDetailsDTO[].class));
            // Links every parsed detail back to this transaction through its id.
            details.forEach(x -> x.setReconciledTransactionId(id));
        }
        return details;
    }
}
