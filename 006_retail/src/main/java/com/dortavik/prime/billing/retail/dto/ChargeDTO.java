/*
 * Lombok supplies a builder, both constructors, getters, setters and toString, so this is a
 * mutable holder that pairs a charge label with its BigDecimal amount.
 */
package com.dortavik.prime.billing.retail.dto;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Consists of a charge type and its amount
 */
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@ToString
public class ChargeDTO {

    private String chargeType;
    private BigDecimal charge;
}
