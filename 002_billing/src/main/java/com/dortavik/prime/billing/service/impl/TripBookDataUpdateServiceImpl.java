/*
 * Applies incoming updates from trip events, document uploads, a bulk data-upload tool and user
 * edits to a trip book, and also marks CSV-imported fields as filled. Each of the four update
 * entry points loads the trip book by journey id or by id, calls isTripBookEditable, changes child
 * collections by clearing the entity's list and adding back a rebuilt one, adjusts the
 * TripBookFieldProperty flags (applicable, value filled, user edited) that track each field, and
 * saves through preProcessAndSave. Properties are looked up in maps keyed "section|fieldName", and
 * per-warehouse properties carry the warehouse code as a further "|code" part. Automated sources
 * skip a field whose property is marked user edited, while the user path is what sets that mark.
 * Billable detention hours and days come from walking day by day from check-in to check-out
 * against per-weekday warehouse operating hours.
 */
package com.dortavik.prime.billing.service.impl;

import com.dortavik.prime.billing.dto.CwhEditableFieldsDto;
import com.dortavik.prime.billing.dto.CwhOperatingHoursDto;
import com.dortavik.prime.billing.dto.DataUploadTriggerDto;
import com.dortavik.prime.billing.dto.DocumentUploadTriggerDto;
import com.dortavik.prime.billing.dto.FieldPropertyDto;
import com.dortavik.prime.billing.dto.LoadingUnloadingInfoDto;
import com.dortavik.prime.billing.dto.PodCwhDetailsDto;
import com.dortavik.prime.billing.dto.TripDetentionInfoDto;
import com.dortavik.prime.billing.dto.UpdateTripBook;
import com.dortavik.prime.billing.dto.UserEditableFieldsDto;
import com.dortavik.prime.billing.dto.tripbook.IncidentalChargeDto;
import com.dortavik.prime.billing.dto.tripbook.OtherChargeDto;
import com.dortavik.prime.billing.entity.mysql.ClientCustomFieldDetail;
import com.dortavik.prime.billing.entity.mysql.CwhOperatingHours;
import com.dortavik.prime.billing.entity.mysql.FreightDetail;
import com.dortavik.prime.billing.entity.mysql.IncidentalChargeDetail;
import com.dortavik.prime.billing.entity.mysql.LoadingUnloadingDetail;
import com.dortavik.prime.billing.entity.mysql.MiscellaneousDetail;
import com.dortavik.prime.billing.entity.mysql.OtherChargeDetail;
import com.dortavik.prime.billing.entity.mysql.PodCustomFieldDetail;
import com.dortavik.prime.billing.entity.mysql.ScannedDocumentDetail;
import com.dortavik.prime.billing.entity.mysql.TripBook;
import com.dortavik.prime.billing.entity.mysql.TripBookFieldProperty;
import com.dortavik.prime.billing.entity.mysql.TripDetentionDetail;
import com.dortavik.prime.billing.enums.ChargeBasis;
import com.dortavik.prime.billing.enums.ClientWarehouseActivityType;
import com.dortavik.prime.billing.enums.ClientWarehouseType;
import com.dortavik.prime.billing.enums.DayOfTheWeek;
import com.dortavik.prime.billing.enums.FieldPropertySection;
import com.dortavik.prime.billing.enums.FieldPropertyType;
import com.dortavik.prime.billing.enums.LoadingUnloadingChargeType;
import com.dortavik.prime.billing.exceptions.PrimeBillingException;
import com.dortavik.prime.billing.service.CwhOperatingHoursService;
import com.dortavik.prime.billing.service.TripBookDataUpdateService;
import com.dortavik.prime.billing.service.TripBookService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.EnableTransactionManagement;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;

@Service
@EnableTransactionManagement
public class TripBookDataUpdateServiceImpl implements TripBookDataUpdateService {

  private static final Logger log = LoggerFactory.getLogger(TripBookDataUpdateServiceImpl.class);

  /**
   * Milliseconds in one hour, 60 × 60 × 1000 = 3,600,000; calculateBillableHours divides its
   * millisecond total by this before rounding up.
   */
  private final Integer HOUR_CONVERSION_MULTIPLIER = (60 * 60 * 1000);

  @Autowired
  private TripBookService tripBookService;

  /**
   * Supplies stored per-weekday operating hours for the user-edit path and receives the hours that
   * arrive with trip triggers.
   */
  @Autowired
  private CwhOperatingHoursService operatingHoursService;

  @Transactional
  @Override
  public void updateOnTripTrigger(UpdateTripBook payload) {
    if (payload == null) {
      log.info("TripTrigger Dto is null. Aborting!");
      return;
    }
    // updating cwhOp map
    createCwhOperatingHours(payload);
    // The operating hours in the payload were handed to the service on the line above, before this
    // lookup, so they are stored even when no trip book exists for the journey and the method
    // returns early.
    TripBook tripBook = tripBookService.getTripBookEntryByJourneyId(payload.getJourneyId());

    if (tripBook == null) {
      log.info("TripTriggerUpdate: No tripBook exists for journey id: {} ", payload.getJourneyId());
      return;
    }

    // Checked before any field is touched, as the other update entry points do.
    tripBookService.isTripBookEditable(tripBook);
    log.info("Updating TripBook for TripTrigger: {} on tripBook with id: {}", payload.toString(),
        tripBook.getId());

    // The status is overwritten on every trigger, but the arrival time changes only when a close
    // timestamp is supplied, so a trigger without one keeps the earlier arrival time.
    tripBook.setTripStatus(payload.getTripStatus());
    if (payload.getTripCloseTimestamp() != null) {
      tripBook.setArrivalTimestamp(new DateTime(payload.getTripCloseTimestamp()));
    }

    // updating trip detention details

    if (!CollectionUtils.isEmpty(payload.getTripDetentionInfoDtos())) {
      updateTripDetentionInfo(payload, tripBook);
    }

    // update charge type and uom type
    if (!CollectionUtils.isEmpty(payload.getLoadingUnloadingInfoDtos())) {
      updateLoadingUnloadingInfo(payload, tripBook);
    }

    // Runs on every trip trigger, even when the payload has no loading/unloading info, so the
    // applicability of per-warehouse uom properties always reflects the current details. The
    // returned list is a new ArrayList built before the entity list is cleared, so clearing the
    // entity list does not empty it.
    List<TripBookFieldProperty> updatedProperties = updateLoadingUnloadingProperties(tripBook);
    tripBook.getTripBookFieldProperties().clear();
    tripBook.getTripBookFieldProperties().addAll(updatedProperties);

    tripBookService.preProcessAndSave(tripBook);
    log.info("Updated details on TripTrigger on tripBook with id: {} ", tripBook.getId());
  }

  /**
   * Keys the incoming info by warehouse code, so when the payload repeats a code the later entry
   * wins. This also keeps the toMap in updateLoadingUnloadingDetailOnTripTrigger from meeting a
   * duplicate key, which would make it throw IllegalStateException.
   */
  private void updateLoadingUnloadingInfo(UpdateTripBook payload, TripBook tripBook) {
    Map<String, LoadingUnloadingInfoDto> cwhCodeToLoadingUnloadingInfo = new HashMap<>();
    for (LoadingUnloadingInfoDto loadingUnloadingInfoDto : payload.getLoadingUnloadingInfoDtos()) {
      cwhCodeToLoadingUnloadingInfo
          .put(loadingUnloadingInfoDto.getCwhCode(), loadingUnloadingInfoDto);
    }

    List<LoadingUnloadingDetail> updatedDetails = updateLoadingUnloadingDetailOnTripTrigger(
        tripBook, new ArrayList<>(cwhCodeToLoadingUnloadingInfo.values()));

    // The list is refilled with the same detail objects in their original order; matched ones were
    // updated in place and unmatched ones pass through unchanged.
    tripBook.getLoadingUnloadingDetails().clear();
    tripBook.getLoadingUnloadingDetails().addAll(updatedDetails);
    log.info("Updated LoadingUnloadingDetail on TripTrigger on tripBook with id: {} ",
        tripBook.getId());
  }

  /**
   * Same keying as for loading/unloading info: a repeated warehouse code keeps the last entry, and
   * detentions with no matching entry come back unchanged.
   */
  private void updateTripDetentionInfo(UpdateTripBook payload, TripBook tripBook) {
    Map<String, TripDetentionInfoDto> cwhCodeToDetentionInfo = new HashMap<>();
    for (TripDetentionInfoDto tripDetentionInfoDto : payload.getTripDetentionInfoDtos()) {
      cwhCodeToDetentionInfo.put(tripDetentionInfoDto.getCwhCode(), tripDetentionInfoDto);
    }

    List<TripDetentionDetail> updatedDetentions = updateTripDetentionDetailsOnTripTrigger(tripBook,
        new ArrayList<>(cwhCodeToDetentionInfo.values()));

    tripBook.getTripDetentionDetails().clear();
    tripBook.getTripDetentionDetails().addAll(updatedDetentions);
    log.info("Updated TripDetentionDetail on TripTrigger on tripBook with id: {} ",
        tripBook.getId());
  }

  @Transactional
  @Override
  public void updateOnDocumentTrigger(DocumentUploadTriggerDto document) {
    if (document == null) {
      log.info("Received ScannedDocumentDto is null");
      return;
    }
    // A null document and an unknown journey both end the call quietly without saving anything.
    TripBook tripBook = tripBookService.getTripBookEntryByJourneyId(document.getJourneyId());

    if (tripBook == null) {
      log.info("DocumentTrigger: No tripBook exists for journey id: {} ", document.getJourneyId());
      return;
    }

    tripBookService.isTripBookEditable(tripBook);
    Integer podCount = 0;
    // A name other than POD takes the named-document path. A POD name or an empty name takes the
    // else branch, which reuses or adds a POD entry and numbers the PODs.
    if (!"POD".equals(document.getDocumentName())
        && !StringUtils.isEmpty(document.getDocumentName())) {
      log.info("Updating TripBook on DocumentTrigger: {} on tripBook with id: {} ",
          document.toString(), tripBook.getId());
      List<ScannedDocumentDetail> existingDocuments = tripBook.getScannedDocumentDetails();

      // segregating the required document from the existing scanned documents

      List<ScannedDocumentDetail> updatedDocuments = new ArrayList<>();
      ScannedDocumentDetail relevantDocument = null;
      ScannedDocumentDetail relevantDocumentByName = null;
      Long docId = document.getDocumentId();
      // Each existing document goes to one of three places: the one whose document id equals the
      // incoming id, the one whose name equals the incoming name, or the list of documents kept as
      // they are. When several share the name, each later one replaces the earlier in
      // relevantDocumentByName, so only the last of them is carried forward.
      for (ScannedDocumentDetail doc : existingDocuments) {

        if (docId.equals(doc.getDocumentId())) {
          relevantDocument = doc;
        } else if (!StringUtils.isEmpty(document.getDocumentName()) && document.getDocumentName()
            .equals(doc.getDocumentName())) {
          relevantDocumentByName = doc;
        } else {
          updatedDocuments.add(doc);
        }
      }

      // The name match is used only when no id matched. Clearing relevantDocumentByName after
      // taking it keeps the same detail from being added a second time by the step below.
      if (relevantDocument == null && relevantDocumentByName != null) {
        relevantDocument = relevantDocumentByName;
        relevantDocumentByName = null;
      }

      // With neither an id nor a name match, a new detail linked to this trip book is built
      // carrying the incoming id and name.
      if (null == relevantDocument) {
        if (!StringUtils.isEmpty(document.getDocumentName())) {
          relevantDocument = ScannedDocumentDetail.builder().documentId(docId)
              .documentName(document.getDocumentName()).tripBook(tripBook).build();
        } else {
          relevantDocument = ScannedDocumentDetail.builder().documentId(document.getDocumentId())
              .documentName("POD").tripBook(tripBook).build();
        }
      }


      // keep the same-named document when the document was matched by its id
      if (relevantDocumentByName != null && !relevantDocument.equals(relevantDocumentByName)) {
        updatedDocuments.add(relevantDocumentByName);
      }
      // The chosen detail, existing or new, takes the dto's id, description, URL and timestamps
      // and is marked available; its name is not changed.
      ScannedDocumentDetail updatedDocument = updateDocumentDetail(relevantDocument, document);

      // documents uploaded by the user are not overwritten
      if (!checkIfDocumentIsUserUploaded(tripBook, updatedDocument)) {
        updatedDocuments.add(updatedDocument);
        //set updated documentDetails to tripbook
        tripBook.getScannedDocumentDetails().clear();
        tripBook.getScannedDocumentDetails().addAll(updatedDocuments);

        // set updated properties to trip book
        List<TripBookFieldProperty> updatedProperties = updateTripBookFieldPropertyOnDocumentTrigger(
            document, tripBook, false);

        // Passing false to the property update sets the property's user-edited flag to false and
        // derives its type from the dto's approval and receipt flags.
        tripBook.getTripBookFieldProperties().clear();
        tripBook.getTripBookFieldProperties().addAll(updatedProperties);
      }


    } else {
      // uploadNewPod returns the complete rebuilt document list, including the reused or newly
      // built POD entry, which replaces the entity's list below.
      List<ScannedDocumentDetail> documents = uploadNewPod(document, tripBook);
      // Counts every entry whose name contains POD, the new one included. For example, two earlier
      // PODs plus this upload give 3, and the dto's name becomes POD-3.
      for (ScannedDocumentDetail documentForPodCount : documents) {
        if (documentForPodCount.getDocumentName().contains("POD")) {
          podCount++;
        }
      }

      document.setDocumentName("POD-" + podCount);

      tripBook.getScannedDocumentDetails().clear();
      tripBook.getScannedDocumentDetails().addAll(documents);

    }
    tripBookService.preProcessAndSave(tripBook);

    log.info("Updated All Detail on DocumentTrigger for Document id: {} on tripBook with id: {} ",
        document.getDocumentId(), tripBook.getId());
  }

  @Transactional
  @Override
  public void updateOnDataUploadToolTrigger(DataUploadTriggerDto dataUploadToolDto) {
    if (dataUploadToolDto == null) {
      log.info("DataUploadToolDto is null");
      return;
    }
    // Same early exits as the other triggers: a null dto or an unknown journey returns without
    // saving.
    TripBook tripBook = tripBookService.getTripBookEntryByJourneyId(dataUploadToolDto.getJourneyId());
    if (tripBook == null) {
      log.info("DataUploadToolTriggerUpdate: No tripBook exists for journey id: {} ",
          dataUploadToolDto.getJourneyId());
      return;
    }
    tripBookService.isTripBookEditable(tripBook);
    log.info("Updating TripBook for DataUploadToolTrigger: {} on tripBook with id: {}",
        dataUploadToolDto.toString(), tripBook.getId());

    // A snapshot of the properties keyed section|fieldName, taken before any change and used below
    // to skip fields a user has edited. A duplicate key in the property list makes toMap throw
    // IllegalStateException.
    Map<String, TripBookFieldProperty> propertyMap = tripBook.getTripBookFieldProperties().stream()
        .collect(Collectors.toMap(x -> x.getSection() + "|" + x.getFieldName(), x -> x));

    // update grNumber and lrDate
    List<MiscellaneousDetail> updatedMiscDetails = new ArrayList<>();
    // New LR dates and GR numbers are put in front of the stored comma-separated value instead of
    // replacing it. For example, stored "G1" with incoming [G2, G3] becomes "G2,G3,G1", and an
    // empty or missing incoming list leaves the stored value as it is.
    for (MiscellaneousDetail detail : tripBook.getMiscellaneousDetails()) {

      if ("LR_DATE".equals(detail.getFieldName())) {
        detail.setFieldValue(buildCommaSeparatedStringForLrDate(dataUploadToolDto.getLrDates(),
            detail.getFieldValue()));
      } else if ("GR_NUMBER".equals(detail.getFieldName())) {
        detail.setFieldValue(
            buildCommaSeparatedString(dataUploadToolDto.getGrNumbers(), detail.getFieldValue()));
      }
      updatedMiscDetails.add(detail);

    }
    tripBook.getMiscellaneousDetails().clear();
    tripBook.getMiscellaneousDetails().addAll(updatedMiscDetails);

    //ignore override if user edited is true
    // setting actual weight

    if (null != dataUploadToolDto.getActualWeight()
        && !propertyMap.get(FieldPropertySection.FREIGHT_CHARGE_SECTION.getSectionName() + "|"
        + "FREIGHT_ACTUAL_WEIGHT").getIsUserEdited()) {
      // Reached only when a weight arrived and the FREIGHT_ACTUAL_WEIGHT property is not user
      // edited; that property is expected to exist, because its flag is read without a null check.
      // With the higher-of-weight-or-vehicle-capacity basis the freight charge is recomputed from
      // the new weight.
      FreightDetail freightDetail = tripBook.getFreightDetail();
      freightDetail.setActualWeight(dataUploadToolDto.getActualWeight());
      if (ChargeBasis.HIGHER_OF_WEIGHT_OR_VEHICLE_CAPACITY
          .equals(freightDetail.getChargeBasis())) {
        freightDetail.setFreightCharge(tripBookService
            .calculateFreightChargeAsHigherValue(freightDetail));
      }

      tripBook.setFreightDetail(freightDetail);
      log.info("Updated FreightDetail on DataUploadToolTrigger on tripBook with id: {} ",
          tripBook.getId());
    }

    // setting uomQuantity.
    if (null != dataUploadToolDto.getUomQuantity()
        && !propertyMap.get(FieldPropertySection.FREIGHT_CHARGE_SECTION.getSectionName() + "|"
        + "FREIGHT_UOM_QUANTITY").getIsUserEdited()) {
      // This block runs after the weight block, so when both values arrive, calculateCharge runs
      // on a detail that already holds the new weight.
      FreightDetail freightDetail = tripBook.getFreightDetail();
      freightDetail.setChargeBasisQuantity(dataUploadToolDto.getUomQuantity());
      freightDetail.calculateCharge();
      tripBook.setFreightDetail(freightDetail);
      log.info("Updated FreightDetail on DataUploadToolTrigger on tripBook with id: {} ",
          tripBook.getId());
    }

    // setting clientCustom fields

    if (dataUploadToolDto.getCustomClientFields() != null) {
      // updateClientFields returns copies made with the copy constructor, with incoming values
      // applied to fields that are not user edited. The list is fully built before the entity list
      // is cleared, so no field is lost.
      List<ClientCustomFieldDetail> updatedClientDetails = updateClientFields(
          tripBook.getClientCustomFieldDetails(), dataUploadToolDto.getCustomClientFields(), propertyMap);
      tripBook.getClientCustomFieldDetails().clear();
      tripBook.getClientCustomFieldDetails().addAll(updatedClientDetails);
      log.info("Updated ClientFields on DataUploadToolTrigger on tripBook with id: {} ",
          tripBook.getId());
    }

    // setting podCustom fields

    if (dataUploadToolDto.getCustomPodFields() != null) {
      // Same copy-and-apply rule for POD custom fields, keyed under the POD field section.
      List<PodCustomFieldDetail> updatedPodDetails = updatePodFields(
          tripBook.getPodCustomFieldDetails(), dataUploadToolDto.getCustomPodFields(), propertyMap);
      tripBook.getPodCustomFieldDetails().clear();
      tripBook.getPodCustomFieldDetails().addAll(updatedPodDetails);
      log.info("Updated PodFields on DataUploadToolTrigger on tripBook with id: {} ",
          tripBook.getId());
    }

    // updating loading unloading and trip detention info

    if (!CollectionUtils.isEmpty(dataUploadToolDto.getPodCwhDetailsDtos())) {
      // Both maps are keyed by warehouse code and hold every existing entry, so refilling the
      // lists from their values keeps the old entries and adds one for each new code. List order
      // then follows map iteration rather than the original order.
      Map<String, TripDetentionDetail> detentionMap = tripBook.getTripDetentionDetails().stream()
          .collect(Collectors.toMap(x -> x.getCwhCode(), x -> x));
      Map<String, LoadingUnloadingDetail> loadingUnloadingDetailMap =
          tripBook.getLoadingUnloadingDetails()
              .stream().collect(Collectors.toMap(x -> x.getCwhCode(), x -> x));

      // The first existing detention and loading/unloading entries act as templates for warehouses
      // that are not yet on the trip book. Both lists therefore need at least one entry; an empty
      // list makes get(0) throw IndexOutOfBoundsException.
      TripDetentionDetail sampleDetention = tripBook.getTripDetentionDetails().get(0);
      LoadingUnloadingDetail sampleLoadingUnloadingDetail = tripBook.getLoadingUnloadingDetails()
          .get(0);

      // Cleared only after the maps and templates have been taken, because both are read from
      // these lists.
      tripBook.getLoadingUnloadingDetails().clear();
      tripBook.getTripDetentionDetails().clear();

      log.info("Updating LoadingUnloadingDetail on DataUploadToolTrigger for {} CWHs for tripBookId: {}",
          dataUploadToolDto.getPodCwhDetailsDtos().size(), tripBook.getId());
      // The loading/unloading list is refilled first, and the property pass at the end of this
      // method relies on it holding an entry for every warehouse code in the upload.
      tripBook.getLoadingUnloadingDetails()
          .addAll(updateLoadingUnloadingDetailsOnDataUploadTrigger(loadingUnloadingDetailMap,
              dataUploadToolDto.getPodCwhDetailsDtos(), propertyMap,
              sampleLoadingUnloadingDetail));
      log.info("Updated LoadingUnloadingDetail on DataUploadToolTrigger on tripBook with id: {} ",
          tripBook.getId());
      log.info("Updating TripDetentionDetail on DataUploadToolTrigger for {} CWHs for tripBook: {}",
          dataUploadToolDto.getPodCwhDetailsDtos().size(), tripBook.getId());
      tripBook.getTripDetentionDetails()
          .addAll(updateDetentionDetailsOnDataUploadTrigger(detentionMap,
              dataUploadToolDto.getPodCwhDetailsDtos(), propertyMap, sampleDetention));
      log.info("Updated TripDetentionDetail on DataUploadToolTrigger on tripBook with id: {} ",
          tripBook.getId());
    }

    // Two property passes run in sequence. The first marks uom-quantity properties applicable; the
    // second is built from the list the first produced and marks as filled each field this upload
    // supplied.
    List<TripBookFieldProperty> updatedProperties = updateLoadingUnloadingProperties(tripBook);
    tripBook.getTripBookFieldProperties().clear();
    tripBook.getTripBookFieldProperties().addAll(updatedProperties);

    // The list passed here is the one just rebuilt, so it has a detail for every uploaded
    // warehouse code and the lookup by code inside the called method finds one.
    List<TripBookFieldProperty> properties = updateFieldPropertyOnDataToolUploadTrigger(dataUploadToolDto,
        tripBook, tripBook.getLoadingUnloadingDetails());
    tripBook.getTripBookFieldProperties().clear();
    tripBook.getTripBookFieldProperties().addAll(properties);

    tripBookService.preProcessAndSave(tripBook);
    log.info("Updated Detail on DataUploadToolTrigger on tripBook with id: {} ", tripBook.getId());
  }

  @Transactional
  @Override
  public Boolean updateUserEditableFields(Long tripBookId,
      UserEditableFieldsDto userEditableFieldsDto) {
    // A null dto is treated as nothing to do and still reports success, while a missing trip book
    // throws PrimeBillingException.
    if (userEditableFieldsDto == null) {
      log.info("userEditableFieldDto is null");
      return true;
    }
    TripBook tripBook = tripBookService.getTripBookEntryById(tripBookId);
    if (null == tripBook) {
      throw new PrimeBillingException("Tripbook not found - " + tripBookId);
    }
    tripBookService.isTripBookEditable(tripBook);

    userEditableFieldsDto.validate();

    log.info("Updating TripBook UserEditableFieldUpdate: {} on tripBook with id: {} ",
        userEditableFieldsDto.toString(), tripBookId);

    // updating contract route code
    if (!StringUtils.isEmpty(userEditableFieldsDto.getContractRouteCode()) && !userEditableFieldsDto
        .getContractRouteCode().equals(tripBook.getContractRouteCode())) {
      // Called only for a non-empty route code that differs from the stored one, so resending the
      // same code does nothing here.
      tripBookService
          .updateContractRouteCode(tripBook, userEditableFieldsDto.getContractRouteCode());
    }

    // updating grNumber and lrDate

    for (MiscellaneousDetail detail : tripBook.getMiscellaneousDetails()) {

      // Unlike the data-upload path, user input replaces the stored value, because null is passed
      // as the existing value. For example, [L1, L2] gives "L1,L2", and an empty or missing list
      // gives null, which clears the field.
      if ("LR_DATE".equals(detail.getFieldName())) {
        detail
            .setFieldValue(buildCommaSeparatedStringForLrDate(userEditableFieldsDto.getLrDate(), null));
      } else if ("GR_NUMBER".equals(detail.getFieldName())) {
        detail
            .setFieldValue(buildCommaSeparatedString(userEditableFieldsDto.getGrNumber(), null));
      }

    }

    // Freight values are applied before the warehouse, custom field and charge updates; none of
    // those later steps read the freight detail.
    updateFreightDetails(userEditableFieldsDto, tripBook);

    // update cwh details
    if (!CollectionUtils.isEmpty(userEditableFieldsDto.getCwhFields())) {
      // Warehouse fields, POD fields and client fields each change only when the dto carries a
      // non-empty collection for them.
      updateClientWarehouseSpecificFields(tripBookId, userEditableFieldsDto, tripBook);
    }

    // update pod custom field details

    if (!CollectionUtils.isEmpty(userEditableFieldsDto.getPodFields())) {
      updatePodCustomFields(tripBookId, userEditableFieldsDto, tripBook);
    }

    // update client custom field details

    if (!CollectionUtils.isEmpty(userEditableFieldsDto.getClientFields())) {
      updateClientCustomFields(tripBookId, userEditableFieldsDto, tripBook);
    }

    //updating incidental charges

    // update entire incidental charges

    updateDeleteIncidentalCharges(tripBookId, userEditableFieldsDto, tripBook);

    //updating other charges

    // update entire other charges

    updateDeleteOtherCharges(tripBookId, userEditableFieldsDto, tripBook);

    // updating field property applicability

    if (!CollectionUtils.isEmpty(userEditableFieldsDto.getPropertyApplicabilityList())) {

      // Applicability flags are set on the existing property objects; the returned trip book is
      // the same instance.
      tripBook = markFieldPropertyApplicability(tripBook,
          userEditableFieldsDto.getPropertyApplicabilityList());

    }

    // Incidental and other charge properties are detached from the trip book and removed. They are
    // collected first and removed afterwards, so the list is not changed while the index loop
    // reads it. This must come before updateConfigOnUserInput, which adds one fresh property per
    // charge; run later, it would remove those fresh ones too.
    List<TripBookFieldProperty> propertiesToRemove = new ArrayList<>();
    for (int i = 0; i < tripBook.getTripBookFieldProperties().size(); i++) {
      String section = tripBook.getTripBookFieldProperties().get(i).getSection();
      if (section.equals(FieldPropertySection.INCIDENTAL_CHARGE_SECTION.getSectionName())
          || section.equals(FieldPropertySection.OTHER_CHARGE_SECTION.getSectionName())) {
       tripBook.getTripBookFieldProperties().get(i).setTripBook(null);
       propertiesToRemove.add(tripBook.getTripBookFieldProperties().get(i));
      }

    }
    // remove tripbookfieldproperty
    tripBook.getTripBookFieldProperties().removeAll(propertiesToRemove);

    // Sets the filled and user-edited flags to match the values this request carried, and adds the
    // charge properties.
    updateConfigOnUserInput(tripBook, userEditableFieldsDto);

    tripBookService.preProcessAndSave(tripBook);
    log.info("Updated Detail on UserInput on tripBook with id: {} ", tripBook.getId());
    return true;
  }

  private void updateDeleteOtherCharges(Long tripBookId,
      UserEditableFieldsDto userEditableFieldsDto, TripBook tripBook) {
    // Existing other charges are deleted through the service on every user update, so a dto with
    // an empty or missing list leaves the trip book with no other charges at all.
    tripBookService.deleteOtherChargeDetails(tripBook);
    // create new other charges if received

    if (!CollectionUtils.isEmpty(userEditableFieldsDto.getOtherCharges())) {
      List<OtherChargeDetail> otherCharges = new ArrayList<>();
      for (OtherChargeDto otherCharge : userEditableFieldsDto.getOtherCharges()) {
        otherCharges.add(OtherChargeDetail.builder().name(otherCharge.getChargeName())
            .tripBook(tripBook).charges(otherCharge.getCharges())
            .description(otherCharge.getDescription()).build());
      }

      tripBook.getOtherChargeDetails().addAll(otherCharges);
    }
    log.info("Updated Other Charges on tripBook with id: {} ", tripBookId);
  }

  /**
   * Same replace-all rule as for other charges: existing incidental charges are deleted every
   * time, and each dto entry becomes a new detail linked to this trip book.
   */
  private void updateDeleteIncidentalCharges(Long tripBookId,
      UserEditableFieldsDto userEditableFieldsDto, TripBook tripBook) {
    // delete existing incidental charges

    tripBookService.deleteIncidentalCharges(tripBook);

    // create new incidental charges if received

    if (!CollectionUtils.isEmpty(userEditableFieldsDto.getIncidentalCharges())) {
      List<IncidentalChargeDetail> incidentalCharges = new ArrayList<>();
      for (IncidentalChargeDto incidentalCharge : userEditableFieldsDto
          .getIncidentalCharges()) {
        incidentalCharges
            .add(IncidentalChargeDetail.builder().name(incidentalCharge.getChargeName())
                .tripBook(tripBook).charges(incidentalCharge.getCharges())
                .description(incidentalCharge.getDescription()).build());
      }
      tripBook.getIncidentalChargeDetails().addAll(incidentalCharges);
    }
    log.info("Updated IncidentalCharges on tripBook with id: {} ", tripBookId);
  }

  /**
   * Only names that already exist among the trip book's client fields are updated; unknown names
   * are ignored, and a null value in the dto overwrites the stored one. Two stored fields with the
   * same name make toMap throw IllegalStateException.
   */
  private void updateClientCustomFields(Long tripBookId,
      UserEditableFieldsDto userEditableFieldsDto, TripBook tripBook) {
    Map<String, ClientCustomFieldDetail> clientDetailMap =
        tripBook.getClientCustomFieldDetails().stream()
            .collect(Collectors.toMap(x -> x.getFieldName(), x -> x));

    for (String field : userEditableFieldsDto.getClientFields().keySet()) {
      log.info("Updating ClientField: {} on tripBook with id: {} ", field, tripBookId);

      if (clientDetailMap.containsKey(field)) {
        ClientCustomFieldDetail detail = clientDetailMap.get(field);
        detail.setFieldValue(userEditableFieldsDto.getClientFields().get(field));

      }
    }
    log.info("Updated ClientFields on tripBook with id: {} ", tripBookId);
  }

  /**
   * Same rule for POD custom fields: only existing names change, and unknown names in the dto are
   * ignored.
   */
  private void updatePodCustomFields(Long tripBookId,
      UserEditableFieldsDto userEditableFieldsDto, TripBook tripBook) {
    Map<String, PodCustomFieldDetail> podDetailMap = tripBook.getPodCustomFieldDetails().stream()
        .collect(Collectors.toMap(x -> x.getFieldName(), x -> x));

    for (String field : userEditableFieldsDto.getPodFields().keySet()) {
      log.info("Updating PodField: {} on tripBook with id: {} ", field, tripBookId);

      if (podDetailMap.containsKey(field)) {
        PodCustomFieldDetail detail = podDetailMap.get(field);
        detail.setFieldValue(userEditableFieldsDto.getPodFields().get(field));
      }
    }
    log.info("Updated PodFields on tripBook with id: {} ", tripBookId);
  }

  /**
   * Does not call isTripBookEditable or save itself; updateUserEditableFields does both around
   * this call. Both maps are keyed by warehouse code, and a repeated code in either list makes
   * toMap throw IllegalStateException.
   */
  @Override
  public void updateClientWarehouseSpecificFields(Long tripBookId,
      UserEditableFieldsDto userEditableFieldsDto, TripBook tripBook) {
    Map<String, TripDetentionDetail> detentionMap = tripBook.getTripDetentionDetails().stream()
        .collect(Collectors.toMap(x -> x.getCwhCode(), x -> x));
    Map<String, LoadingUnloadingDetail> loadingUnloadingDetailMap =
        tripBook.getLoadingUnloadingDetails().stream()
            .collect(Collectors.toMap(x -> x.getCwhCode(), x -> x));

    for (CwhEditableFieldsDto cwhField : userEditableFieldsDto.getCwhFields()) {
      log.info("Updating CwhDetails: {} on tripBook with id: {} ", cwhField.toString(),
          tripBookId);

      LoadingUnloadingDetail detail = loadingUnloadingDetailMap.get(cwhField.getCwhCode());
      TripDetentionDetail detention = detentionMap.get(cwhField.getCwhCode());
      // Stored operating hours are fetched for each warehouse in the dto, whether or not it has a
      // detention entry. A code with neither a detention nor a loading/unloading entry passes
      // through this loop without any change.
      List<CwhOperatingHoursDto> operatingHoursDtos = CwhOperatingHours
          .convert(operatingHoursService.getReadOnlyByCwhCode(cwhField.getCwhCode()));

      if (detail != null) {
        updateLoadingUnloadingCharges(cwhField, detail);
      }
      if (detention != null) {
        updateDetentionCharges(cwhField, detention, operatingHoursDtos);
      }

    }
    log.info("Updated CwhDetail on tripBook with id: {} ", tripBookId);
  }

  /**
   * Only non-null dto values overwrite, so this path cannot clear a stored check-in or check-out.
   * Billable hours and days are recomputed only when both timestamps exist and stored operating
   * hours were found; otherwise the previous figures stay.
   */
  private void updateDetentionCharges(CwhEditableFieldsDto cwhField,
      TripDetentionDetail detention, List<CwhOperatingHoursDto> operatingHoursDtos) {
    if (cwhField.getPodCheckInTime() != null) {
      detention.setPodCheckInTimestamp(cwhField.getPodCheckInTime());
    }
    if (cwhField.getPodCheckOutTime() != null) {
      detention.setPodCheckOutTimestamp(cwhField.getPodCheckOutTime());
    }
    if (cwhField.getManualDetentionCharges() != null) {
      detention.setManualDetentionCharges(cwhField.getManualDetentionCharges());
    }
    if (detention.getPodCheckInTimestamp() != null
        && detention.getPodCheckOutTimestamp() != null
        && !CollectionUtils.isEmpty(operatingHoursDtos)) {
      detention.setPodBillableDetentionHours(calculateBillableHours(
          detention.getPodCheckInTimestamp(), detention.getPodCheckOutTimestamp(),
          detention.getCwhExclusionHours(), operatingHoursDtos));
      detention.setPodBillableDetentionDays(calculateBillableDays(detention
          .getPodBillableDetentionHours()));
    }
  }

  private void updateLoadingUnloadingCharges(CwhEditableFieldsDto cwhField,
      LoadingUnloadingDetail detail) {
    // The uom quantity takes the first non-null of the loading, unloading and third-party
    // quantities. For example, loading null, unloading 12 and third-party 5 gives 12, and all
    // three null set it to null.
    detail.setUomQuantity(cwhField.getLoadingUomQuantity() != null ? cwhField.getLoadingUomQuantity()
        : (cwhField.getUnloadingUomQuantity() != null ? cwhField.getUnloadingUomQuantity() :
        cwhField.getTpLoadingUnloadingUomQuantity()));

    // Charges go to podCharges only on a POD-based side that matches the warehouse's type or
    // activity. When both sides match, the same value is written twice.
    if (cwhField.getLoadingUnloadingCharges() != null) {
      if (LoadingUnloadingChargeType.POD_BASED.equals(detail.getLoadingChargeType()) &&
          (ClientWarehouseType.LOADING.equals(
              detail.getCwhType()) ||
              ClientWarehouseActivityType.LOADING.equals(detail.getActivityType()))) {
        detail.setPodCharges(cwhField.getLoadingUnloadingCharges());
      }
      if (LoadingUnloadingChargeType.POD_BASED.equals(detail.getUnloadingChargeType()) &&
          (ClientWarehouseType.UNLOADING.equals(
              detail.getCwhType()) ||
              ClientWarehouseActivityType.UNLOADING.equals(detail.getActivityType()))) {
        detail.setPodCharges(cwhField.getLoadingUnloadingCharges());
      }

    }
  }

  /**
   * A new uom quantity is stored without any recalculation here, while a new actual weight
   * recomputes the freight charge for the higher-of-weight-or-vehicle-capacity basis.
   */
  private void updateFreightDetails(UserEditableFieldsDto userEditableFieldsDto, TripBook tripBook) {

    // setting uom Quantity

    if (null != userEditableFieldsDto.getUomQuantity()) {
      tripBook.getFreightDetail().setChargeBasisQuantity(userEditableFieldsDto.getUomQuantity());
    }

    // setting actualWeight
    if (null != userEditableFieldsDto.getActualWeight()) {
      tripBook.getFreightDetail().setActualWeight(userEditableFieldsDto.getActualWeight());
      if (ChargeBasis.HIGHER_OF_WEIGHT_OR_VEHICLE_CAPACITY
          .equals(tripBook.getFreightDetail().getChargeBasis())) {
        tripBook.getFreightDetail()
            .setFreightCharge(tripBookService
                .calculateFreightChargeAsHigherValue(tripBook.getFreightDetail()));
      }
    }
  }

  @Override
  public TripBook updateTripBookConfigOnCsvImport(Long tripBookId, Set<String> updatedPodFields,
      Set<String> updatedClientFields) {
    // An id with no trip book yields null, which the overload returns unchanged.
    return updateTripBookConfigOnCsvImport(tripBookService.getTripBookEntryById(tripBookId),
        updatedPodFields, updatedClientFields);
  }

  /**
   * Same, on a trip book the caller already holds (and saves).
   */
  @Override
  public TripBook updateTripBookConfigOnCsvImport(TripBook tripBook, Set<String> updatedPodFields,
      Set<String> updatedClientFields) {
    // Each name in the two sets is expected to have a property in the matching section, since the
    // lookup result is used without a null check. Unlike toMap, put lets a duplicate key replace
    // the earlier entry, so duplicate properties collapse to one when the list is rebuilt from the
    // map's values.
    if (tripBook != null) {
      tripBookService.isTripBookEditable(tripBook);
      Map<String, TripBookFieldProperty> propertyMap = new HashMap<>();
      tripBook.getTripBookFieldProperties().forEach(property -> {
        propertyMap
            .put(property.getSection() + "|" + property.getFieldName(), property);
      });

      //update properties

      for (String podField : updatedPodFields) {
        propertyMap.get(FieldPropertySection.POD_FIELD_SECTION.getSectionName() + "|" + podField)
            .setIsValueFilled(true);
      }

      for (String clientField : updatedClientFields) {
        propertyMap.get(FieldPropertySection.CLIENT_FIELD_SECTION.getSectionName() + "|" +
            clientField).setIsValueFilled(true);
      }

      tripBook.getTripBookFieldProperties().clear();
      tripBook.getTripBookFieldProperties().addAll(propertyMap.values());
    }

    return tripBook;
  }

  /**
   * A dto with a key matches a property whose stored fieldName ends in "|key", such as a
   * per-warehouse property; entries that match no property are ignored.
   */
  private TripBook markFieldPropertyApplicability(TripBook tripBook,
      List<FieldPropertyDto> propertyApplicabilityList) {
    Map<String, TripBookFieldProperty> propertyMap = tripBook.getTripBookFieldProperties().stream()
        .collect(
            Collectors.toMap(x -> x.getSection() + "|" + x.getFieldName(), x -> x));

    for (FieldPropertyDto dto : propertyApplicabilityList) {
      TripBookFieldProperty property;
      if (StringUtils.isEmpty(dto.getKey())) {
        property = propertyMap.get(dto.getSection() + "|" + dto.getFieldName());
      } else {
        property = propertyMap
            .get(dto.getSection() + "|" + dto.getFieldName() + "|" + dto.getKey());
      }

      if (property != null) {
        property.setIsApplicable(dto.getIsApplicable());
      }
    }
    return tripBook;
  }

  /**
   * Per-warehouse properties are looked up as section|CWH_UOM_QUANTITY|cwhCode in a map keyed
   * section|fieldName, so their fieldName must have the form CWH_UOM_QUANTITY|cwhCode for the
   * lookup to hit.
   */
  private List<TripBookFieldProperty> updateLoadingUnloadingProperties(TripBook tripBook) {
    Map<String, TripBookFieldProperty> propertyMap = tripBook.getTripBookFieldProperties().stream()
        .collect(
            Collectors.toMap(x -> x.getSection() + "|" + x.getFieldName(), x -> x));

    for (LoadingUnloadingDetail detail : tripBook.getLoadingUnloadingDetails()) {
      // Selects details whose warehouse charge type is POD_BASED and that either load with a FIXED
      // loading charge or unload with a FIXED unloading charge; && binds tighter than ||, which
      // gives this grouping inside the parentheses.
      if (LoadingUnloadingChargeType.POD_BASED.equals(detail.getCwhChargeType())
          && (ClientWarehouseActivityType.LOADING.equals(detail.getActivityType()) &&
          LoadingUnloadingChargeType.FIXED.equals(detail.getLoadingChargeType())
          || ClientWarehouseActivityType.UNLOADING.equals(detail.getActivityType()) &&
          LoadingUnloadingChargeType.FIXED.equals(detail.getUnloadingChargeType()))) {
        String sectionName = null;
        // A loading warehouse maps to the loading section and an unloading warehouse to the
        // unloading section; any other type, null included, maps to the third-party section.
        if (ClientWarehouseType.LOADING.equals(detail.getCwhType())) {
          sectionName = FieldPropertySection.LOADING_CHARGE_SECTION.getSectionName();
        } else if (ClientWarehouseType.UNLOADING.equals(detail.getCwhType())) {
          sectionName = FieldPropertySection.UNLOADING_CHARGE_SECTION.getSectionName();
        } else {
          sectionName = FieldPropertySection.TP_LOADING_UNLOADING_CHARGE_SECTION.getSectionName();
        }
        TripBookFieldProperty property = propertyMap
            .get(sectionName + "|" + "CWH_UOM_QUANTITY"
                + "|" + detail.getCwhCode());
        // Applicability is only ever set to true here; no property is turned off, so a flag set by
        // an earlier trigger stays on.
        property.setIsApplicable(true);
      }
    }

    return new ArrayList<>(propertyMap.values());
  }

  private List<TripDetentionDetail> updateDetentionDetailsOnDataUploadTrigger(
      Map<String, TripDetentionDetail> detentionMap, List<PodCwhDetailsDto> cwhDtos,
      Map<String, TripBookFieldProperty> propertyMap, TripDetentionDetail sampleDetention) {
    for (PodCwhDetailsDto cwh : cwhDtos) {
      log.info("Updating TripDetentionDetail on DataUploadToolTrigger : {} ", cwh.toString());
      TripDetentionDetail detention = detentionMap.get(cwh.getCwhCode());

      // A warehouse without a detention gets one built from the template's applicability,
      // calculation type, trip book, slabs, exclusion hours and rate, and is put in the map so it
      // is part of the returned list.
      if (detention == null) {
        detention = TripDetentionDetail.builder().applicability(sampleDetention.getApplicability())
            .calculationType(sampleDetention.getCalculationType())
            .tripBook(sampleDetention.getTripBook())
            .slabDetails(sampleDetention.getSlabDetails())
            .cwhExclusionHours(sampleDetention.getCwhExclusionHours())
            .rate(sampleDetention.getRate()).cwhCode(cwh.getCwhCode()).build();
        detentionMap.put(cwh.getCwhCode(), detention);
      }

     // For check-in, check-out and manual charges alike, the value is written only when the
     // per-warehouse property is not user edited, and always written when no such property exists.
     // A null time in the dto clears the stored timestamp.
     if (propertyMap.containsKey(FieldPropertySection.DETENTION_CHARGE_SECTION.getSectionName() +
          "|" + "POD_CHECK_IN" + "|" + cwh.getCwhCode())) {

       if (!propertyMap.get(FieldPropertySection.DETENTION_CHARGE_SECTION.getSectionName() + "|"
           + "POD_CHECK_IN" + "|" + cwh.getCwhCode()).getIsUserEdited()) {
         detention.setPodCheckInTimestamp(
             cwh.getCheckInTime() != null ? new DateTime(cwh.getCheckInTime())
                 : null);
       }
     } else {
       detention.setPodCheckInTimestamp(
           cwh.getCheckInTime() != null ? new DateTime(cwh.getCheckInTime())
               : null);
     }

     if (propertyMap.containsKey(FieldPropertySection.DETENTION_CHARGE_SECTION.getSectionName() +
         "|" + "POD_CHECK_OUT" + "|" + cwh.getCwhCode())) {
       if (!propertyMap.get(FieldPropertySection.DETENTION_CHARGE_SECTION.getSectionName() + "|"
           + "POD_CHECK_OUT" + "|" + cwh.getCwhCode()).getIsUserEdited()) {
         detention.setPodCheckOutTimestamp(
             cwh.getCheckOutTime() != null ? new DateTime(cwh.getCheckOutTime())
                 : null);
       }
     } else {
       detention.setPodCheckOutTimestamp(
           cwh.getCheckOutTime() != null ? new DateTime(cwh.getCheckOutTime())
               : null);
     }



      if (propertyMap.containsKey(FieldPropertySection.DETENTION_CHARGE_SECTION.getSectionName() +
          "|" + "MANUAL_DETENTION_CHARGES" + "|" + cwh.getCwhCode())) {
        if (!propertyMap.get(FieldPropertySection.DETENTION_CHARGE_SECTION.getSectionName() + "|"
            + "MANUAL_DETENTION_CHARGES" + "|" + cwh.getCwhCode()).getIsUserEdited()) {
          detention.setManualDetentionCharges(cwh.getManualDetentionCharges());
        }
      } else {
        detention.setManualDetentionCharges(cwh.getManualDetentionCharges());
      }

      // Billable figures use the operating hours sent with this upload, not stored ones; when
      // either timestamp is missing, the previous figures remain.
      if (detention.getPodCheckInTimestamp() != null &&
          detention.getPodCheckOutTimestamp() != null) {
        detention.setPodBillableDetentionHours(calculateBillableHours(
            detention.getPodCheckInTimestamp(), detention.getPodCheckOutTimestamp(),
            detention.getCwhExclusionHours(), cwh.getCwhOperatingHours()));
        detention.setPodBillableDetentionDays(calculateBillableDays(detention
            .getPodBillableDetentionHours()));
      }

    }
    return new ArrayList<>(detentionMap.values());
  }

  private List<LoadingUnloadingDetail> updateLoadingUnloadingDetailsOnDataUploadTrigger(
      Map<String, LoadingUnloadingDetail> loadingUnloadingDetailMap, List<PodCwhDetailsDto> cwhDtos,
      Map<String, TripBookFieldProperty> propertyMap, LoadingUnloadingDetail sampleDetail) {

    for (PodCwhDetailsDto cwh : cwhDtos) {
      log.info("Updating LoadingUnloadingDetails on DataUploadToolTrigger : {} ", cwh.toString());

      LoadingUnloadingDetail detail = loadingUnloadingDetailMap.get(cwh.getCwhCode());
      // A warehouse without a detail gets one built from the template's applicabilities and trip
      // book, starting with the uploaded charges.
      if (detail == null) {
        detail = LoadingUnloadingDetail.builder()
            .loadingApplicability(sampleDetail.getLoadingApplicability())
            .unloadingApplicability(sampleDetail.getUnloadingApplicability())
            .tripBook(sampleDetail.getTripBook()).cwhCode(cwh.getCwhCode())
            .podCharges(cwh.getLoadingUnloadingCharges()).build();
        loadingUnloadingDetailMap.put(cwh.getCwhCode(), detail);
      }
      String sectionName = null;

      // valueOf needs a ClientWarehouseActivityType constant with the same name as the dto's
      // warehouse type, otherwise it throws IllegalArgumentException. The section is then chosen
      // from the detail's stored cwhType, which the builder above does not set for a new detail.
      detail.setActivityType(ClientWarehouseActivityType.valueOf(cwh.getCwhType().name()));
      if (ClientWarehouseType.LOADING.equals(detail.getCwhType())) {
        sectionName = FieldPropertySection.LOADING_CHARGE_SECTION.getSectionName();
      } else if (ClientWarehouseType.UNLOADING.equals(detail.getCwhType())) {
        sectionName = FieldPropertySection.UNLOADING_CHARGE_SECTION.getSectionName();
      } else {
        sectionName = FieldPropertySection.TP_LOADING_UNLOADING_CHARGE_SECTION.getSectionName();
      }

      // The per-warehouse properties of the chosen section are read without a null check, so they
      // are expected to exist. A non-null value is applied only when its property is not user
      // edited, which can overwrite the charges a new detail received from the builder.
      if (null != cwh.getUomQuantity() && !propertyMap
          .get(sectionName + "|" + "CWH_UOM_QUANTITY" + "|" +
              cwh.getCwhCode()).getIsUserEdited()) {

        detail.setUomQuantity(cwh.getUomQuantity());
      }
      if (null != cwh.getLoadingUnloadingCharges() && !propertyMap
          .get(sectionName + "|" + "LOADING_UNLOADING_CHARGES" + "|" +
              cwh.getCwhCode()).getIsUserEdited()) {
        detail.setPodCharges(cwh.getLoadingUnloadingCharges());
      }

    }
    return new ArrayList<>(loadingUnloadingDetailMap.values());
  }

  private List<ClientCustomFieldDetail> updateClientFields(
      List<ClientCustomFieldDetail> clientFields, Map<String, String> clientFieldValues,
      Map<String, TripBookFieldProperty> propertyMap) {

    List<ClientCustomFieldDetail> customFieldDetails = new ArrayList<>();
    for (ClientCustomFieldDetail givenDetail : clientFields) {
      final ClientCustomFieldDetail detail = new ClientCustomFieldDetail(givenDetail);
      // Copies every field and changes only those named in the upload whose property is not user
      // edited; the log line reads the trip book id through the original detail, so that detail
      // has to carry its trip book.
      if (clientFieldValues.containsKey(givenDetail.getFieldName())
          && !propertyMap.get(FieldPropertySection.CLIENT_FIELD_SECTION
          .getSectionName() + "|" + givenDetail.getFieldName()).getIsUserEdited()) {
        log.info("Updating ClientField on DataUploadToolTrigger: {} for tripBook with id: {} ",
            givenDetail.getFieldName(), givenDetail.getTripBook().getId());

        detail.setFieldValue(clientFieldValues.get(givenDetail.getFieldName()));

      }
      customFieldDetails.add(detail);
    }
    return customFieldDetails;
  }

  private List<PodCustomFieldDetail> updatePodFields(List<PodCustomFieldDetail> podFields,
      Map<String, String> podFieldValues, Map<String, TripBookFieldProperty> propertyMap) {

    List<PodCustomFieldDetail> podFieldDetails = new ArrayList<>();
    for (PodCustomFieldDetail givenDetail : podFields) {
      // Same copy-and-apply rule as for client fields, checked against the POD field section.
      final PodCustomFieldDetail detail = new PodCustomFieldDetail(givenDetail);
      if (podFieldValues.containsKey(givenDetail.getFieldName())
          && !propertyMap.get(
          FieldPropertySection.POD_FIELD_SECTION.getSectionName() + "|" + givenDetail
              .getFieldName()).getIsUserEdited()) {
        log.info("Updating PodField on DataUploadToolTrigger: {} for tripBook with id: {} ",
            givenDetail.getFieldName(), givenDetail.getTripBook().getId());

        detail.setFieldValue(podFieldValues.get(givenDetail.getFieldName()));
      }
      podFieldDetails.add(detail);

    }
    return podFieldDetails;

  }

  private ScannedDocumentDetail updateDocumentDetail(ScannedDocumentDetail documentDetail,
      DocumentUploadTriggerDto documentDto) {
    log.info("Updating Document: {} ", documentDto.toString());
    documentDetail.setDocumentId(documentDto.getDocumentId());
    documentDetail.setDescription(documentDto.getDocumentDescription());
    documentDetail.setDocumentUrl(documentDto.getDocumentUrl());
    documentDetail.setIsAvailable(true);
    // Each timestamp becomes null when the dto lacks it, so an update without a dispatched or
    // received time clears any earlier one; the approved time is stored as the uploaded time.
    documentDetail.setUploadedTimestamp(
        documentDto.getApprovedTimestamp() != null ? new DateTime(
            documentDto.getApprovedTimestamp()) : null);
    documentDetail.setDispatchedTimestamp(documentDto.getDispatchedTimestamp() != null
        ? new DateTime(documentDto.getDispatchedTimestamp())
        : null);
    documentDetail
        .setReceivedTimestamp(documentDto.getReceivedTimestamp() != null ? new DateTime(documentDto
            .getReceivedTimestamp()) : null);

    return documentDetail;
  }

  private List<TripDetentionDetail> updateTripDetentionDetailsOnTripTrigger(TripBook tripBook,
      List<TripDetentionInfoDto> detentionInfoDtos) {
    log.info("Updating TripDetentionDetail on TripTrigger for tripBook with id: {} ",
        tripBook.getId());

    Map<String, TripDetentionInfoDto> detentionInfoDtoMap = detentionInfoDtos.stream()
        .collect(Collectors.toMap(x -> x.getCwhCode(), x -> x));

    List<TripDetentionDetail> updatedDetentionDetailList = new ArrayList<>();

    // Both prime timestamps of a matched detention are always overwritten, null included. Billable
    // figures are recomputed only when both are present, but calculateCharges runs for every
    // matched detention, and unmatched ones pass through untouched.
    for (TripDetentionDetail detail : tripBook.getTripDetentionDetails()) {
      TripDetentionInfoDto dto = detentionInfoDtoMap.get(detail.getCwhCode());
      if (dto != null) {
        DateTime checkIn =
            dto.getCheckInTime() != null ? new DateTime(dto.getCheckInTime()) : null;
        DateTime checkOut =
            dto.getCheckOutTime() != null ? new DateTime(dto.getCheckOutTime()) : null;

        detail.setPrimeCheckInTimestamp(checkIn);
        detail.setPrimeCheckOutTimestamp(checkOut);

        // billable time can only be computed once both timestamps are known
        if (checkIn != null && checkOut != null) {
          detail.setPrimeBillableDetentionHours(
              calculateBillableHours(checkIn, checkOut, detail.getCwhExclusionHours(),
                  dto.getCwhOperatingHours()));

          detail.setPrimeBillableDetentionDays(
              calculateBillableDays(detail.getPrimeBillableDetentionHours()));
        }

        detail.calculateCharges();
      }
      updatedDetentionDetailList.add(detail);
    }

    return updatedDetentionDetailList;

  }

  private List<LoadingUnloadingDetail> updateLoadingUnloadingDetailOnTripTrigger(TripBook tripBook,
      List<LoadingUnloadingInfoDto> dtos) {
    log.info("Updating LoadingUnloadingDetail on TripTrigger for tripBook with id: {} ",
        tripBook.getId());

    Map<String, LoadingUnloadingInfoDto> loadingUnloadingInfoDtoMap = dtos.stream()
        .collect(Collectors.toMap(x -> x.getCwhCode(), x -> x));

    List<LoadingUnloadingDetail> updatedDetails = new ArrayList<>();

    for (LoadingUnloadingDetail detail : tripBook.getLoadingUnloadingDetails()) {

      LoadingUnloadingInfoDto info = loadingUnloadingInfoDtoMap.get(detail.getCwhCode());
      // For each matched warehouse the charge type, uom type and rate are copied. With a FIXED
      // charge type the rate also becomes the fixed charge, so FIXED with rate 500 sets
      // fixedCharges to 500. Unmatched details pass through untouched.
      if (info != null) {
        //update chargeType and uom type based on received values from trip trigger
        detail.setCwhChargeType(info.getChargeType());
        detail.setUomType(info.getUomType());
        detail.setUomRate(info.getUomRate());

        if (LoadingUnloadingChargeType.FIXED.equals(info.getChargeType())) {
          detail.setFixedCharges(info.getUomRate());
        }

        // perform prePersist calculation

        detail.processPrePersist();

      }
      updatedDetails.add(detail);
    }
    return updatedDetails;
  }

  /**
   * Sums the open milliseconds from check-in to check-out using per-weekday start and end times,
   * in milliseconds of the day. Example with 09:00–18:00 on every day, check-in Monday 10:00 and
   * check-out Tuesday 12:00: Monday adds 8h, Tuesday adds the full 9h, and the trim below removes
   * the 6h after 12:00, giving 11h. With no exclusion hours the result is 11.
   */
  private Integer calculateBillableHours(DateTime checkIn, DateTime checkOut, Integer exclusionHours,
      List<CwhOperatingHoursDto> operatingHours) {

    Long noOfMillis = 0L;
    exclusionHours = exclusionHours != null ? exclusionHours : 0;
    // Both times are moved to one fixed zone so that weekday and millis-of-day match the operating
    // hours, whatever zone the timestamps arrived in.
    checkIn = checkIn.withZone(DateTimeZone.forID("Asia/Kolkata"));
    checkOut = checkOut.withZone(DateTimeZone.forID("Asia/Kolkata"));
    // Keyed by weekday; two entries for the same day make toMap throw IllegalStateException, and a
    // weekday with no entry counts as closed.
    Map<DayOfTheWeek, CwhOperatingHoursDto> operatingHoursMap = operatingHours.stream()
        .collect(Collectors.toMap(x -> x.getDay(), x -> x));
    DayOfTheWeek checkInDay = DayOfTheWeek.getDayByValue(checkIn.getDayOfWeek());
    DayOfTheWeek checkOutDay = DayOfTheWeek.getDayByValue(checkOut.getDayOfWeek());
    Integer day = 0;
    CwhOperatingHoursDto currentDay = operatingHoursMap.get(checkInDay);

    // Walks one day at a time from check-in while the walked day is not after check-out. The
    // second clause lets one more step run when the walked time has passed check-out but falls on
    // the same weekday, for example a check-in later in the day than a same-day check-out.
    while (checkIn.getMillis() <= checkOut.getMillis() || (checkIn.getMillis() > checkOut.getMillis()
        && checkInDay.equals(checkOutDay))) {
      if (operatingHoursMap.containsKey(checkInDay)) {
        // On the first day only the part of the open window after check-in counts: the full window
        // if check-in is before opening, nothing if it is after closing.
        if (day == 0) {
          if (currentDay.getEndTime() > checkIn.getMillisOfDay()) {
            if (currentDay.getStartTime() > checkIn.getMillisOfDay()) {
              noOfMillis +=
                  (currentDay.getEndTime() - currentDay.getStartTime());
            } else {
              noOfMillis += (currentDay.getEndTime() - checkIn
                  .getMillisOfDay());
            }
          }
        } else {
          // Every later day adds its full window; the part after check-out on the last day is
          // taken off once the loop ends.
          noOfMillis += (currentDay.getEndTime() - currentDay
              .getStartTime());
        }
      }
      day++;
      checkIn = checkIn.plusDays(1);
      checkInDay = DayOfTheWeek.getDayByValue(checkIn.getDayOfWeek());
      currentDay = operatingHoursMap.get(checkInDay);
    }
    // The loop counted the check-out day's full window, or its part after check-in when check-in
    // and check-out share a day. This removes the part after check-out: the whole window when
    // check-out is before opening, the tail after check-out when it falls inside the window, and
    // nothing when it is after closing.
    if (operatingHoursMap.containsKey(checkOutDay)) {
      currentDay = operatingHoursMap.get(checkOutDay);
      if (checkOut.getMillisOfDay() < currentDay.getStartTime()) {
        noOfMillis -= (currentDay.getEndTime() - currentDay.getStartTime());
      } else if (checkOut.getMillisOfDay() < currentDay.getEndTime()) {
        noOfMillis -= (currentDay.getEndTime() - checkOut.getMillisOfDay());
      }
    }

    // Partial hours round up before exclusion hours come off. For example, 11h20m gives 12, and 2
    // exclusion hours leave 10.
    Integer hours = (int) (Math.ceil((Double.valueOf(noOfMillis)
        / HOUR_CONVERSION_MULTIPLIER)) - exclusionHours);
    // A negative result, for example more exclusion hours than open hours, becomes 0.
    return hours >= 0 ? hours : 0;

  }

  private Integer calculateBillableDays(Integer billableHours) {

    // Any part of a 24-hour block counts as a full day: 48 hours gives 2, 49 gives 3 and 0 gives
    // 0.
    return (billableHours % 24 == 0) ? (billableHours / 24) : (billableHours / 24 + 1);
  }

  /**
   * Finds or creates the document-section property named after the document, sets its type and
   * flags, and returns every property. A newly created property is added to the map and therefore
   * appears in the returned list.
   */
  @Override
  public List<TripBookFieldProperty> updateTripBookFieldPropertyOnDocumentTrigger(
      DocumentUploadTriggerDto document, TripBook tripBook, boolean isUserUpdating) {
    tripBookService.isTripBookEditable(tripBook);
    log.info("Updating FieldProperty on DocumentTrigger for tripBook with id: {}", tripBook.getId());
    Map<String, TripBookFieldProperty> propertyMap = tripBook
        .getTripBookFieldProperties().stream()
        .collect(Collectors.toMap(x -> x.getSection() + "|" + x.getFieldName(), x -> x));

    String propertyName = FieldPropertySection.DOCUMENT_SECTION.getSectionName() + "|" + document
        .getDocumentName();

    TripBookFieldProperty property;
    if (propertyMap.containsKey(propertyName)) {

      property = propertyMap.get(propertyName);

    } else {

      property = TripBookFieldProperty.builder().fieldName(document.getDocumentName())
          .tripBook(tripBook).section(FieldPropertySection.DOCUMENT_SECTION.getSectionName())
          .isMandatory(false).isApplicable(true).isValueFilled(false).isUserEdited(false).build();
      propertyMap.put(propertyName, property);

    }

    // if isUserEdited true, mark document verified.
    property.setIsUserEdited(isUserUpdating);
    // A user upload marks the property as a user-uploaded document, which makes later document
    // triggers for that name skip it.
    if (isUserUpdating) {
      property.setPropertyType(FieldPropertyType.USER_UPLOADED_DOCUMENT);
      property.setPropertyType(FieldPropertyType.USER_UPLOADED_DOCUMENT);
      property.setIsValueFilled(true);
    } else {
      // Approved and received gives soft plus hard copy, approved only gives soft copy, received
      // only gives hard copy, and neither gives NONE.
      property.setPropertyType(
          document.getHasBeenApproved() ?
              (document.getHasBeenReceived() ?
                  FieldPropertyType.DOCUMENT_SOFT_COPY_HARD_COPY :
                  FieldPropertyType.DOCUMENT_SOFT_COPY) :
              (document
                  .getHasBeenReceived() ? FieldPropertyType.DOCUMENT_HARD_COPY :
                  FieldPropertyType.NONE));
    }
    // Only the two soft-copy types set the value as filled; this method never clears the flag, so
    // a hard-copy-only update keeps whatever was there.
    if ((FieldPropertyType.DOCUMENT_SOFT_COPY_HARD_COPY.equals(property.getPropertyType()))
        || (FieldPropertyType.DOCUMENT_SOFT_COPY.equals(property.getPropertyType()))) {
      property.setIsValueFilled(true);
    }

    return new ArrayList<>(propertyMap.values());
  }

  /**
   * The first document-section property with the document's name decides the result; a document
   * with no such property counts as not user uploaded.
   */
  private Boolean checkIfDocumentIsUserUploaded(TripBook tripBook,
      ScannedDocumentDetail document) {

    for (TripBookFieldProperty property : tripBook.getTripBookFieldProperties()) {
      if (property.getSection().equals(FieldPropertySection.DOCUMENT_SECTION.getSectionName()) &&
          property.getFieldName().equals(document.getDocumentName())) {
        return property.getPropertyType().equals(FieldPropertyType.USER_UPLOADED_DOCUMENT);
      }
    }
    return false;
  }

  private List<TripBookFieldProperty> updateFieldPropertyOnDataToolUploadTrigger(
      DataUploadTriggerDto dto, TripBook tripBook,
      List<LoadingUnloadingDetail> loadingUnloadingDetails) {
    log.info("Updating FieldProperty on DataUploadToolTrigger for tripBook with id: {}",
        tripBook.getId());

    //0. for lrDate and grNumber, set isValueFilled true

    Map<String, TripBookFieldProperty> propertyMap = tripBook.getTripBookFieldProperties().stream()
        .collect(Collectors.toMap(x -> x.getSection() + "|" + x.getFieldName(), x -> x));

    // StringUtils.isEmpty on an object is true only for null or an empty string, so an empty list
    // of LR dates or GR numbers still counts as supplied here.
    if (!StringUtils.isEmpty(dto.getLrDates())) {
      TripBookFieldProperty property = propertyMap
          .get(FieldPropertySection.STATIC_DETAIL_SECTION
              .getSectionName() + "|" + "LR_DATE");
      if (property != null) {
        property.setIsValueFilled(true);
      }
    }

    if (!StringUtils.isEmpty(dto.getGrNumbers())) {
      TripBookFieldProperty property = propertyMap
          .get(FieldPropertySection.STATIC_DETAIL_SECTION
              .getSectionName() + "|" + "GR_NUMBER");
      if (property != null) {
        property.setIsValueFilled(true);
      }
    }

    //1. for charge basis quantity, set isValueFilled true

    if (dto.getUomQuantity() != null) {
      TripBookFieldProperty property = propertyMap
          .get(FieldPropertySection.FREIGHT_CHARGE_SECTION
              .getSectionName() + "|" + "FREIGHT_UOM_QUANTITY");

      if (property != null) {
        property.setIsValueFilled(true);
      }
    }

    //2. for actual weight, set isValueFilled true

    if (dto.getActualWeight() != null) {
      TripBookFieldProperty property = propertyMap
          .get(FieldPropertySection.FREIGHT_CHARGE_SECTION
              .getSectionName() + "|" + "FREIGHT_ACTUAL_WEIGHT");

      if (property != null) {
        property.setIsValueFilled(true);
      }
    }
    //3. for each filled Client Custom Field Detail, set isValueFilled true

    for (ClientCustomFieldDetail clientDetail : tripBook.getClientCustomFieldDetails()) {
      // Checks the stored value after this upload, so a client field filled earlier is also marked
      // as filled, not only one supplied now.
      if (!StringUtils.isEmpty(clientDetail.getFieldValue())) {
        TripBookFieldProperty property = propertyMap
            .get(FieldPropertySection.CLIENT_FIELD_SECTION
                .getSectionName() + "|" + clientDetail.getFieldName());

        if (property != null) {
          property.setIsValueFilled(true);
        }
      }
    }
    //4. for each filled pod Custom Field Detail, set isValueFilled true

    for (PodCustomFieldDetail podDetail : tripBook.getPodCustomFieldDetails()) {
      // Same rule for POD custom fields: any non-empty stored value marks its property as filled.
      if (!StringUtils.isEmpty(podDetail.getFieldValue())) {
        TripBookFieldProperty property = propertyMap
            .get(FieldPropertySection.POD_FIELD_SECTION
                .getSectionName() + "|" + podDetail.getFieldName());

        if (property != null) {
          property.setIsValueFilled(true);
        }
      }
    }

    //5. for podCheckIn, podCheckOut, manualDetentionCharges, uomQuantity,
    // loadingUnloadingCharges, set isValueFilled true

    if (!CollectionUtils.isEmpty(dto.getPodCwhDetailsDtos())) {

      // The details passed in include one for every uploaded warehouse code, so the lookup below
      // always finds one.
      Map<String, LoadingUnloadingDetail> loadingUnloadingDetailMap = loadingUnloadingDetails.
          stream().collect(
          Collectors.toMap(LoadingUnloadingDetail::getCwhCode, Function.identity()));

      for (PodCwhDetailsDto podCwhDetails : dto.getPodCwhDetailsDtos()) {

        if (null != podCwhDetails.getCheckInTime()) {
          TripBookFieldProperty property = propertyMap
              .get(buildKey(FieldPropertySection.DETENTION_CHARGE_SECTION.getSectionName(),
                  "POD_CHECK_IN",
                  podCwhDetails.getCwhCode()));

          if (property != null) {
            property.setIsValueFilled(true);
          }
        }
        if (null != podCwhDetails.getCheckOutTime()) {
          TripBookFieldProperty property = propertyMap
              .get(buildKey(FieldPropertySection.DETENTION_CHARGE_SECTION.getSectionName(),
                  "POD_CHECK_OUT",
                  podCwhDetails.getCwhCode()));

          if (property != null) {
            property.setIsValueFilled(true);
          }
        }

        if (null != podCwhDetails.getManualDetentionCharges()) {
          TripBookFieldProperty property = propertyMap
              .get(buildKey(FieldPropertySection.DETENTION_CHARGE_SECTION.getSectionName(),
                  "MANUAL_DETENTION_CHARGES",
                  podCwhDetails.getCwhCode()));
          if (property != null) {
            property.setIsValueFilled(true);
          }
        }

        LoadingUnloadingDetail detail = loadingUnloadingDetailMap.get(podCwhDetails.getCwhCode());

        // Uses the same section rule as the other loading/unloading code: loading, unloading,
        // otherwise third-party.
        String sectionName =
            ClientWarehouseType.LOADING.equals(detail.getCwhType()) ? FieldPropertySection.
                LOADING_CHARGE_SECTION.getSectionName()
                : (ClientWarehouseType.UNLOADING.equals(detail.getCwhType()) ?
                    FieldPropertySection.UNLOADING_CHARGE_SECTION.getSectionName() :
                    FieldPropertySection.TP_LOADING_UNLOADING_CHARGE_SECTION.getSectionName());

        // Every step in this pass only sets value-filled to true and never back to false, so
        // values filled by earlier sources stay marked.
        if (null != podCwhDetails.getUomQuantity()) {
          TripBookFieldProperty property = propertyMap
              .get(buildKey(sectionName, "CWH_UOM_QUANTITY",
                  podCwhDetails.getCwhCode()));

          if (property != null) {
            property.setIsValueFilled(true);
          }
        }

        if (null != podCwhDetails.getLoadingUnloadingCharges()) {
          TripBookFieldProperty property = propertyMap
              .get(buildKey(sectionName, "LOADING_UNLOADING_CHARGES",
                  podCwhDetails.getCwhCode()));

          if (property != null) {
            property.setIsValueFilled(true);
          }
        }
      }

    }
    return new ArrayList<>(propertyMap.values());
  }

  /**
   * Builds the key for per-warehouse properties, section|propertyName|cwhCode, which matches map
   * entries whose fieldName is propertyName|cwhCode.
   */
  private String buildKey(String section, String propertyName, String cwhCode) {
    return section + "|" + propertyName + "|" + cwhCode;
  }

  private TripBook updateConfigOnUserInput(TripBook tripBook, UserEditableFieldsDto dto) {
    log.info("Updating FieldProperty on UserInput for tripBook with id: {}", tripBook.getId());
    Map<String, TripBookFieldProperty> propertyMap = tripBook.getTripBookFieldProperties().stream()
        .collect(Collectors.toMap(x -> x.getSection() + "|" + x.getFieldName(), Function.identity()));

    //1. for contract route , if route code is filled, set isValueFilled true and isUserEdited true
    String key = FieldPropertySection.FREIGHT_CHARGE_SECTION.getSectionName() + "|"
        + "CONTRACT_ROUTE";
    // The contract route, LR date, GR number, freight uom and actual weight properties are
    // expected to exist, as each is used without a null check. Each one is marked filled and user
    // edited when the dto carries a value, and only marked unfilled otherwise, so this method
    // never clears a user-edited flag.
    TripBookFieldProperty property = propertyMap.get(key);

    if (!StringUtils.isEmpty(dto.getContractRouteCode())) {
      property.setIsValueFilled(true);
      property.setIsUserEdited(true);
    } else {
      property.setIsValueFilled(false);
    }

    //2. for lrDates , if lr dates are filled, set isValueFilled true and isUserEdited true
    String lrDateKey =
        FieldPropertySection.STATIC_DETAIL_SECTION.getSectionName() + "|" + "LR_DATE";
    TripBookFieldProperty lrDateProperty = propertyMap.get(lrDateKey);
    if (!CollectionUtils.isEmpty(dto.getLrDate())) {
      lrDateProperty.setIsValueFilled(true);
      lrDateProperty.setIsUserEdited(true);
    } else {
      lrDateProperty.setIsValueFilled(false);
    }

    String grNumberKey = FieldPropertySection.STATIC_DETAIL_SECTION.getSectionName() + "|"
        + "GR_NUMBER";
    TripBookFieldProperty grNumberProperty = propertyMap.get(grNumberKey);

    if (!CollectionUtils.isEmpty(dto.getGrNumber())) {
      grNumberProperty.setIsValueFilled(true);
      grNumberProperty.setIsUserEdited(true);
    } else {
      grNumberProperty.setIsValueFilled(false);
    }

    //3. for uomQuantity, if received, then set isValueFilled true and isUserEdited true
    String uomQuantityKey =
        FieldPropertySection.FREIGHT_CHARGE_SECTION.getSectionName() + "|" + "FREIGHT_UOM_QUANTITY";
    TripBookFieldProperty uomQuantityProperty = propertyMap.get(uomQuantityKey);

    if (null != dto.getUomQuantity()) {
      uomQuantityProperty.setIsValueFilled(true);
      uomQuantityProperty.setIsUserEdited(true);
    } else {
      uomQuantityProperty.setIsValueFilled(false);
    }

    //4. for actual weight, if  received, then set isValueFilled true and isUserEdited true
    String actualWeightKey =
        FieldPropertySection.FREIGHT_CHARGE_SECTION.getSectionName() + "|" + "FREIGHT_ACTUAL_WEIGHT";
    TripBookFieldProperty actualWeightProperty = propertyMap.get(actualWeightKey);

    if (null != dto.getActualWeight()) {
      actualWeightProperty.setIsValueFilled(true);
      actualWeightProperty.setIsUserEdited(true);
    } else {
      actualWeightProperty.setIsValueFilled(false);
    }

    //5. for all client fields received from the dto, set isValueFilled true and isUserEdited true
    // ignore the properties that are not present in the map
    if (null != dto.getClientFields()) {
      // Only names with an existing property are touched, and a null or empty string counts as no
      // value.
      for (String clientField : dto.getClientFields().keySet()) {

        String clientFieldKey = FieldPropertySection.CLIENT_FIELD_SECTION.getSectionName() + "|"
            + clientField;
        if (propertyMap.containsKey(clientFieldKey)) {
          TripBookFieldProperty clientFieldProperty = propertyMap
              .get(FieldPropertySection.CLIENT_FIELD_SECTION.getSectionName() + "|"
                  + clientField);
          if (!StringUtils.isEmpty(dto.getClientFields().get(clientField))) {
            clientFieldProperty.setIsUserEdited(true);
            clientFieldProperty.setIsValueFilled(true);
          } else {
            clientFieldProperty.setIsValueFilled(false);
          }
        }
      }
    }

    //6. for all pod fields received from the dto, set isValueFilled true and isUserEdited true
    // ignore the properties that are not present in the map

    if (null != dto.getPodFields()) {
      for (String podField : dto.getPodFields().keySet()) {
        String podFieldKey = FieldPropertySection.POD_FIELD_SECTION.getSectionName() + "|" + podField;
        if (propertyMap.containsKey(podFieldKey)) {
          TripBookFieldProperty podFieldProperty = propertyMap
              .get(FieldPropertySection.POD_FIELD_SECTION.getSectionName() + "|" + podField);
          if (!StringUtils.isEmpty(dto.getPodFields().get(podField))) {
            podFieldProperty.setIsValueFilled(true);
            podFieldProperty.setIsUserEdited(true);
          } else {
            podFieldProperty.setIsValueFilled(false);
          }
        }
      }
    }

    //7. add a property for each incidental charge received from dto, with isValueFilled true
    // and isUserEdited true

    if (null != dto.getIncidentalCharges()) {
      // New charge properties go straight into the trip book's list, not into propertyMap; the old
      // properties of these sections were already removed by the caller.
      for (IncidentalChargeDto charge : dto.getIncidentalCharges()) {
        tripBook.getTripBookFieldProperties().add(TripBookFieldProperty.builder()
            .fieldName(charge.getChargeName())
            .isMandatory(true).isApplicable(true).isValueFilled(true)
            .isUserEdited(true).tripBook(tripBook)
            .section(FieldPropertySection.INCIDENTAL_CHARGE_SECTION.getSectionName()).build());
      }
    }

    //8. add a property for each other charge received from dto, with isValueFilled true
    // and isUserEdited true

    if (null != dto.getOtherCharges()) {
      for (OtherChargeDto charge : dto.getOtherCharges()) {
        tripBook.getTripBookFieldProperties().add(TripBookFieldProperty.builder()
            .fieldName(charge.getChargeName())
            .isMandatory(true).isApplicable(true).isValueFilled(true)
            .isUserEdited(true).tripBook(tripBook)
            .section(FieldPropertySection.OTHER_CHARGE_SECTION.getSectionName()).build());
      }
    }

    //9.for all cwh fields, iterate through cwh fields received from dto and set isUserEdited true ,
    // and set isValueFilled true  for all the fields received
    if (!CollectionUtils.isEmpty(dto.getCwhFields())) {
      // Uom and charge properties are matched by trying the loading, unloading and third-party
      // sections in that order, and only the first one present is updated. The uom value is read
      // from the dto field of that section, while all three charge keys use the same charges
      // value.
      for (CwhEditableFieldsDto cwhField : dto.getCwhFields()) {
        String checkInKey = FieldPropertySection.DETENTION_CHARGE_SECTION.getSectionName() + "|"
            + "POD_CHECK_IN" + "|" + cwhField.getCwhCode();
        String checkOutKey = FieldPropertySection.DETENTION_CHARGE_SECTION.getSectionName() + "|"
            + "POD_CHECK_OUT" + "|" + cwhField.getCwhCode();
        String manualChargesKey = FieldPropertySection.DETENTION_CHARGE_SECTION.getSectionName() + "|"
            + "MANUAL_DETENTION_CHARGES" + "|" + cwhField.getCwhCode();
        String loadingUomKey = FieldPropertySection.LOADING_CHARGE_SECTION.getSectionName() + "|"
            + "CWH_UOM_QUANTITY" + "|" + cwhField.getCwhCode();
        String unloadingUomKey = FieldPropertySection.UNLOADING_CHARGE_SECTION.getSectionName() + "|"
            + "CWH_UOM_QUANTITY" + "|" + cwhField.getCwhCode();
        String tpUomKey = FieldPropertySection.TP_LOADING_UNLOADING_CHARGE_SECTION.getSectionName()
            + "|" + "CWH_UOM_QUANTITY" + "|" + cwhField.getCwhCode();
        String loadingChargesKey = FieldPropertySection.LOADING_CHARGE_SECTION.getSectionName() + "|"
            + "LOADING_UNLOADING_CHARGES" + "|" + cwhField.getCwhCode();
        String unloadingChargesKey = FieldPropertySection.UNLOADING_CHARGE_SECTION.getSectionName() + "|"
            + "LOADING_UNLOADING_CHARGES" + "|" + cwhField.getCwhCode();
        String tpChargesKey = FieldPropertySection.TP_LOADING_UNLOADING_CHARGE_SECTION.getSectionName() +
            "|" + "LOADING_UNLOADING_CHARGES" + "|" + cwhField.getCwhCode();

        if (propertyMap.containsKey(checkInKey)) {
          updateProperty(propertyMap.get(checkInKey), cwhField.getPodCheckInTime());
        }
        if (propertyMap.containsKey(checkOutKey)) {
          updateProperty(propertyMap.get(checkOutKey), cwhField.getPodCheckOutTime());
        }
        if (propertyMap.containsKey(manualChargesKey)) {
          updateProperty(propertyMap.get(manualChargesKey), cwhField.getManualDetentionCharges());
        }
        if (propertyMap.containsKey(loadingUomKey)) {
          updateProperty(propertyMap.get(loadingUomKey), cwhField.getLoadingUomQuantity());
        } else if (propertyMap.containsKey(unloadingUomKey)) {
          updateProperty(propertyMap.get(unloadingUomKey), cwhField.getUnloadingUomQuantity());
        } else if (propertyMap.containsKey(tpUomKey)) {
          updateProperty(propertyMap.get(tpUomKey), cwhField.getTpLoadingUnloadingUomQuantity());
        }
        if (propertyMap.containsKey(loadingChargesKey)) {
          updateProperty(propertyMap.get(loadingChargesKey), cwhField.getLoadingUnloadingCharges());
        } else if (propertyMap.containsKey(unloadingChargesKey)) {
          updateProperty(propertyMap.get(unloadingChargesKey), cwhField.getLoadingUnloadingCharges());
        } else if (propertyMap.containsKey(tpChargesKey)) {
          updateProperty(propertyMap.get(tpChargesKey), cwhField.getLoadingUnloadingCharges());
        }
      }
    }

    return tripBook;
  }

  /**
   * Any non-null value of any type counts as filled and user edited; null only clears the filled
   * flag.
   */
  private <T> TripBookFieldProperty updateProperty(TripBookFieldProperty property,
      T value) {
    if (value != null) {
      property.setIsValueFilled(true);
      property.setIsUserEdited(true);
    } else {
      property.setIsValueFilled(false);
    }
    return property;
  }


  /**
   * Rebuilds the document list around one POD entry. A document whose document id equals the
   * incoming id is reused first. Otherwise the first POD-named entry that has no document id, or
   * whose database id equals the incoming id, is reused. Every other POD raises the counter for
   * naming a new one.
   */
  private List<ScannedDocumentDetail> uploadNewPod(DocumentUploadTriggerDto uploadedDocument,
      TripBook tripBook) {

    log.info("Uploading new Pod for tripBook with id: {}", tripBook.getId());

    List<ScannedDocumentDetail> documentDetails = tripBook.getScannedDocumentDetails();

    List<ScannedDocumentDetail> updatedDocuments = new ArrayList<>();

    Integer podCount = 1;
    ScannedDocumentDetail newDocument = null;
    for (ScannedDocumentDetail doc : documentDetails) {

      // An id match always takes over; a POD reused earlier through the weaker rule goes back into
      // the list without being counted.
      if (uploadedDocument.getDocumentId().equals(doc.getDocumentId())) {
        if (newDocument != null) {
          updatedDocuments.add(newDocument);
        }
        newDocument = doc;

      } else if (doc.getDocumentName().contains("POD")) {
        // Example with incoming id 99: "POD-1" with document id 11 and database id 3 is kept and
        // the counter becomes 2, then "POD-2" with no document id is reused and filled with
        // document 99.
        if (newDocument == null && ((doc.getDocumentId() == null) ||
            (doc.getId() != null && doc.getId().equals(uploadedDocument.getDocumentId())))) {
          newDocument = doc;
        } else {
          updatedDocuments.add(doc);
          podCount++;
        }
      } else {
        updatedDocuments.add(doc);
      }

    }

    // With nothing to reuse, the new entry is named one past the kept PODs; two kept PODs give
    // "POD-3".
    if (newDocument == null) {
      newDocument = ScannedDocumentDetail.builder()
          .tripBook(tripBook).documentName("POD-" + podCount).build();
    }
    // The reused or new entry takes the dto's URL, id, description and timestamps; absent
    // timestamps become null.
    newDocument.setDocumentUrl(uploadedDocument.getDocumentUrl());
    newDocument.setDocumentId(uploadedDocument.getDocumentId());
    newDocument.setDescription(uploadedDocument.getDocumentDescription());
    newDocument
        .setUploadedTimestamp(uploadedDocument.getApprovedTimestamp() != null ? new DateTime(
            uploadedDocument.getApprovedTimestamp()) : null);
    newDocument.setDispatchedTimestamp(
        uploadedDocument.getDispatchedTimestamp() != null ? new DateTime(
            uploadedDocument.getDispatchedTimestamp())
            : null);
    newDocument
        .setReceivedTimestamp(uploadedDocument.getReceivedTimestamp() != null ? new DateTime(
            uploadedDocument.getReceivedTimestamp()) : null);

    newDocument.setIsAvailable(true);
    updatedDocuments.add(newDocument);
    return updatedDocuments;

  }

  /**
   * Puts new values in front of the existing value. For example, [A, B] with existing "C" gives
   * "A,B,C". An empty or null list returns the existing value unchanged, and a result that is
   * still empty becomes null.
   */
  private String buildCommaSeparatedString(List<String> listOfValues, String existingValue) {
    if (CollectionUtils.isEmpty(listOfValues)) {
      return existingValue;
    }
    String commaSeparatedString = "";
    if (!CollectionUtils.isEmpty(listOfValues)) {
      for (int i = 0; i < listOfValues.size(); i++) {
        commaSeparatedString += listOfValues.get(i);
        if (i != listOfValues.size() - 1) {
          commaSeparatedString += ",";
        }
      }
    }

    if (!StringUtils.isEmpty(existingValue)) {
      commaSeparatedString += "," + existingValue;
    }

    return !StringUtils.isEmpty(commaSeparatedString) ? commaSeparatedString : null;
  }

  /**
   * Same joining for numeric values, each written in its decimal string form; for example, [5, 7]
   * with existing "3" gives "5,7,3".
   */
  private String buildCommaSeparatedStringForLrDate(List<Long> listOfValues,
      String existingValue) {
    if (CollectionUtils.isEmpty(listOfValues)) {
      return existingValue;
    }
    String commaSeparatedString = "";
    if (!CollectionUtils.isEmpty(listOfValues)) {
      for (int i = 0; i < listOfValues.size(); i++) {
        commaSeparatedString += listOfValues.get(i);
        if (i != listOfValues.size() - 1) {
          commaSeparatedString += ",";
        }
      }
    }

    if (!StringUtils.isEmpty(existingValue)) {
      commaSeparatedString += "," + existingValue;
    }

    return !StringUtils.isEmpty(commaSeparatedString) ? commaSeparatedString : null;
  }

  /**
   * Groups the operating hours sent with each detention info by warehouse code; addAll appends, so
   * a code repeated in the payload collects all of its entries. The map reaches the service even
   * when it is empty.
   */
  private void createCwhOperatingHours(UpdateTripBook payload) {
    MultiValueMap<String, CwhOperatingHoursDto> operatingHoursDtoMap = new LinkedMultiValueMap<>();
    if (!CollectionUtils.isEmpty(payload.getTripDetentionInfoDtos())) {
      payload.getTripDetentionInfoDtos().forEach(tripDetentionInfo -> {
        if (!CollectionUtils.isEmpty(tripDetentionInfo.getCwhOperatingHours())) {
          operatingHoursDtoMap
              .addAll(tripDetentionInfo.getCwhCode(), tripDetentionInfo.getCwhOperatingHours());
        }
      });
    }
    operatingHoursService.createOperatingHours(operatingHoursDtoMap);
  }
}
