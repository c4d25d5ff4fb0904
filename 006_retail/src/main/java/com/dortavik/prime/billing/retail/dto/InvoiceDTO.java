/*
 * Flat invoice record. Every tax and total is a separate BigDecimal, which keeps exact decimal
 * scale. The class only carries values: nothing here checks that finalAmount matches preTaxAmount
 * plus the tax fields.
 */
package com.dortavik.prime.billing.retail.dto;

import com.dortavik.prime.billing.retail.enums.InvoiceType;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@ToString
public class InvoiceDTO {

    private String documentNumber;

    private InvoiceType invoiceType;

    private BigDecimal preTaxAmount;

    private BigDecimal igst;

    private BigDecimal ugst;

    private BigDecimal cgst;

    private BigDecimal sgst;

    private BigDecimal cess;

    private BigDecimal tds;

    private BigDecimal finalAmount;

    /**
     * The three dates are held as Long values rather than date objects, and any of them may be
     * null.
     */
    private Long creationDate;

    private Long approvalDate;

    private Long dueDate;

    private String documentUrl;
}
