/*
 * Handles temperature-report bookkeeping under /green/reports through
 * GreenTemperatureReportService. It lists trips still awaiting a report, registers a report URL
 * for a planning id, and reads that URL back. Registration and lookup are keyed by the same
 * planningId path variable. Each handler declares a required Business header for Swagger.
 */
package com.dortavik.prime.billing.controller;

import com.dortavik.finance.response.Response;
import com.dortavik.prime.billing.dto.GreenReportDto;
import com.dortavik.prime.billing.exceptions.PrimeBillingException;
import com.dortavik.prime.billing.service.GreenTemperatureReportService;

import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/green/reports")
public class GreenReportController {

    private static final Logger log = LoggerFactory.getLogger(GreenReportController.class);
    /**
     * Header name used in every Swagger annotation here; the same value also serves as the
     * header's description.
     */
    private static final String BUSINESS_CONTEXT = "Business";

    @Autowired
    private GreenTemperatureReportService greenReportService;

    @RequestMapping(value = "/pending", method = RequestMethod.GET)
    @ApiImplicitParams(@ApiImplicitParam(name = BUSINESS_CONTEXT, value = BUSINESS_CONTEXT,
                    required = true, dataType = "string", paramType = "header"))
    public Response<List<Long>> getPendingReports() {
        return new Response<>(greenReportService.getTripsWithPendingTemperatureReport());
    }

    /**
     * This overload of getPendingReports registers the URL carried in the body for the planning id
     * and returns no payload.
     */
    @RequestMapping(value = "/{planningId}/register", method = RequestMethod.POST)
    @ApiImplicitParams(@ApiImplicitParam(name = BUSINESS_CONTEXT, value = BUSINESS_CONTEXT,
                    required = true, dataType = "string", paramType = "header"))
    public void getPendingReports(@PathVariable("planningId") Long planningId,
        @RequestBody GreenReportDto reportDto) {
        // Rejects a null id with PrimeBillingException before the service is called; the report
        // body is passed on without checks.
        if(planningId == null)
            throw new PrimeBillingException("Journey Id can not be null");
        greenReportService.registerUrlForReport(planningId, reportDto);
    }

    @RequestMapping(value = "/{planningId}", method = RequestMethod.GET)
    @ApiImplicitParams(@ApiImplicitParam(name = BUSINESS_CONTEXT, value = BUSINESS_CONTEXT,
                    required = true, dataType = "string", paramType = "header"))
    public Response<String> getReportUrl(@PathVariable("planningId") Long planningId) {
        if(planningId == null)
            throw new PrimeBillingException("Planning Id can not be null");
        // Returns the URL string stored for the planning id, wrapped in Response.
        return new Response<>(greenReportService.getReportUrl(planningId));
    }

}
