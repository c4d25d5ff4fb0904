/*
 * Extends the shared trip criteria with document numbers and invoice types.
 */
package com.dortavik.prime.billing.retail.dto;

import com.dortavik.prime.billing.retail.enums.InvoiceType;

import java.beans.ConstructorProperties;
import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The generated all-args constructor covers only documentNumber and invoiceTypes; inherited fields
 * must be filled through setters.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"documentNumber", "invoiceTypes"})))
public class RetailTripInvoiceFilterDTO extends RetailTripBookBaseFilterDTO {
  private List<String> documentNumber;
  private List<InvoiceType> invoiceTypes;
}
