/*
 * Builds a route request for a map service. The constructor wraps each IPrimeNode in a new NodeDto
 * and turns the client id and business type into strings, using null when either input is null.
 * The other fields are already plain strings, so the request holds only plain values in snake_case
 * fields.
 */
package com.dortavik.prime.tracking.pilot.common.dto.mapservicedto;

import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.common.enums.vehicle.ClientBusinessType;
import com.dortavik.prime.tracking.pilot.common.interfaces.IPrimeNode;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class MapServiceRequest1 {
    private List<IPrimeNode> route;
    private String client_id;
    private String vehicle_type;
    private String business_type;

    public MapServiceRequest1(List<IPrimeNode> primeNodes, Long clientId, String vehicleType,
                              ClientBusinessType businessType) {

        this.client_id = clientId != null ? clientId.toString() : null;
        this.vehicle_type = vehicleType;
        this.business_type = businessType != null ? businessType.name() : null;
        this.route = new ArrayList<>();
        // A null primeNodes list throws NullPointerException here, and an empty list leaves route
        // empty.
        for(IPrimeNode node: primeNodes) {
            route.add(new NodeDto(node));
        }
    }
}
