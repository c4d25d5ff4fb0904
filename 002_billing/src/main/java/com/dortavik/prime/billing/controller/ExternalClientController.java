/*
 * Serves endpoints under /external for proof-of-delivery data capture and warehouse operating
 * hours. Three GET handlers each take a journeyid query parameter and return ExternalClientService
 * results wrapped in Response. A PUT handler passes an operating-hours list to
 * CwhOperatingHoursService.
 */
package com.dortavik.prime.billing.controller;

import com.dortavik.finance.response.Response;
import com.dortavik.prime.billing.dto.CwhOperatingHourList;
import com.dortavik.prime.billing.dto.RequiredDocumentDto;
import com.dortavik.prime.billing.entity.mongo.PodDataCaptureTemplate;
import com.dortavik.prime.billing.service.CwhOperatingHoursService;
import com.dortavik.prime.billing.service.ExternalClientService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/external")
public class ExternalClientController {

    @Autowired
    private ExternalClientService externalClientService;

    @Autowired
    private CwhOperatingHoursService cwhOperatingHoursService;

    @RequestMapping(value = "/pod/data", method = RequestMethod.GET)
    public Response<List<PodDataCaptureTemplate>> getDataBlocksForDataUpload(
            @RequestParam(name = "journeyid") Long journeyId) {
        // Builds the PodDataCaptureTemplate blocks for the given journey, and the service's list
        // is returned inside Response without further processing.
        return new Response<>(externalClientService.buildDataUploadToolTemplateForJourneyId(journeyId));
    }

    @RequestMapping(value = "/pod/data/editable", method = RequestMethod.GET)
    public Response<Boolean> isTripEditable(
            @RequestParam(name = "journeyid") Long journeyId) {
        // Whether the journey's trip data may still be edited is decided entirely by the service;
        // this handler adds no checks of its own.
        return new Response<>(externalClientService.isTripEditable(journeyId));
    }

    @RequestMapping(value = "/pod/document", method = RequestMethod.GET)
    public Response<RequiredDocumentDto> getDocumentsToUpload(
            @RequestParam(name = "journeyid") Long journeyId) {
        // Returns the RequiredDocumentDto that the service builds for the journey, listing the
        // documents to upload.
        return new Response<>(externalClientService.getRequiredDocuments(journeyId));
    }

    @RequestMapping(value = "/cwh/workinghours", method = RequestMethod.PUT)
    public void updateCwhWorkingHours(@RequestBody CwhOperatingHourList cwhOperatingHourList) {
        // The handler returns void, so Spring replies with an empty body and status 200 once the
        // update completes; exceptions from the service propagate.
        cwhOperatingHoursService.updateOperatingHours(cwhOperatingHourList);
    }
}
