/*
 * Holds two quantities as strings, so values are kept as given and not parsed as numbers here.
 */
package com.dortavik.prime.tracking.pilot.common.dto.vehicle;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@ToString
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@NoArgsConstructor
public class FuelInfoDto {

    @Getter
    @Setter
    private String fuelQty;

    @Getter
    @Setter
    private String soltronQty;

}
