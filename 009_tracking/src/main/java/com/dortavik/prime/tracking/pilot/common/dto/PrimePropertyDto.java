/*
 * Holds one property entry as a PrimePropertyName, a string key and a string value, set field by
 * field or all at once.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.dortavik.prime.tracking.common.enums.PrimePropertyName;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class PrimePropertyDto {

    private PrimePropertyName primePropertyName;
    private String primePropertyKey;
    private String propertyValue;
}
