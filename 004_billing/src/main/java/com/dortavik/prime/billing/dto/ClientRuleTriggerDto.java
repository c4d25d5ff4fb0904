/*
 * Carries a client code, a service type and a list of rule codes; unknown JSON properties are
 * ignored when it is read, and Lombok supplies accessors, equality and a builder.
 */
package com.dortavik.prime.billing.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dortavik.cms.constants.ServiceType;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@Data
@AllArgsConstructor
@Builder
@JsonIgnoreProperties(ignoreUnknown = true)
public class ClientRuleTriggerDto {

    private String           clientCode;

    private ServiceType      serviceType;

    private List<String>     ruleCodes;

}
