/*
 * Lombok data bean recording a billing readiness status and remarks for a trip book id, with a
 * builder and constructors.
 */
package com.dortavik.prime.billing.dto;

import com.dortavik.prime.billing.enums.BillingReadinessStatus;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BillingReadinessDto {

    private Long id;
    private Long tripBookId;
    private BillingReadinessStatus readinessStatus;
    private String remarks;
}
