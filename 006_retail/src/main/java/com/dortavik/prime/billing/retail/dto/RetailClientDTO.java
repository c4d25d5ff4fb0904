/*
 * Client payload that is validated before use: the three text fields must not be null, empty or
 * whitespace-only.
 */
package com.dortavik.prime.billing.retail.dto;

import java.util.List;

import javax.validation.Valid;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.validator.constraints.NotBlank;
import org.hibernate.validator.constraints.NotEmpty;

@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@ToString
public class RetailClientDTO {

    @NotBlank
    private String retailClientCode;

    @NotBlank
    private String legalEntityName;

    @NotBlank
    private String industryType;

    /**
     * NotEmpty rejects a null or empty list. Valid then checks every ClientSpocDTO's own
     * constraints.
     */
    @NotEmpty
    @Valid
    private List<ClientSpocDTO> clientSpocDTOs;
}
