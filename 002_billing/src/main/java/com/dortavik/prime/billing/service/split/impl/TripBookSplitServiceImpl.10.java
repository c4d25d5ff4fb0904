package com.dortavik.prime.billing.service.split.impl;
import com.dortavik.prime.billing.dto.SplitCustomFieldDto;
import com.dortavik.prime.billing.dto.SplitTripDto;
import com.dortavik.prime.billing.entity.mysql.ChildSplitCharges;
import com.dortavik.prime.billing.entity.mysql.ChildSplitCustomField;
import com.dortavik.prime.billing.entity.mysql.TripSplitCustomField;
import com.dortavik.prime.billing.exceptions.PrimeBillingException;
import com.dortavik.prime.billing.service.split.TripBookSplitService;
import com.dortavik.prime.billing.service.split.TripSplitCustomFieldService;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TripBookSplitServiceImpl implements TripBookSplitService {

  private static final Logger log = LoggerFactory.getLogger(TripBookSplitServiceImpl.class);

  @Autowired
  private TripSplitCustomFieldService tripSplitCustomFieldService;

  /**
   * Builds the per-charge sum of the children's ratios, plus the sum of their split basis values,
   * keyed by the string constants below.
   */
  private HashMap<String, BigDecimal> createChargeToTotalRatioMap(
      List<ChildSplitCharges> childSplitCharges, Map<Long, List<ChildSplitCustomField>> childTripBookVsSplitCustomFieldsMap) {
    BigDecimal freightRatioTotal = BigDecimal.ZERO;
    BigDecimal fscRatioTotal = BigDecimal.ZERO;
    BigDecimal greenTaxRatioTotal = BigDecimal.ZERO;
    BigDecimal noEntryRatioTotal = BigDecimal.ZERO;
    BigDecimal gvwRatioTotal = BigDecimal.ZERO;
    BigDecimal trackingRatioTotal = BigDecimal.ZERO;
    BigDecimal documentHandlingRatioTotal = BigDecimal.ZERO;
    BigDecimal businessDevelopmentSurchargeRatioTotal = BigDecimal.ZERO;
    BigDecimal incidentalRatioTotal = BigDecimal.ZERO;
    BigDecimal loadingUnloadingRatioTotal = BigDecimal.ZERO;
    BigDecimal multiplePickupDeliveryRatioTotal = BigDecimal.ZERO;
    BigDecimal otherRatioTotal = BigDecimal.ZERO;
    BigDecimal detentionRatioTotal = BigDecimal.ZERO;
    BigDecimal defaultRatioTotal = BigDecimal.ZERO;

    for (ChildSplitCharges childSplitCharge : childSplitCharges) {
      // A null ratio counts as zero, so child ratios of 1, 2 and null give a total of 3.
      freightRatioTotal = freightRatioTotal.add(
          childSplitCharge.getBasicFreightRatio() != null ? childSplitCharge.getBasicFreightRatio()
              : BigDecimal.ZERO);
      fscRatioTotal = fscRatioTotal.add(
          childSplitCharge.getFscRatio() != null ? childSplitCharge.getFscRatio()
              : BigDecimal.ZERO);
      greenTaxRatioTotal = greenTaxRatioTotal.add(
          childSplitCharge.getGreenTaxRatio() != null ? childSplitCharge.getGreenTaxRatio()
              : BigDecimal.ZERO);
      noEntryRatioTotal = noEntryRatioTotal.add(
          childSplitCharge.getNoEntryRatio() != null ? childSplitCharge.getNoEntryRatio()
              : BigDecimal.ZERO);
      gvwRatioTotal = gvwRatioTotal.add(
          childSplitCharge.getGvwSurchargeRatio() != null ? childSplitCharge.getGvwSurchargeRatio()
              : BigDecimal.ZERO);
      trackingRatioTotal = trackingRatioTotal.add(
          childSplitCharge.getTrackingChargesRatio() != null
              ? childSplitCharge.getTrackingChargesRatio()
              : BigDecimal.ZERO);
      documentHandlingRatioTotal = documentHandlingRatioTotal.add(
          childSplitCharge.getDocumentHandlingChargesRatio() != null
              ? childSplitCharge.getDocumentHandlingChargesRatio()
              : BigDecimal.ZERO);
      businessDevelopmentSurchargeRatioTotal = businessDevelopmentSurchargeRatioTotal.add(
          childSplitCharge.getBusinessDevelopmentSurchargeRatio() != null
              ? childSplitCharge.getBusinessDevelopmentSurchargeRatio()
              : BigDecimal.ZERO);
      incidentalRatioTotal = incidentalRatioTotal.add(
          childSplitCharge.getIncidentalRatio() != null ? childSplitCharge.getIncidentalRatio()
              : BigDecimal.ZERO);
      loadingUnloadingRatioTotal = loadingUnloadingRatioTotal.add(
          childSplitCharge.getLoadingUnloadingRatio() != null
              ? childSplitCharge.getLoadingUnloadingRatio()
              : BigDecimal.ZERO);
      multiplePickupDeliveryRatioTotal = multiplePickupDeliveryRatioTotal.add(
          childSplitCharge.getMultiplePickupDeliveryRatio() != null
              ? childSplitCharge.getMultiplePickupDeliveryRatio()
              : BigDecimal.ZERO);
      otherRatioTotal = otherRatioTotal.add(
          childSplitCharge.getOtherRatio() != null ? childSplitCharge.getOtherRatio()
              : BigDecimal.ZERO);
      detentionRatioTotal = detentionRatioTotal.add(
          childSplitCharge.getDetentionRatio() != null ? childSplitCharge.getDetentionRatio()
              : BigDecimal.ZERO);
      // default ratio total sums the split basis value of each child trip book
      List<ChildSplitCustomField> childSplitCustomFields = childTripBookVsSplitCustomFieldsMap.get(childSplitCharge.getTripBookId());
      BigDecimal splitBasisValue = BigDecimal.ZERO;
      // A child with no field flagged as split basis adds zero. If several are flagged, the last
      // one in the list wins.
      for (ChildSplitCustomField childSplitCustomField: childSplitCustomFields)
        if(Boolean.TRUE.equals(childSplitCustomField.getIsSplitBasis())){
          // Parses the stored value as a decimal string. A non-numeric value throws
          // NumberFormatException.
          splitBasisValue = new BigDecimal(childSplitCustomField.getFieldValue());
        }
      defaultRatioTotal = defaultRatioTotal.add(splitBasisValue);
    }
    // Readers of this map must use these exact key strings. A missing key returns null, not zero.
    HashMap<String, BigDecimal> chargeToTotalRationMap = new HashMap<>();
    chargeToTotalRationMap.put("FREIGHT_RATIO_TOTAL", freightRatioTotal);
    chargeToTotalRationMap.put("FSC_RATIO_TOTAL", fscRatioTotal);
    chargeToTotalRationMap.put("GREEN_TAX_RATIO_TOTAL", greenTaxRatioTotal);
    chargeToTotalRationMap.put("NO_ENTRY_RATIO_TOTAL", noEntryRatioTotal);
    chargeToTotalRationMap.put("GVW_RATIO_TOTAL", gvwRatioTotal);
    chargeToTotalRationMap.put("TRACKING_RATIO_TOTAL", trackingRatioTotal);
    chargeToTotalRationMap.put("DOCUMENT_HANDLING_RATIO_TOTAL", documentHandlingRatioTotal);
    chargeToTotalRationMap
        .put("BUSINESS_DEVELOPMENT_SURCHARGE_RATIO_TOTAL", businessDevelopmentSurchargeRatioTotal);
    chargeToTotalRationMap.put("INCIDENTAL_RATIO_TOTAL", incidentalRatioTotal);
    chargeToTotalRationMap.put("LOADING_UNLOADING_RATIO_TOTAL", loadingUnloadingRatioTotal);
    chargeToTotalRationMap
        .put("MULTIPLE_PICKUP_DELIVERY_RATIO_TOTAL", multiplePickupDeliveryRatioTotal);
    chargeToTotalRationMap.put("OTHER_RATIO_TOTAL", otherRatioTotal);
    chargeToTotalRationMap.put("DETENTION_RATIO_TOTAL", detentionRatioTotal);
    chargeToTotalRationMap.put("DEFAULT_RATIO_TOTAL", defaultRatioTotal);
    return chargeToTotalRationMap;
  }

  /**
   * Checks run in this order and stop at the first failure, each with a PrimeBillingException:
   * empty list, fewer than two trips, then each trip's journey ID and custom fields, then a
   * positive split basis, then each charge's ratios.
   */
  private void validateSplitTripRequest(String clientCode, List<SplitTripDto> splitTripDtos) {
    if (CollectionUtils.isEmpty(splitTripDtos)) {
      throw new PrimeBillingException("Empty split trips sent.");
    }
    // A split needs at least two child trips, so a single trip is rejected even though the list is
    // not empty.
    if (splitTripDtos.size() < 2) {
      throw new PrimeBillingException(
          "Split cannot be done with lesser than 2 Trips.");
    }
    List<TripSplitCustomField> tripSplitCustomFields = tripSplitCustomFieldService.getFieldsForClient(clientCode);
    // Collectors.toMap throws IllegalStateException if the client has two fields with the same
    // name.
    Map<String, TripSplitCustomField> tripSplitCustomFieldMap = tripSplitCustomFields.stream()
        .collect(Collectors.toMap(TripSplitCustomField::getFieldName, Function.identity()));

    List<BigDecimal> freightRatios = new ArrayList<>();
    List<BigDecimal> fscRatios = new ArrayList<>();
    List<BigDecimal> greenTaxRatios = new ArrayList<>();
    List<BigDecimal> noEntryRatios = new ArrayList<>();
    List<BigDecimal> gvwRatios = new ArrayList<>();
    List<BigDecimal> trackingChargesRatios = new ArrayList<>();
    List<BigDecimal> documentHandlingChargesRatios = new ArrayList<>();
    List<BigDecimal> businessDevelopmentSurchargeRatios = new ArrayList<>();
    List<BigDecimal> incidentalRatios = new ArrayList<>();
    List<BigDecimal> loadingUnloadingRatios = new ArrayList<>();
    List<BigDecimal> multiplePickupDeliveryRatios = new ArrayList<>();
    List<BigDecimal> otherRatios = new ArrayList<>();
    List<BigDecimal> detentionRatios = new ArrayList<>();

    //iterate for split trip and validate
    boolean atleastOneSplitBasisPositive = false;
    for (SplitTripDto splitTripDto : splitTripDtos) {
      if (StringUtils.isEmpty(splitTripDto.getJourneyId())) {
        throw new PrimeBillingException("Journey ID cannot be empty.");
      }
      BigDecimal splitBasisValue = null;
      //Validate Split Custom fields
      for (SplitCustomFieldDto splitCustomFieldDto : splitTripDto.getSplitCustomFieldDtoList()) {
        TripSplitCustomField tripSplitCustomField = tripSplitCustomFieldMap.get(splitCustomFieldDto.getFieldName());
        if (tripSplitCustomField == null) {
           throw new PrimeBillingException("Invalid field[" + splitCustomFieldDto.getFieldName() + "] sent in split custom field");
        }
        // Compares enum constant names, not the enum values, because the request and the entity
        // use different field type enums.
        if (!tripSplitCustomField.getFieldType().name().equals(splitCustomFieldDto.getFieldType().name())) {
          throw new PrimeBillingException("Incompatible data type["+ splitCustomFieldDto.getFieldType().name() + "] sent for field ["+ splitCustomFieldDto.getFieldName()+"]") ;
        }
        // The request's split basis flag must match the client's current configuration. If the
        // configured basis changed after the trips were split, the children must be combined
        // before splitting again.
        if (!tripSplitCustomField.getSplitBasis().equals(splitCustomFieldDto.getIsSplitBasis())) {
          throw new PrimeBillingException("Custom split basis has been changed, Please combine child trips and split again.");
        }
        // Only the split basis field's value is parsed. Other fields are checked only for name,
        // type and flag. If several fields are flagged, the last one parsed sets splitBasisValue.
        if (Boolean.TRUE.equals(splitCustomFieldDto.getIsSplitBasis())) {
          if (splitCustomFieldDto.getFieldValue() == null) {
            throw new PrimeBillingException("Empty field value sent for field [" + splitCustomFieldDto.getFieldName() + "]");
          }
          try {
            splitBasisValue = new BigDecimal(splitCustomFieldDto.getFieldValue());
          } catch (Exception e) {
            log.warn("Invalid value = {} sent as split basis value", splitCustomFieldDto.getFieldValue());
            throw new PrimeBillingException("Invalid value[" + splitCustomFieldDto.getFieldValue() + "] of split basis field sent in request");
          }
        }
      }
      // Only one trip needs a positive basis. Others may be zero or negative, so basis values 0
      // and 5 pass, while 0 and 0 fail.
      if (splitBasisValue.compareTo(BigDecimal.ZERO) >0) {
        atleastOneSplitBasisPositive = true;
      }
      // Nulls are kept, one entry per trip in request order, so validateRatios can tell a charge
      // left out entirely from one given for only some trips.
      freightRatios.add(splitTripDto.getFreightChargeRatio());
      fscRatios.add(splitTripDto.getFscChargeRatio());
      greenTaxRatios.add(splitTripDto.getGreenTaxChargeRatio());
      noEntryRatios.add(splitTripDto.getNoEntryChargeRatio());
      gvwRatios.add(splitTripDto.getGvwSurchargeRatio());
      trackingChargesRatios.add(splitTripDto.getTrackingChargeRatio());
      documentHandlingChargesRatios.add(splitTripDto.getDocumentHandlingChargeRatio());
      businessDevelopmentSurchargeRatios.add(splitTripDto.getBusinessDevelopmentSurchargeRatio());
      incidentalRatios.add(splitTripDto.getIncidentalChargeRatio());
      loadingUnloadingRatios.add(splitTripDto.getLoadingUnloadingChargeRatio());
      multiplePickupDeliveryRatios.add(splitTripDto.getMultiplePickupDeliveryChargeRatio());
      otherRatios.add(splitTripDto.getOtherChargeRatio());
      detentionRatios.add(splitTripDto.getDetentionChargeRatio());
    }
    if (!atleastOneSplitBasisPositive) {
      throw new PrimeBillingException("Summation of split basis field is invalid.");
    }

    // Each charge is validated on its own, so one charge may be left out while another is given
    // for every trip.
    validateRatios(freightRatios);
    validateRatios(fscRatios);
    validateRatios(greenTaxRatios);
    validateRatios(incidentalRatios);
    validateRatios(loadingUnloadingRatios);
    validateRatios(multiplePickupDeliveryRatios);
    validateRatios(otherRatios);
    validateRatios(detentionRatios);

    validateRatios(noEntryRatios);
    validateRatios(gvwRatios);
    validateRatios(trackingChargesRatios);
    validateRatios(documentHandlingChargesRatios);
    validateRatios(businessDevelopmentSurchargeRatios);
  }

  /**
   * A charge is either wholly left out (every ratio null, accepted) or given for every trip, with
   * at least one ratio above zero. For example, [null, null] and [0, 3] pass, while [1, null] and
   * [0, 0] are rejected. Negative values are not rejected here.
   */
  private void validateRatios(List<BigDecimal> ratios) {
    boolean allRatioNull = true;
    for (BigDecimal ratio : ratios) {
      if (ratio != null) {
        allRatioNull = false;
        break;
      }
    }
    if (allRatioNull) {
      return;
    }
    boolean atleastOneRatioPositive = false;
    for (BigDecimal ratio : ratios) {
      if (ratio == null) {
        throw new PrimeBillingException("Invalid custom ratio sent in request");
      }
      if(ratio.compareTo(BigDecimal.ZERO) > 0) {
        atleastOneRatioPositive = true;
      }
    }
    if(!atleastOneRatioPositive) {
      throw new PrimeBillingException("Atleast on of the ratio has to be greater than zero.");
    }
  }
}
