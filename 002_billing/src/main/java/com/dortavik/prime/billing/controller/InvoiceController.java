/*
 * Exposes invoicing views of trip books under /invoice, delegating to InvoiceService and
 * DocumentZipService. It offers a filtered, paginated search for unbilled trips, a lookup of
 * unbilled trips by id list, a trip book status update, and a zip of journey documents. The
 * handlers do no validation of their own and pass request values to the services unchanged.
 */
package com.dortavik.prime.billing.controller;

import com.dortavik.cms.constants.FreightType;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.constants.TripType;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.finance.response.Response;
import com.dortavik.prime.billing.dto.UnbilledTripDTO;
import com.dortavik.prime.billing.dto.audit.TripBookStatusUpdateDto;
import com.dortavik.prime.billing.dto.audit.TripDocumentUpdateDTO;
import com.dortavik.prime.billing.enums.DateRangeBasis;
import com.dortavik.prime.billing.service.DocumentZipService;
import com.dortavik.prime.billing.service.InvoiceService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/invoice")
public class InvoiceController {

    private static final String AUTHORIZATION_KEY = "Authorization";

    @Autowired
    private InvoiceService invoiceService;

    @Autowired
    private DocumentZipService documentZipService;

    /**
     * Only clientcodes, fromdate, todate and daterangebasis are required. Every other filter is
     * optional and arrives as null when absent; page defaults to 1 and size to 20.
     */
    @RequestMapping(value = "", method = RequestMethod.GET)
    public PaginatedResponse<UnbilledTripDTO> getTripBookByFilters(
            @RequestParam("clientcodes") List<String> clientCodes,
            @RequestParam(value = "servicetypes", required = false) List<ServiceType> serviceTypes,
            @RequestParam(value = "origincities", required = false) List<String> originCities,
            @RequestParam(value = "destinationcities", required = false) List<String> destinationCities,
            @RequestParam(value = "tripids", required = false) List<Long> tripIds,
            @RequestParam(value = "tripbookids", required = false) List<Long> tripBookIds,
            @RequestParam(value = "triptype", required = false) TripType tripType,
            @RequestParam(value = "freighttype", required = false) List<FreightType> freightTypes,
            @RequestParam(value = "vehicletype", required = false) List<String> vehicleTypes,
            @RequestParam(value = "routecode", required = false) List<String> contractRouteCode,
            @RequestParam("fromdate") Long fromDate,
            @RequestParam("todate") Long toDate,
            @RequestParam("daterangebasis") DateRangeBasis dateRangeBasis,
            @RequestParam(value = "page", defaultValue = "1") Integer page,
            @RequestParam(value = "size", defaultValue = "20") Integer size) {
        // The service takes its arguments in a different order from the request parameters:
        // vehicleTypes and contractRouteCode come after dateRangeBasis and before page and size.
        // Keep that order when adding a filter.
        return invoiceService.getUnbilledTripBooksByFilters(clientCodes, serviceTypes, originCities,
                destinationCities, tripIds, tripBookIds, tripType, freightTypes, fromDate, toDate,
                  dateRangeBasis, vehicleTypes, contractRouteCode,  page, size);
    }

    @RequestMapping(value = "", method = RequestMethod.POST)
    public Response<List<UnbilledTripDTO>> getUnbilledTripBooks(@RequestBody List<Long> tripIds) {
        // The request body is a JSON array of trip ids, e.g. [101, 102], and the service's list of
        // UnbilledTripDTO is returned inside Response.
        return new Response<>(invoiceService.getUnbilledTripDtos(tripIds));
    }

    @RequestMapping(value = "/status", method = RequestMethod.POST)
    public Response<Boolean> updateTripBookStatus(@RequestBody TripBookStatusUpdateDto statusUpdateDto) {
        // The Boolean returned by the service for the status change described in the body is
        // wrapped in Response.
        return new Response<>(invoiceService.updateTripBookStatus(statusUpdateDto));
    }

    @RequestMapping(value = "/document", method = RequestMethod.POST)
    public Response<List<TripDocumentUpdateDTO>> zipDocuments(@RequestBody List<Long> journeyIds) {
        // Compresses the documents of each journey id in the body, passing false as the second
        // argument, and returns the TripDocumentUpdateDTO list the service produces.
        return new Response<>(documentZipService.compressAllDocuments(journeyIds, false));
    }

}
