/*
 * Describes one named charge and its amount, kept as BigDecimal so decimal values stay exact, and
 * built through Lombok's builder or constructors.
 */
package com.dortavik.prime.billing.dto.tripbook;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class OtherChargeDto {
    private Long id;
    private String chargeName;
    private String description;
    private BigDecimal charges;
}
