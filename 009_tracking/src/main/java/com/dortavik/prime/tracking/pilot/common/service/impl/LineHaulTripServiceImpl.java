/*
 * Fetches the latest line-haul trip details for a vehicle from the planning service over REST. The
 * vehicle number is appended to the configured planning base URL, the call goes through
 * PrimeRestClient, and the payload is unwrapped from the PrimeResponse envelope. A blank vehicle
 * number or any failure during the call surfaces as a PrimeException.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.prime.tracking.pilot.common.dto.trip.LatestTripDetailsForVehicleDto;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.restclient.PrimeResponse;
import com.dortavik.prime.tracking.pilot.common.restclient.impl.PrimeRestClient;
import com.dortavik.prime.tracking.pilot.common.service.LineHaulTripService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor(onConstructor = @__(@Autowired) )
@Slf4j
public class LineHaulTripServiceImpl implements LineHaulTripService {

    /**
     * Filled by field injection after construction, since the Lombok constructor covers only final
     * fields; the value must end with a slash because none is inserted before the path.
     */
    @Value("${planning.url}")
    private String PLANNING_BASE_URL;

    private final PrimeRestClient primeRestClient;

    @Override
    public LatestTripDetailsForVehicleDto getLatestTripDetailsForVehicle(String vehicleNumber) {

        // Blank numbers are refused before any request, since they would form a URL with an empty
        // last path segment.
        if(StringUtils.isBlank(vehicleNumber)) {
            throw new PrimeException("Vehicle number cannot be null.");
        }

        String url = PLANNING_BASE_URL + "linehaultrips" + "/" + "all_trip_details" + "/" + vehicleNumber;
        // The anonymous subclass keeps the generic type at runtime so the client can deserialize
        // the wrapped DTO.
        ParameterizedTypeReference<PrimeResponse<LatestTripDetailsForVehicleDto>> typeReference = new ParameterizedTypeReference<PrimeResponse<LatestTripDetailsForVehicleDto>>() {
        };
        try {
            return primeRestClient.get(url, null, typeReference, false, true).getResponse();
        } catch (Exception e) {
            log.error("Error occurred while fetching trip details for vehicle number: {}. Exception {}", vehicleNumber, e.getMessage());
            throw new PrimeException("Failed to fetch latest trip details for vehicle number: %s", vehicleNumber);
        }
    }


}
