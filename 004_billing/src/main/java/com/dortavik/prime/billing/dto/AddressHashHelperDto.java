/*
 * Lombok @Data bean holding an address hash, an invoice group and a flag that defaults to true.
 */
package com.dortavik.prime.billing.dto;

import lombok.Data;

@Data
public class AddressHashHelperDto {
    private String addressHash;
    private String invoiceGroup;
    private boolean fetchAddressIfNotFound = true;
}
