/*
 * Holds one flat input record: consignor, consignee, origin and destination address fields, a
 * customer invoice number and three string-to-string custom field maps. Lombok @Data generates
 * getters, setters, equals, hashCode and toString over every field. Jackson binds JSON properties
 * to these fields by name.
 */
package com.dortavik.prime.billing.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

import java.util.Map;

/**
 * Unknown JSON properties are skipped rather than failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class RuleInputDto {

    private String id;
    private String consignorName;
    private String consignorAddress;
    private String consignorCity;
    private String consignorOu;
    private String consignorPincode;
    private String consignorState;
    private String consignorLocality;
    private String consigneeName;
    private String consigneeAddress;
    private String consigneeCity;
    private String consigneeOu;
    private String consigneePincode;
    private String consigneeState;
    private String consigneeLocality;
    private String originCity;
    private String originPincode;
    private String originState;
    private String destinationCity;
    private String destinationPincode;
    private String destinationState;
    private String addressTag;
    private String customerInvoiceNumber;
    private Map<String, String> customClientFieldMap;
    private Map<String, String> customPodFieldMap;
    private Map<String, String> customSplitFieldMap;

}
