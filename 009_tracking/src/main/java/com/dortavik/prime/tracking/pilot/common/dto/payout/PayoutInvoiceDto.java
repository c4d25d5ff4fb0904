/*
 * Holds one payout invoice's metadata: the invoice id and generation time, the pilot it belongs
 * to, who generated it and the URL of the invoice document.
 */
package com.dortavik.prime.tracking.pilot.common.dto.payout;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import org.joda.time.DateTime;

/**
 * The ConstructorProperties names must follow field declaration order, because the all-args
 * constructor takes its parameters in that order; adding or reordering a field without updating
 * that list binds values to the wrong properties.
 */
@Getter
@Setter
@Builder
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"invoiceId", "invoiceGenerationDate",
                                                                "pilotName", "pilotCode", "homePS", "contactNumber",
                                                                "generateBy", "invoiceUrl"
                                                               })))
public class PayoutInvoiceDto {
    private Long invoiceId;
    private DateTime invoiceGenerationDate;
    private String pilotName;
    private String pilotCode;
    private String homePS;
    private String contactNumber;
    private String generateBy;
    private String invoiceUrl;
}
