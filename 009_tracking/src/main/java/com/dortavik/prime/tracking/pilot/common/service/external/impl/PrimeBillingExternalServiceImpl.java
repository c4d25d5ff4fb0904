/*
 * Fetches POD document names for a vendor trip from the billing portal over HTTP, using a
 * RestTemplate bean qualified for a short timeout. A null trip id gives null. Every other call
 * returns a list that is never null: empty when the body, response or names are missing or a
 * request fails, and otherwise "POD" followed by the required names.
 */
package com.dortavik.prime.tracking.pilot.common.service.external.impl;

import com.dortavik.prime.tracking.pilot.common.dto.external.PrimeBillingPodDocumentDto;
import com.dortavik.prime.tracking.pilot.common.dto.external.PrimeBillingPodDocumentResponse;
import com.dortavik.prime.tracking.pilot.common.service.external.PrimeBillingExternalService;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.web.client.RestTemplate;

@Service
public class PrimeBillingExternalServiceImpl implements PrimeBillingExternalService {

    /**
     * The request path is appended without a leading slash, so this base must end with "/".
     */
    @Value("${cms.portal.url}")
    public String PRIME_BILLING_BASE_URL;

    private static final Logger log = LoggerFactory.getLogger(PrimeBillingExternalServiceImpl.class);

    @Autowired
    @Qualifier("restTemplate_with_10s_timeout")
    private RestTemplate restTemplate;


    @Override
    public List<String> getPodDocuments(Long vendorTripId) {
        if (null == vendorTripId)
            return null;

        List<String> podDocuments = new ArrayList<String>();
        // The trip id goes into the journeyid query parameter as a raw number.
        String url = PRIME_BILLING_BASE_URL + "external/pod/document?journeyid=" + vendorTripId;
        try {
            ResponseEntity<PrimeBillingPodDocumentDto> primeBillingPodDocumentDto =
                    restTemplate.getForEntity(url, PrimeBillingPodDocumentDto.class);

            // Both a missing body and a body without a response yield the empty list rather than
            // null.
            if (null == primeBillingPodDocumentDto.getBody() ||
                    null == primeBillingPodDocumentDto.getBody().getResponse()) {
                return podDocuments;
            }
            PrimeBillingPodDocumentResponse primeBillingPodDocumentResponse =
                    primeBillingPodDocumentDto.getBody().getResponse();
            if (null == primeBillingPodDocumentResponse ||
                    CollectionUtils.isEmpty(primeBillingPodDocumentResponse.getRequiredDocumentNames())) {
                return podDocuments;
            }

            // "POD" is added only when at least one required name exists, so required names [A, B]
            // give [POD, A, B], while no names give an empty list.
            podDocuments.add("POD");
            podDocuments.addAll(primeBillingPodDocumentResponse.getRequiredDocumentNames());
        } catch (Exception e) {
            log.error("Error occurred while fetching pod documents. JourneyId {}, Error: {}", vendorTripId,
                    e);
        }
        return podDocuments;
    }
}
