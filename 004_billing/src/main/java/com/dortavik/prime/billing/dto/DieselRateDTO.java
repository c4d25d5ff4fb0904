/*
 * Holds a city, a DieselRateSource and a date stored as a Long, with Lombok-generated accessors,
 * builder and both constructors.
 */
package com.dortavik.prime.billing.dto;

import com.dortavik.cms.constants.DieselRateSource;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class DieselRateDTO {
    private String city;
    private DieselRateSource source;
    private Long date;
}
