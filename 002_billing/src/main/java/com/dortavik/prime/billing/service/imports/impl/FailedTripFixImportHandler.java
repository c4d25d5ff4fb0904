/*
 * Handles rows of a failed-trip fix import, where each row names a failed trip by journey id and
 * gives either the word DISCARD or a contract route code to attach to it. init registers the
 * Spring bean under FAILED_TRIP_BOOK_FIX, and only handleRow does any work. A discard row just
 * marks the failed trip DISCARDED. Any other row goes through doHandle, which fills in the new
 * client code from the CMS service and checks that the trip has the fields needed to attach a
 * route. It then confirms the route code is attachable and turns the failed trip into a new trip
 * book entry marked COMPLETED, with every rejection raised as a PrimeBillingException.
 */
package com.dortavik.prime.billing.service.imports.impl;

import com.dortavik.cms.dtos.ClientPropertiesDTO;
import com.dortavik.finance.entity.mongo.ImportLog;
import com.dortavik.finance.entity.mongo.ImportTemplate;
import com.dortavik.finance.enums.ImportType;
import com.dortavik.finance.response.Response;
import com.dortavik.finance.service.ImportHandler;
import com.dortavik.finance.service.document.impl.DelimitedFileParser;
import com.dortavik.finance.service.document.impl.Row;
import com.dortavik.finance.service.imports.ErrorLogWriter;
import com.dortavik.finance.service.imports.ImportHandlerRegistry;
import com.dortavik.prime.billing.client.CmsServiceClient;
import com.dortavik.prime.billing.entity.mysql.FailedTripBook;
import com.dortavik.prime.billing.entity.mysql.TripBook;
import com.dortavik.prime.billing.exceptions.PrimeBillingException;
import com.dortavik.prime.billing.repository.mysql.FailedTripBookRepository;
import com.dortavik.prime.billing.service.TripBookService;

import java.util.List;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Service("failedTripFixImportHandler")
public class FailedTripFixImportHandler implements ImportHandler {

  private static final Logger log = LoggerFactory.getLogger(FailedTripFixImportHandler.class);

  private static final String JOURNEY_ID = "journeyid";
  private static final String CONTRACT_ROUTE_CODE = "routecode";

  /**
   * Matched case-insensitively against the route code column, so "discard" or "Discard" also
   * discards the trip rather than being treated as a route code.
   */
  private static final String DISCARD_TRIP_KEY = "DISCARD";

  @Autowired
  private ImportHandlerRegistry importJobService;

  @Autowired
  private TripBookService tripBookService;

  @Autowired
  private FailedTripBookRepository failedTripBookRepository;

  @Autowired
  private CmsServiceClient cmsServiceClient;

  @Autowired
  private ApplicationContext applicationContext;

  @PostConstruct
  public void init() {
    // Registers the bean fetched from the context rather than this, so the registry calls the
    // Spring proxy and the @Transactional on handleRow takes effect; calls through a plain this
    // reference would skip it.
    importJobService
        .registerHandler(ImportType.FAILED_TRIP_BOOK_FIX,
            (ImportHandler) applicationContext.getBean("failedTripFixImportHandler"));
  }

  @Override
  public void preProcess(DelimitedFileParser.RowIterator rowIterator, ErrorLogWriter errorLogWriter,
      String additionalParam) {

  }

  @Override
  @Transactional
  public void handleRow(Row row, ImportTemplate importTemplate, String additionalParam) {
    String journeyStr = row.getColumnValue(JOURNEY_ID);
    if (StringUtils.isEmpty(journeyStr)) {
      throw new PrimeBillingException("Journey id cannot be blank");
    }
    // A non-numeric journey id such as "J12" makes this constructor throw NumberFormatException,
    // not a PrimeBillingException.
    Long journeyId = new Long(journeyStr);

    String contractRouteCode = row.getColumnValue(CONTRACT_ROUTE_CODE);
    if (StringUtils.isEmpty(contractRouteCode)) {
      throw new PrimeBillingException("Route code cannot be blank");
    }

    FailedTripBook ftb = tripBookService.getFailedTripBook(journeyId);

    if (ftb == null) {
      throw new PrimeBillingException("No failed trip with this id exists!");
    }

    // Discarding skips the client code, field and route checks, so a failed trip that could never
    // be attached can still be discarded.
    if (contractRouteCode.equalsIgnoreCase(DISCARD_TRIP_KEY)) {
      ftb.setStatus(FailedTripBook.FailedTripBookStatus.DISCARDED);
      failedTripBookRepository.save(ftb);
      return;
    }

    doHandle(contractRouteCode, ftb);
  }

  private void doHandle(String contractRouteCode, FailedTripBook ftb) {
    // Order matters: the client code must be filled in before validateRouteAttachable, because
    // that check rejects a trip whose new client code is empty.
    setNewClientCode(ftb);
    validateRouteAttachable(ftb);
    List<String> routeCodes = tripBookService.searchAttachableRoutes(ftb);
    // The route code must equal one of the returned codes exactly, case included, unlike the
    // DISCARD keyword.
    if (!routeCodes.contains(contractRouteCode)) {
      throw new PrimeBillingException("Given route code is not eligible for this trip!");
    }
    ftb.setContractRouteCode(contractRouteCode);
    // Any failure while building or saving the trip book is logged with the failed trip id and
    // then replaced by a generic message, so the row error does not carry the cause.
    try {
      TripBook tb = tripBookService.makeNewTripBookEntry(
          tripBookService.failedTripBookToCreateTripBook(ftb));
      ftb.setStatus(FailedTripBook.FailedTripBookStatus.COMPLETED);
      log.info("Created new tripbook entity with id {}", tb.getId());
    } catch (Exception e) {
      log.error("Error in creating tripbook from failed tripbook {}. Error - {}",
          ftb.getId(), e);
      throw new PrimeBillingException("Error in creating new TripBook. Contact support!");
    }
    // Reached only after the trip book was created, since the catch rethrows; this save stores
    // both the chosen route code and the COMPLETED status.
    failedTripBookRepository.save(ftb);
  }

  private void setNewClientCode(FailedTripBook ftb) {
    // The CMS lookup runs only when no new client code is stored yet. A CMS exception or an empty
    // response is only logged and leaves the field blank, so validateRouteAttachable then rejects
    // the row.
    if (StringUtils.isEmpty(ftb.getNewClientCode())) {
      Response<ClientPropertiesDTO> res = null;
      try {
        res = cmsServiceClient.getClientProperties(ftb.getOldClientCode());
      } catch (Exception e) {
        log.warn("Exception in fetching new client code for ftb with journey id {}. Error -> {}",
            ftb.getJourneyId(), e);
      }
      if (res != null && res.getResponse() != null) {
        ftb.setNewClientCode(res.getResponse().getClientCode());
      }
    }
  }

  private void validateFtb(FailedTripBook ftb) {
    if (StringUtils.isEmpty(ftb.getOldClientCode())) {
      throw new PrimeBillingException("Client Code not Found. Contact support!");
    }
    if (ftb.getPlacementTime() == null) {
      throw new PrimeBillingException("Placement Time not found. Contact support!");
    }
    if (ftb.getCityCodes().isEmpty()) {
      throw new PrimeBillingException("City Codes not found. Contact support!");
    }
  }

  private void validateRouteAttachable(FailedTripBook ftb) {
    if (StringUtils.isEmpty(ftb.getCityCodes()) || StringUtils.isEmpty(ftb.getNewClientCode())
        || StringUtils.isEmpty(ftb.getServiceType()) || StringUtils.isEmpty(ftb.getTripType())
        || StringUtils.isEmpty(ftb.getFreightType()) || StringUtils.isEmpty(ftb.getVehicleType())) {
      throw new PrimeBillingException("Trip does not pass route attachability criteria. "
          + "Maybe invalid cities/clientcode/servicetype/freighttype/vehicletype");
    }
  }

  @Override
  public void postProcess(ImportLog importLog) {

  }
}
