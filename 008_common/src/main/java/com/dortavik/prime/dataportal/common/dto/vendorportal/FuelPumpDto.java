/*
 * Describes a fuel pump as a geographic node tagged with an event type, built from a FuelPump
 * model through the static convert method.
 */
package com.dortavik.prime.dataportal.common.dto.vendorportal;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.dataportal.common.enums.NodeEvent;
import com.dortavik.prime.dataportal.common.models.FuelPump;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class FuelPumpDto {

    private String code;

    private Long clientId;

    private Long nodeId;

    private NodeType nodeType;

    private Double radiusInMeters;

    private String city;

    private Double latitude;

    private Double longitude;

    private Boolean isActive;

    private NodeEvent nodeEventType;

    /**
     * Copies code, id, city, coordinates and active flag from the pump and fixes the rest: client
     * id 1, a 200-metre radius and node type FUEL_PUMP. A null pump fails with a
     * NullPointerException on its first getter; a null event is stored as is.
     */
    public static FuelPumpDto convert(final FuelPump fuelPump, final NodeEvent nodeEvent) {

        FuelPumpDto fuelPumpDto = new FuelPumpDto();

        fuelPumpDto.setCode(fuelPump.getPumpCode());
        fuelPumpDto.setClientId(1L);
        fuelPumpDto.setNodeId(fuelPump.getId());
        fuelPumpDto.setRadiusInMeters(200.0);
        fuelPumpDto.setNodeType(NodeType.FUEL_PUMP);
        fuelPumpDto.setCity(fuelPump.getCity());
        fuelPumpDto.setLatitude(fuelPump.getLatitude());
        fuelPumpDto.setLongitude(fuelPump.getLongitude());
        fuelPumpDto.setIsActive(fuelPump.getIsActive());
        fuelPumpDto.setNodeEventType(nodeEvent);

        return fuelPumpDto;
    }

}
