/*
 * Plain data holder for a fuel pump record, built through its Lombok builder and then read or
 * changed through the generated getters and setters.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import com.dortavik.prime.tracking.pilot.common.enums.PaymentMode;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Builder
@Getter
@Setter
public class OldFuelPumpDto {

    private Long id;

    private String pumpCode;

    private String vendorName;

    private Double latitude;

    private Double longitude;

    private PaymentMode paymentMode;

    private String address;

    private Long responsiblePitstopId;

}
