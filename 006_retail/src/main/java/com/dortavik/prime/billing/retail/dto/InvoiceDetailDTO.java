/*
 * Groups an invoice with its trip booking and client summary into one response object. Each part
 * is set on its own, and any part may be null.
 */
package com.dortavik.prime.billing.retail.dto;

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
public class InvoiceDetailDTO {

    private InvoiceDTO invoiceDTO;

    private RetailTripBookDTO tripBookDTO;

    private RetailClientLiteDTO clientLiteDTO;
}
