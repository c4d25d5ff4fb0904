/*
 * Fetches indent and line-haul trip details from the planning service over REST, building each URL
 * from the configured planning base URL. Both methods return null for missing input instead of
 * making a call.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.impl;

import com.dortavik.prime.tracking.pilot.common.dto.app.tripInfo.IndentDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.LineHaulTripMapResponseDto;
import com.dortavik.prime.tracking.pilot.common.restclient.PrimeResponse;
import com.dortavik.prime.tracking.pilot.common.restclient.impl.PrimeRestClient;
import com.dortavik.prime.tracking.pilot.common.service.IndentService;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class IndentServiceImpl implements IndentService {

    private static final Logger log = LoggerFactory.getLogger(IndentServiceImpl.class);

    @Value("${planning.url}")
    private String PLANNING_BASE_URL;


    @Autowired
    private PrimeRestClient primeRestClient;

    /**
     * A null id returns null without a request. Id 42 requests the base URL followed by
     * /indents/42.
     */
    @Override
    public IndentDto getIndentDto(Long indentId) {
        if (indentId == null) {
            return null;
        }
        String url = PLANNING_BASE_URL + "/indents/" + indentId;
        return primeRestClient
                .get(url, null, IndentDto.class, false, false);
    }

    /**
     * A null or empty id list returns null without a call. Ids are comma-joined into the query, so
     * [5, 7] gives tripIds=5,7. The payload is unwrapped from PrimeResponse, and any exception is
     * logged as a warning and yields null.
     */
    @Override
    public LineHaulTripMapResponseDto getLineHaulTripInfoMap(List<Long> lineHaulTripIds) {

        if (CollectionUtils.isEmpty(lineHaulTripIds)) {
            return null;
        }

        String url = PLANNING_BASE_URL + "/external/vyom/trip-details?tripIds=" + StringUtils.join(lineHaulTripIds, ",");

        ParameterizedTypeReference<PrimeResponse<LineHaulTripMapResponseDto>>
                typeReference = new ParameterizedTypeReference<PrimeResponse<LineHaulTripMapResponseDto>>() {
        };

        try {
            PrimeResponse<LineHaulTripMapResponseDto> response =
                    primeRestClient.get(url, null, typeReference, false, true);
            return response.getResponse();
        } catch (Exception e) {
            log.warn("Error occurred while fetching lineHaulTripMap for {}. Exception {}", StringUtils
                    .join(lineHaulTripIds, ","), e.getMessage());
        }
        return null;
    }
}
