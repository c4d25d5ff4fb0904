/*
 * Receives POST and PUT calls that tell the billing service to act on trip books: trip create,
 * trip update, delete, data upload, document upload, contract changes and export retry, plus a
 * start signal for the replay listener. Each handler passes its request straight to one injected
 * service, handler or container. Where a handler returns a Response, it builds a fixed or
 * assembled status string only after that call returns. An exception from a delegate leaves the
 * method before the Response is built, so the string appears only when the call succeeds. The
 * Authorization header is declared in the Swagger annotations as documentation only.
 */
package com.dortavik.prime.billing.controller;

import com.dortavik.finance.response.Response;
import com.dortavik.finance.service.exports.ExportService;
import com.dortavik.prime.billing.dto.CreateTripBook;
import com.dortavik.prime.billing.dto.DataUploadTriggerDto;
import com.dortavik.prime.billing.dto.DocumentUploadTriggerDto;
import com.dortavik.prime.billing.dto.UpdateTripBook;
import com.dortavik.prime.billing.entity.mysql.TripBook;
import com.dortavik.prime.billing.event.consumer.consumerhandler.ContractUpdateHandler;
import com.dortavik.prime.billing.event.listenercontainer.ListenerContainer;
import com.dortavik.prime.billing.service.TripBookDataUpdateService;
import com.dortavik.prime.billing.service.TripBookService;

import io.swagger.annotations.ApiImplicitParam;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/tripbooks/trigger")
public class TriggerController {

  private final static String AUTHORIZATION_KEY = "Authorization";

  @Autowired
  private TripBookService tripBookService;

  @Autowired
  private TripBookDataUpdateService tripBookDataUpdateService;

  @Autowired
  private ContractUpdateHandler contractUpdateHandler;

  /**
   * The qualifier picks the ListenerContainer bean named replayListener, and startReplayContainer
   * starts only that one.
   */
  @Autowired
  @Qualifier("replayListener")
  private ListenerContainer container;

  /**
   * The qualifier sends export retries to the tripBookLiteExportService bean rather than to
   * another ExportService.
   */
  @Autowired
  @Qualifier("tripBookLiteExportService")
  private ExportService exportService;

  @RequestMapping(value = "/exports/{id}", method = RequestMethod.POST)
  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true,
      dataType = "string", paramType = "header")
  public void retryExport(@PathVariable("id") String id) {
    // The job is looked up by id first, and retryExport receives the fetched job, not the id.
    exportService.retryExport(exportService.getExportJob(id));
  }

  @RequestMapping(value = "/start-replay-container", method = RequestMethod.POST)
  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true,
      dataType = "string", paramType = "header")
  public void startReplayContainer() {
    container.start();
  }

  @RequestMapping(value = "/prime/create", method = RequestMethod.POST)
  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true,
      dataType = "string", paramType = "header")
  public Response<String> processTripCreateTrigger(@RequestBody CreateTripBook createTripBook) {
    // Creation runs in two passes: the trip book is first built without CMS data, then
    // getAndUseCmsData enriches it with the freight charges and the four code lists from the
    // request. The reassignment keeps the book returned by the second pass, which supplies the ids
    // in the reply.
    TripBook tripBook = tripBookService.processTripCreateWithoutCmsData(createTripBook);
    tripBook = tripBookService.getAndUseCmsData(tripBook, createTripBook.getFreightCharges(),
        createTripBook.getCwhCodes(), createTripBook.getLoadingCwhCodes(),
        createTripBook.getUnloadingCwhCodes(), createTripBook.getTouchpointCwhCodes());
    // Builds a plain text reply such as "TripBookId: 42 JourneyId: 7" from the book returned by
    // the second pass.
    return new Response("TripBookId: " + tripBook.getId() + " JourneyId: " + tripBook.getJourneyId());
  }

  @RequestMapping(value = "/prime/trip", method = RequestMethod.POST)
  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true,
      dataType = "string", paramType = "header")
  public Response<String> processTripCloseTrigger(@RequestBody UpdateTripBook updateTripBook) {
    tripBookDataUpdateService.updateOnTripTrigger(updateTripBook);
    return new Response("Updated");
  }

  @RequestMapping(value = "/prime/delete", method = RequestMethod.POST)
  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true,
      dataType = "string", paramType = "header")
  public Response<String> processTripDeleteTrigger(@RequestParam Long journeyId) {
    // journeyId comes as a query parameter rather than a body, even though the verb is POST; the
    // reply text is the same "Updated" the other triggers send.
    tripBookService.deleteTripBookOnTripDelete(journeyId);
    return new Response("Updated");
  }

  @RequestMapping(value = "/data_upload", method = RequestMethod.POST)
  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true,
      dataType = "string", paramType = "header")
  public Response<String> processDataUploadTrigger(
      @RequestBody DataUploadTriggerDto dataUploadTriggerDto) {
    tripBookDataUpdateService.updateOnDataUploadToolTrigger(dataUploadTriggerDto);
    return new Response("Updated");
  }

  @RequestMapping(value = "/document", method = RequestMethod.POST)
  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true,
      dataType = "string", paramType = "header")
  public Response<String> processDocumentUploadTrigger(
      @RequestBody DocumentUploadTriggerDto documentMessageDto) {
    tripBookDataUpdateService.updateOnDocumentTrigger(documentMessageDto);
    return new Response("Updated");
  }

  @RequestMapping(value = "/cms/contract_update", method = RequestMethod.PUT)
  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true,
      dataType = "string", paramType = "header")
  public Response<String> processContractFieldUpdate(@RequestParam(value = "payload") String payload) {
    // The payload string reaches the handler exactly as received, so any parsing of it happens
    // inside the handler.
    contractUpdateHandler.handle(payload);
    return new Response("Updated");
  }

  @RequestMapping(value = "/cms/contract_route_code_update", method = RequestMethod.PUT)
  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true,
      dataType = "string", paramType = "header")
  public Response<String> updateContractRouteCode(@RequestParam(value = "id") Long tripBookId,
                                                  @RequestParam(value = "code") String contractRouteCode) {
    // Reads the stored book and sets the new route code on it. It then saves, through
    // preProcessAndSave, the object that updateContractRouteCode returns, so the save sees the
    // updated value.
    TripBook tripBook = tripBookService.getTripBookEntryById(tripBookId);
    tripBookService.preProcessAndSave(tripBookService.updateContractRouteCode(tripBook, contractRouteCode));
    return new Response("Updated");
  }
}
