package com.dortavik.prime.billing.service.split.impl;

import com.dortavik.finance.enums.ResponseStatus;
import com.dortavik.prime.billing.converter.impl.TripSplitCustomFieldsConverter;
import com.dortavik.prime.billing.dto.tripbook.TripBookChargeDto;
import com.dortavik.prime.billing.dto.tripbook.split.TripSplitCustomFieldsDto;
import com.dortavik.prime.billing.entity.mysql.IncidentalChargeDetail;
import com.dortavik.prime.billing.entity.mysql.LoadingUnloadingDetail;
import com.dortavik.prime.billing.entity.mysql.OtherChargeDetail;
import com.dortavik.prime.billing.entity.mysql.TripBook;
import com.dortavik.prime.billing.entity.mysql.TripDetentionDetail;
import com.dortavik.prime.billing.entity.mysql.TripSplitCustomField;
import com.dortavik.prime.billing.exceptions.PrimeBillingException;
import com.dortavik.prime.billing.service.TripBookService;
import com.dortavik.prime.billing.service.split.TripBookSplitService;
import com.dortavik.prime.billing.service.split.TripSplitCustomFieldService;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads a trip book's charges as a flat key/value list and manages per-client split custom fields.
 * Saving reconciles the stored fields against the submitted list.
 */
@Service
public class TripBookSplitServiceImpl implements TripBookSplitService {


  @Autowired
  private TripBookService tripBookService;

  @Autowired
  private TripSplitCustomFieldService tripSplitCustomFieldService;

  @Autowired
  private TripSplitCustomFieldsConverter tripSplitCustomFieldsConverter;

  @Override
  public Boolean checkSplitEnabled(String clientCode) {
    List<TripSplitCustomField> fieldsForClient = tripSplitCustomFieldService.getFieldsForClient(clientCode);
    // A client with no configured fields is never split-enabled.
    if (CollectionUtils.isEmpty(fieldsForClient)) {
      return Boolean.FALSE;
    }
    // Splitting is enabled when at least one field has splitBasis set to true. A null splitBasis
    // counts as false.
    List<TripSplitCustomField> splitBasisField = fieldsForClient.stream()
        .filter(field -> field.getSplitBasis() != null && Boolean.TRUE.equals(field.getSplitBasis()))
        .collect(Collectors.toList());
    return CollectionUtils.isNotEmpty(splitBasisField) ? true : false;
  }

  @Override
  @Transactional(readOnly = true)
  public List<TripBookChargeDto> getTripBookCharges(Long tripBookId) {
    TripBook tripBook = tripBookService.getTripBookEntryById(tripBookId);
    // An unknown id fails with NOT_FOUND instead of returning an empty list.
    if (tripBook == null) {
      throw new PrimeBillingException(ResponseStatus.NOT_FOUND.getErrorCode(), "Trip Book not found");
    }

    BigDecimal incidentalCharges = BigDecimal.ZERO;
    BigDecimal loadingUnloadingCharges = BigDecimal.ZERO;
    BigDecimal otherCharges = BigDecimal.ZERO;
    BigDecimal detentionCharges = BigDecimal.ZERO;

    // A null charge is skipped, so it counts as zero. For example, charges of 100, null and 50 sum
    // to 150.
    for (IncidentalChargeDetail incidentalChargeDetail : tripBook.getIncidentalChargeDetails()) {
      if (incidentalChargeDetail.getCharges() != null) {
        incidentalCharges = incidentalCharges.add(incidentalChargeDetail.getCharges());
      }
    }

    for (LoadingUnloadingDetail loadingUnloadingDetail : tripBook.getLoadingUnloadingDetails()) {
      BigDecimal applicableLoadingUnloadingCharge = loadingUnloadingDetail.getApplicableLoadingUnloadingCharge();
      if (applicableLoadingUnloadingCharge != null) {
        loadingUnloadingCharges = loadingUnloadingCharges.add(applicableLoadingUnloadingCharge);
      }
    }

    for (OtherChargeDetail otherChargeDetail : tripBook.getOtherChargeDetails()) {
      if (otherChargeDetail.getCharges() != null) {
        otherCharges = otherCharges.add(otherChargeDetail.getCharges());
      }
    }

    for (TripDetentionDetail tripDetentionDetail : tripBook.getTripDetentionDetails()) {
      if (tripDetentionDetail.getActualDetentionCharges() != null) {
        detentionCharges = detentionCharges.add(tripDetentionDetail.getActualDetentionCharges());
      }
    }

    // A missing detail yields a zero charge, so every charge key is always present in the result.
    TripBookChargeDto freightChargeDto = convertToTripBookChargeDto("Base Freight",
        "freightCharge",
        tripBook.getFreightDetail() != null ? tripBook.getFreightDetail().getFreightCharge() : BigDecimal.ZERO);

    TripBookChargeDto fscDto = convertToTripBookChargeDto("Fuel Surcharge",
        "fscCharge",
        tripBook.getFuelSurchargeDetail() != null && tripBook.getFuelSurchargeDetail().getApplicability() ? tripBook.getFuelSurchargeDetail()
            .getFuelSurcharge() :  BigDecimal.ZERO);

    TripBookChargeDto greenTaxChargeDto = convertToTripBookChargeDto("Green Tax",
        "greenTaxCharge",
        tripBook.getGreenTaxDetail() != null ? tripBook.getGreenTaxDetail().getCharges() : BigDecimal.ZERO);

    TripBookChargeDto noEntryChargeDTO = convertToTripBookChargeDto("No Entry Charge",
        "noEntryCharge",
        tripBook.getNoEntryDetail() != null ? tripBook.getNoEntryDetail().getCharges() : BigDecimal.ZERO);

    TripBookChargeDto gvwSurchargeDTO = convertToTripBookChargeDto("GVW Surcharge",
        "gvwCharge",
        tripBook.getGvwSurchargeDetail() != null ? tripBook.getGvwSurchargeDetail().getCharges() : BigDecimal.ZERO);

    TripBookChargeDto incidentalChargeDto = convertToTripBookChargeDto("Incidental Charges",
        "incidentalCharge",
        incidentalCharges);

    TripBookChargeDto trackingChargeDto = convertToTripBookChargeDto("Tracking Charges",
        "trackingCharge",tripBook.getTrackingChargesDetails() != null ? tripBook.getTrackingChargesDetails().getCharges()
            : BigDecimal.ZERO);

    TripBookChargeDto documentHandlingCharges = convertToTripBookChargeDto("Document Handling Charges",
        "documentHandlingCharge", tripBook.getDocumentHandlingChargesDetails() != null ? tripBook.getDocumentHandlingChargesDetails()
            .getCharges(): BigDecimal.ZERO);

    TripBookChargeDto businessDevelopmentSurcharge = convertToTripBookChargeDto("Business Development Surcharge",
        "businessDevelopmentSurcharge",tripBook.getBusinessDevelopmentSurcharge() != null ?
            tripBook.getBusinessDevelopmentSurcharge().getTotal() : BigDecimal.ZERO );

    TripBookChargeDto loadingUnloadingChargeDto = convertToTripBookChargeDto("Loading Unloading Charges",
        "loadingUnloadingCharge",
        loadingUnloadingCharges);

    TripBookChargeDto multiplePickupDeliveryChargeDto = convertToTripBookChargeDto("Multiple Pickup Delivery Charge",
        "multiplePickupDeliveryCharge",
        tripBook.getMultiplePickupDeliveryDetail() != null ? tripBook.getMultiplePickupDeliveryDetail()
            .getPickupDeliveryCharge() : BigDecimal.ZERO);

    TripBookChargeDto otherChargeDto = convertToTripBookChargeDto("Other Charges",
        "otherCharge",
        otherCharges);

    TripBookChargeDto detentionChargeDto = convertToTripBookChargeDto("Detention Charges",
        "detentionCharge",
        detentionCharges);

    // The result always has the same 13 entries in this fixed order, including zero-valued ones.
    // The order differs from the order the dtos are built in above.
    List<TripBookChargeDto> tripBookChargeDtos = new ArrayList<>();
    tripBookChargeDtos.add(freightChargeDto);
    tripBookChargeDtos.add(fscDto);
    tripBookChargeDtos.add(greenTaxChargeDto);
    tripBookChargeDtos.add(incidentalChargeDto);
    tripBookChargeDtos.add(trackingChargeDto);
    tripBookChargeDtos.add(documentHandlingCharges);
    tripBookChargeDtos.add(loadingUnloadingChargeDto);
    tripBookChargeDtos.add(multiplePickupDeliveryChargeDto);
    tripBookChargeDtos.add(otherChargeDto);
    tripBookChargeDtos.add(detentionChargeDto);
    tripBookChargeDtos.add(noEntryChargeDTO);
    tripBookChargeDtos.add(gvwSurchargeDTO);
    tripBookChargeDtos.add(businessDevelopmentSurcharge);

    return tripBookChargeDtos;
  }

  /**
   * This only sets the three fields. The value is passed through unchanged, so it may be null if
   * the source detail holds null.
   */
  private TripBookChargeDto convertToTripBookChargeDto(String chargeDisplayName, String chargeKey, BigDecimal chargeValue) {
    return TripBookChargeDto.builder()
        .chargeDisplayName(chargeDisplayName)
        .chargeKey(chargeKey)
        .chargeValue(chargeValue)
        .build();
  }

  @Override
  public List<TripSplitCustomFieldsDto> createSplitCustomFields(String clientCode, List<TripSplitCustomFieldsDto> tripSplitCustomFieldsDtos) {
    // Validation runs before any lookup or write, so a rejected request changes nothing.
    TripSplitCustomFieldsDto.validateTripSplitCustomFields(clientCode, tripSplitCustomFieldsDtos);

    List<TripSplitCustomField> existingTripSplitCustomFieldList = tripSplitCustomFieldService.getFieldsForClient(clientCode);
    List<TripSplitCustomField> newCustomFields = new ArrayList<>();

    // dtos with id in Map
    Map<Long, TripSplitCustomFieldsDto> splitCustomFieldsDtoMap = new HashMap<>();
    if (CollectionUtils.isNotEmpty(tripSplitCustomFieldsDtos)) {
      for (TripSplitCustomFieldsDto tripSplitCustomFieldsDto : tripSplitCustomFieldsDtos) {
        // A dto with an id refers to an existing field, and one without an id becomes a new row.
        // With duplicate ids the later dto wins. An id that matches no stored field for this
        // client is neither saved nor returned.
        if (tripSplitCustomFieldsDto.getId() != null) {
          splitCustomFieldsDtoMap.put(tripSplitCustomFieldsDto.getId(), tripSplitCustomFieldsDto);
        } else {
          TripSplitCustomField tripSplitCustomField = tripSplitCustomFieldsConverter.convertTo(tripSplitCustomFieldsDto);
          newCustomFields.add(tripSplitCustomField);
        }
      }
    }

    List<TripSplitCustomField> toBeUpdatedCustomFields = new ArrayList<>();
    List<TripSplitCustomField> notToBeUpdatedCustomFields = new ArrayList<>();
    List<TripSplitCustomField> archivedCustomFields = new ArrayList<>();

    if (CollectionUtils.isNotEmpty(existingTripSplitCustomFieldList)) {
      for (TripSplitCustomField existingTripSplitCustomField : existingTripSplitCustomFieldList) {
        // A stored field whose id is absent from the request is deactivated, not deleted. It is
        // still saved below but left out of the returned list. An empty or null request list
        // therefore archives every existing field for the client.
        if (splitCustomFieldsDtoMap.containsKey(existingTripSplitCustomField.getId())) {
          // update reports whether anything changed. Only changed fields are saved, but unchanged
          // ones are still returned.
          if (existingTripSplitCustomField.update(splitCustomFieldsDtoMap.get(existingTripSplitCustomField.getId()))) {
            toBeUpdatedCustomFields.add(existingTripSplitCustomField);
          } else {
            notToBeUpdatedCustomFields.add(existingTripSplitCustomField);
          }
        } else {
          existingTripSplitCustomField.setIsActive(false);
          archivedCustomFields.add(existingTripSplitCustomField);
        }
      }
    }

    List<TripSplitCustomField> tripSplitCustomFieldListToUpdate = new ArrayList<>();
    tripSplitCustomFieldListToUpdate.addAll(newCustomFields);
    tripSplitCustomFieldListToUpdate.addAll(toBeUpdatedCustomFields);
    tripSplitCustomFieldListToUpdate.addAll(archivedCustomFields);
    // createAll is skipped when there is nothing new, changed or archived.
    if (CollectionUtils.isNotEmpty(tripSplitCustomFieldListToUpdate)) {
      tripSplitCustomFieldService.createAll(tripSplitCustomFieldListToUpdate);
    }

    // Archived fields are saved but not returned. The result is ordered new, then updated, then
    // unchanged, not in request order.
    List<TripSplitCustomField> tripSplitCustomFieldListToSend = new ArrayList<>();
    tripSplitCustomFieldListToSend.addAll(newCustomFields);
    tripSplitCustomFieldListToSend.addAll(toBeUpdatedCustomFields);
    tripSplitCustomFieldListToSend.addAll(notToBeUpdatedCustomFields);

    return tripSplitCustomFieldsConverter.convert(tripSplitCustomFieldListToSend);
  }

  @Override
  public List<TripSplitCustomFieldsDto> getSplitCustomFields(String clientCode) {
    List<TripSplitCustomField> tripSplitCustomFieldList = tripSplitCustomFieldService.getFieldsForClient(clientCode);
    // Returns an empty list, never null, when the client has no fields.
    if (CollectionUtils.isEmpty(tripSplitCustomFieldList)) {
      return new ArrayList<>();
    }
    return tripSplitCustomFieldsConverter.convert(tripSplitCustomFieldList);
  }
}
