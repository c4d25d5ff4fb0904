/*
 * Tracks the "Green Temperature Report" document attached to trip books. It lists the planning ids
 * whose report field property is still unfilled, attaches an uploaded report's id, URL and
 * timestamp to a trip book, and reads back the stored URL. All three methods match documents or
 * field properties by the same literal name, so that name must change everywhere at once.
 * Registering a report marks the matching property as filled, which takes the trip off the pending
 * list the next time it is queried.
 */
package com.dortavik.prime.billing.service.impl;

import com.dortavik.prime.billing.dto.GreenReportDto;
import com.dortavik.prime.billing.entity.mysql.ScannedDocumentDetail;
import com.dortavik.prime.billing.entity.mysql.TripBook;
import com.dortavik.prime.billing.entity.mysql.TripBookFieldProperty;
import com.dortavik.prime.billing.enums.FieldPropertyType;
import com.dortavik.prime.billing.exceptions.PrimeBillingException;
import com.dortavik.prime.billing.repository.mysql.TripBookFieldPropertyRepository;
import com.dortavik.prime.billing.service.GreenTemperatureReportService;
import com.dortavik.prime.billing.service.TripBookService;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class GreenTemperatureReportServiceImpl implements GreenTemperatureReportService {

  private static final Logger log = LoggerFactory.getLogger(GreenTemperatureReportServiceImpl.class);

  @Autowired
  private TripBookService tripBookService;

  @Autowired
  private TripBookFieldPropertyRepository propertyRepository;

  @Transactional
  @Override
  public List<Long> getTripsWithPendingTemperatureReport() {
    // Derived query for active properties with this field name whose filled flag is false.
    List<TripBookFieldProperty> properties = propertyRepository
        .findByFieldNameAndIsValueFilledAndIsActiveIsTrue("Green Temperature Report", false);
    List<Long> planningIds = new ArrayList<>();
    // Adds one entry per matching property, so a trip book with two matching properties yields its
    // planning id twice.
    properties.forEach(property -> planningIds.add(Long.valueOf(property.getTripBook().getPlanningId())));
    return planningIds;
  }

  @Transactional
  @Override
  public void registerUrlForReport(Long planningId, GreenReportDto reportDto) {
    TripBook tripBook = tripBookService.getTripBookEntryByPlanningId(planningId);
    // A missing trip book is only logged here, whereas getReportUrl throws for the same case.
    if (tripBook == null) {
      log.info("No trip Book found with planning Id: {}", planningId);
      return;
    }
    // Any result of this check is ignored, so only an exception from it stops the update.
    tripBookService.isTripBookEditable(tripBook);
    List<ScannedDocumentDetail> documents = tripBook.getScannedDocumentDetails();
    // Updates every document with the report name, not just the first. If there is none, nothing
    // is attached, but the property below is still marked filled.
    documents.forEach(document -> {
      if ("Green Temperature Report".equals(document.getDocumentName())) {
        document.setDocumentId(reportDto.getDocumentId());
        document.setDocumentUrl(reportDto.getDocumentUrl());
        // A null timestamp clears any earlier upload time instead of keeping it. Otherwise the
        // value is wrapped in a Joda DateTime.
        document.setUploadedTimestamp(
            reportDto.getUploadedTimestamp() != null ? new DateTime(reportDto.getUploadedTimestamp())
                : null);
        document.setIsAvailable(true);
      }
    });

    List<TripBookFieldProperty> properties = tripBook.getTripBookFieldProperties();
    properties.forEach(property -> {
      if ("Green Temperature Report".equals(property.getFieldName())) {
        property.setIsValueFilled(true);
        property.setPropertyType(FieldPropertyType.GREEN_TEMPERATURE_REPORT);
      }
    });
    // Saved once, after both loops, so the document and property changes are persisted together
    // inside the transaction.
    tripBookService.preProcessAndSave(tripBook);
  }

  @Transactional
  @Override public String getReportUrl(Long planningId) {
    TripBook tripBook = tripBookService.getTripBookEntryByPlanningId(planningId);
    if(tripBook==null) {
      throw new PrimeBillingException("No Trip Book entry exists for planning id "+ planningId);
    }
    // Returns the first matching document's URL. The result is null when no document matches or
    // its URL is unset.
    for(ScannedDocumentDetail document: tripBook.getScannedDocumentDetails()){
      if("Green Temperature Report".equals(document.getDocumentName())) {
        return document.getDocumentUrl();
      }
    }
    return null;
  }
}
