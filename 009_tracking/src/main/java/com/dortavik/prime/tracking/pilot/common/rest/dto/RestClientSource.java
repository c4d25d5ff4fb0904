/*
 * Holds what a REST client needs: a token fetcher, a RestTemplate, an ObjectMapper, a Connection
 * and a registry of endpoint descriptions keyed by their key. Collaborators are set through
 * setters, while endpoints enter only through registerEndpoint. The registry is null until the
 * first registerEndpoint call, so getEndpointInfoMap returns null before then.
 */
package com.dortavik.prime.tracking.pilot.common.rest.dto;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.prime.tracking.pilot.common.rest.connection.Connection;
import com.dortavik.prime.tracking.pilot.common.rest.interfaces.RestClientTokenFetcher;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;
import org.springframework.web.client.RestTemplate;

@Slf4j
@Getter
public class RestClientSource {

    @Setter
    private RestClientTokenFetcher tokenFetcher;

    @Setter
    private RestTemplate restTemplate;

    @Setter
    private ObjectMapper objectMapper;

    // Filled only through registerEndpoint
    private Map<String, RestClientEndpointInfo> endpointInfoMap;

    @Setter
    private Connection connection;

    /**
     * Rejects a null descriptor, key or endpoint with IllegalArgumentException, and ignores a
     * duplicate key with a warning, so the first registration for a key wins.
     */
    public void registerEndpoint(RestClientEndpointInfo endpointInfo) {
        // The map is created before validation, so even a rejected first call leaves an empty map
        // rather than null.
        if (null == endpointInfoMap) {
            endpointInfoMap = new HashMap<>();
        }
        if (null == endpointInfo) {
            log.error("null RestClientEndpointInfo provided");
            throw new IllegalArgumentException("null RestClientEndpointInfo provided");
        }
        if (null == endpointInfo.getKey()) {
            log.error("Provided Key is null");
            throw new IllegalArgumentException("Provided Key is null");
        }
        if (null == endpointInfo.getEndpoint()) {
            log.error("Provided endpoint is null");
            throw new IllegalArgumentException("Provided endpoint is null");
        }
        // A repeated key leaves the earlier descriptor untouched instead of replacing it.
        if (endpointInfoMap.containsKey(endpointInfo.getKey())) {
            log.warn("Key {} is already registered in restClientSource", endpointInfo.getKey());
            return;
        }
        endpointInfoMap.put(endpointInfo.getKey(), endpointInfo);
    }
}
