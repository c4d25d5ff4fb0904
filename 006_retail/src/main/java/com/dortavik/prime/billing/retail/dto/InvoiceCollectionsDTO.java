/*
 * Adds collection fields to the invoice data. Lombok's all-args constructor and toString here
 * cover only these two fields, so inherited fields must be set through setters.
 */
package com.dortavik.prime.billing.retail.dto;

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
public class InvoiceCollectionsDTO extends InvoiceDTO {

    private String cmsClientCode;

    private String referenceDocumentNumber;
}
