package com.dortavik.prime.billing.service.split.impl;

import com.dortavik.prime.billing.dto.SplitCustomFieldDto;
import com.dortavik.prime.billing.dto.SplitTripDto;
import com.dortavik.prime.billing.entity.mysql.DetentionSlabDetail;
import com.dortavik.prime.billing.entity.mysql.LoadingUnloadingDetail;
import com.dortavik.prime.billing.entity.mysql.MiscellaneousDetail;
import com.dortavik.prime.billing.entity.mysql.OtherChargeDetail;
import com.dortavik.prime.billing.entity.mysql.PodCustomFieldDetail;
import com.dortavik.prime.billing.entity.mysql.ScannedDocumentDetail;
import com.dortavik.prime.billing.entity.mysql.TripBook;
import com.dortavik.prime.billing.entity.mysql.TripBookFieldProperty;
import com.dortavik.prime.billing.entity.mysql.TripDetentionDetail;
import com.dortavik.prime.billing.service.split.TripBookSplitService;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

/**
 * Spring service that copies a parent trip book and its detail rows onto child records field by
 * field, and totals the split ratios of the child trips.
 */
@Service
public class TripBookSplitServiceImpl implements TripBookSplitService {

    /**
     * Copies the parent's loading/unloading charge fields onto the child. Amounts such as rate,
     * fixed charges and total are copied unchanged; no split ratio is applied here. Fields not
     * listed here stay as they were on the child.
     */
    private void updateLoadingUnloadingCharge(LoadingUnloadingDetail loadingUnloadingDetailParent,
                                              LoadingUnloadingDetail loadingUnloadingDetailChild) {

        // If either side is null, the copy does nothing and no exception is thrown. Every copy
        // helper below uses the same guard.
        if (loadingUnloadingDetailParent == null || loadingUnloadingDetailChild == null)
            return;

        loadingUnloadingDetailChild.setCwhId(loadingUnloadingDetailParent.getCwhId());
        loadingUnloadingDetailChild.setCwhCode(loadingUnloadingDetailParent.getCwhCode());
        loadingUnloadingDetailChild.setSequence(loadingUnloadingDetailParent.getSequence());
        loadingUnloadingDetailChild.setCwhType(loadingUnloadingDetailParent.getCwhType());
        loadingUnloadingDetailChild.setActivityType(loadingUnloadingDetailParent.getActivityType());
        loadingUnloadingDetailChild.setLoadingApplicability(loadingUnloadingDetailParent.getLoadingApplicability());
        loadingUnloadingDetailChild.setUnloadingApplicability(loadingUnloadingDetailParent.getUnloadingApplicability());
        loadingUnloadingDetailChild.setLoadingChargeType(loadingUnloadingDetailParent.getLoadingChargeType());
        loadingUnloadingDetailChild.setUnloadingChargeType(loadingUnloadingDetailParent.getUnloadingChargeType());
        loadingUnloadingDetailChild.setCwhChargeType(loadingUnloadingDetailParent.getCwhChargeType());
        loadingUnloadingDetailChild.setUomType(loadingUnloadingDetailParent.getUomType());
        loadingUnloadingDetailChild.setUomRate(loadingUnloadingDetailParent.getUomRate());
        loadingUnloadingDetailChild.setUomQuantity(loadingUnloadingDetailParent.getUomQuantity());
        loadingUnloadingDetailChild.setFixedCharges(loadingUnloadingDetailParent.getFixedCharges());
        loadingUnloadingDetailChild.setPodCharges(loadingUnloadingDetailParent.getPodCharges());
        loadingUnloadingDetailChild.setTotal(loadingUnloadingDetailParent.getTotal());
    }

    /**
     * Name, description and charges are copied whole, so the child carries the parent's full
     * charge amount.
     */
    private void updateOtherCharge(OtherChargeDetail otherChargeDetailParent, OtherChargeDetail otherChargeDetailChild) {

        if (otherChargeDetailParent == null || otherChargeDetailChild == null)
            return;

        otherChargeDetailChild.setName(otherChargeDetailParent.getName());
        otherChargeDetailChild.setDescription(otherChargeDetailParent.getDescription());
        otherChargeDetailChild.setCharges(otherChargeDetailParent.getCharges());

    }

    private void updatePodFields(PodCustomFieldDetail podFieldDetailParent, PodCustomFieldDetail podFieldDetailChild) {
        if (podFieldDetailParent == null || podFieldDetailChild == null)
            return;

        podFieldDetailChild.setFieldName(podFieldDetailParent.getFieldName());
        podFieldDetailChild.setFieldValue(podFieldDetailParent.getFieldValue());
    }

    /**
     * Only the listed document fields are copied. Any field not set here, such as the child's own
     * identifier, keeps its existing value.
     */
    private void updateScannedDocuments(ScannedDocumentDetail scannedDocumentDetailParent,
                                        ScannedDocumentDetail scannedDocumentDetailChild) {

        if (scannedDocumentDetailParent == null || scannedDocumentDetailChild == null)
            return;

        scannedDocumentDetailChild.setDocumentId(scannedDocumentDetailParent.getDocumentId());
        scannedDocumentDetailChild.setDocumentName(scannedDocumentDetailParent.getDocumentName());
        scannedDocumentDetailChild.setIsAvailable(scannedDocumentDetailParent.getIsAvailable());
        scannedDocumentDetailChild.setUploadedTimestamp(scannedDocumentDetailParent.getUploadedTimestamp());
        scannedDocumentDetailChild.setDispatchedTimestamp(scannedDocumentDetailParent.getDispatchedTimestamp());
        scannedDocumentDetailChild.setReceivedTimestamp(scannedDocumentDetailParent.getReceivedTimestamp());
        scannedDocumentDetailChild.setDescription(scannedDocumentDetailParent.getDescription());
        scannedDocumentDetailChild.setGrNumber(scannedDocumentDetailParent.getGrNumber());
        scannedDocumentDetailChild.setDocumentUrl(scannedDocumentDetailParent.getDocumentUrl());

    }

    /**
     * Copies the detention setup, the POD and Prime timing values, and every charge variant onto
     * the child. Slab details are rebuilt as new objects rather than shared with the parent.
     */
    private void updateTripDetentionDetails(TripDetentionDetail tripDetentionDetailParent,
                                            TripDetentionDetail tripDetentionDetailChild) {

        if (tripDetentionDetailParent == null || tripDetentionDetailChild == null)
            return;

        tripDetentionDetailChild.setApplicability(tripDetentionDetailParent.getApplicability());
        tripDetentionDetailChild.setCalculationType(tripDetentionDetailParent.getCalculationType());
        tripDetentionDetailChild.setRate(tripDetentionDetailParent.getRate());
        tripDetentionDetailChild.setCwhId(tripDetentionDetailParent.getCwhId());
        tripDetentionDetailChild.setCwhType(tripDetentionDetailParent.getCwhType());
        tripDetentionDetailChild.setActivityType(tripDetentionDetailParent.getActivityType());
        tripDetentionDetailChild.setCwhCode(tripDetentionDetailParent.getCwhCode());
        tripDetentionDetailChild.setSequence(tripDetentionDetailParent.getSequence());
        tripDetentionDetailChild.setCwhExclusionHours(tripDetentionDetailParent.getCwhExclusionHours());
        tripDetentionDetailChild.setCutOffMillis(tripDetentionDetailParent.getCutOffMillis());
        tripDetentionDetailChild.setDayStartMillis(tripDetentionDetailParent.getDayStartMillis());
        tripDetentionDetailChild.setChargeOnHolidays(tripDetentionDetailParent.getChargeOnHolidays());

        //POD Fields
        tripDetentionDetailChild.setPodCheckInTimestamp(tripDetentionDetailParent.getPodCheckInTimestamp());
        tripDetentionDetailChild.setPodCheckOutTimestamp(tripDetentionDetailParent.getPodCheckOutTimestamp());
        tripDetentionDetailChild.setPodCwhClosedHours(tripDetentionDetailParent.getPodCwhClosedHours());
        tripDetentionDetailChild.setPodBillableDetentionHours(tripDetentionDetailParent.getPodBillableDetentionHours());
        tripDetentionDetailChild.setPodBillableDetentionDays(tripDetentionDetailParent.getPodBillableDetentionDays());

        // Prime Fields
        tripDetentionDetailChild.setPrimeCheckInTimestamp(tripDetentionDetailParent.getPrimeCheckInTimestamp());
        tripDetentionDetailChild.setPrimeCheckOutTimestamp(tripDetentionDetailParent.getPrimeCheckOutTimestamp());
        tripDetentionDetailChild.setPrimeCwhClosedHours(tripDetentionDetailParent.getPrimeCwhClosedHours());
        tripDetentionDetailChild.setPrimeBillableDetentionHours(tripDetentionDetailParent.getPrimeBillableDetentionHours());
        tripDetentionDetailChild.setPrimeBillableDetentionDays(tripDetentionDetailParent.getPrimeBillableDetentionDays());

        tripDetentionDetailChild.setPodDetentionCharges(tripDetentionDetailParent.getPodDetentionCharges());
        tripDetentionDetailChild.setPrimeDetentionCharges(tripDetentionDetailParent.getPrimeDetentionCharges());
        tripDetentionDetailChild.setManualDetentionCharges(tripDetentionDetailParent.getManualDetentionCharges());
        tripDetentionDetailChild.setActualDetentionCharges(tripDetentionDetailParent.getActualDetentionCharges());

        tripDetentionDetailChild.setApplicability(tripDetentionDetailParent.getApplicability());

        // Slabs are rebuilt only when the parent has at least one. A null or empty parent list
        // leaves the child's existing slabs as they were.
        if (CollectionUtils.isNotEmpty(tripDetentionDetailParent.getSlabDetails())) {
            List<DetentionSlabDetail> detentionSlabDetailsChild = new ArrayList<>();
            tripDetentionDetailParent.getSlabDetails().forEach(slabDetailParent -> {
                // Each parent slab gets a fresh child slab whose back-reference points to the
                // child detention. The parent's slab objects and list are not modified.
                DetentionSlabDetail slabDetailChild = new DetentionSlabDetail();
                slabDetailChild.setTripDetentionDetail(tripDetentionDetailChild);
                // A null entry in the parent list still adds a child slab, left empty, because the
                // copy returns early on null.
                updateDetentionSlabDetails(slabDetailParent, slabDetailChild);
                detentionSlabDetailsChild.add(slabDetailChild);
            });
            tripDetentionDetailChild.setSlabDetails(detentionSlabDetailsChild);
        }
    }

    /**
     * Copies the slab bounds and rates from the parent slab onto the child slab.
     */
    private void updateDetentionSlabDetails(DetentionSlabDetail slabDetailParent,
                                            DetentionSlabDetail slabDetailChild) {

        if (slabDetailParent == null || slabDetailChild == null)
            return;

        slabDetailChild.setFrom(slabDetailParent.getFrom());
        slabDetailChild.setTo(slabDetailParent.getTo());
        slabDetailChild.setRates(slabDetailParent.getRates());
    }

    /**
     * Copies the field's section, flags and property type, so the child shows the same mandatory,
     * applicable and filled state as the parent.
     */
    private void updateTripBookFieldProperty(TripBookFieldProperty tripBookFieldPropertyParent,
                                             TripBookFieldProperty tripBookFieldPropertyChild) {
        if (tripBookFieldPropertyParent == null || tripBookFieldPropertyChild == null)
            return;

        tripBookFieldPropertyChild.setFieldName(tripBookFieldPropertyParent.getFieldName());
        tripBookFieldPropertyChild.setSection(tripBookFieldPropertyParent.getSection());
        tripBookFieldPropertyChild.setIsMandatory(tripBookFieldPropertyParent.getIsMandatory());
        tripBookFieldPropertyChild.setIsApplicable(tripBookFieldPropertyParent.getIsApplicable());
        tripBookFieldPropertyChild.setIsAvailable(tripBookFieldPropertyParent.getIsAvailable());
        tripBookFieldPropertyChild.setIsValueFilled(tripBookFieldPropertyParent.getIsValueFilled());
        tripBookFieldPropertyChild.setIsUserEdited(tripBookFieldPropertyParent.getIsUserEdited());
        tripBookFieldPropertyChild.setPropertyType(tripBookFieldPropertyParent.getPropertyType());
    }

    private void updateMiscellaneousDetail(MiscellaneousDetail miscellaneosDetailParent,
                                           MiscellaneousDetail miscellaneousDetailChild) {
        if (miscellaneosDetailParent == null || miscellaneousDetailChild == null)
            return;

        miscellaneousDetailChild.setFieldName(miscellaneosDetailParent.getFieldName());
        miscellaneousDetailChild.setFieldValue(miscellaneosDetailParent.getFieldValue());

    }

    /**
     * Copies trip identity, client, route, vehicle and contract fields onto the child. tripCode,
     * parentCode and childOf are taken as they are on the parent, so this method does not link the
     * child to the parent. totalCharges is copied unscaled.
     */
    private void updateTripBookDetail(TripBook parentTripBook, TripBook childTripBook) {

        if (childTripBook == null || parentTripBook == null)
            return;

        childTripBook.setTripCode(parentTripBook.getTripCode());
        childTripBook.setTripClientCode(parentTripBook.getTripClientCode());
        childTripBook.setParentCode(parentTripBook.getParentCode());

        childTripBook.setClientName(parentTripBook.getClientName());
        childTripBook.setClientAddressHash(parentTripBook.getClientAddressHash());
        childTripBook.setInvoiceGroup(parentTripBook.getInvoiceGroup());
        childTripBook.setRouteType(parentTripBook.getRouteType());
        childTripBook.setFreightType(parentTripBook.getFreightType());
        childTripBook.setTripStatus(parentTripBook.getTripStatus());
        childTripBook.setDistanceCoveredKms(parentTripBook.getDistanceCoveredKms());
        childTripBook.setTripBookStatus(parentTripBook.getTripBookStatus());

        childTripBook.setDepartureTimestamp(parentTripBook.getDepartureTimestamp());
        childTripBook.setArrivalTimestamp(parentTripBook.getArrivalTimestamp());

        childTripBook.setClientRoute(parentTripBook.getClientRoute());
        childTripBook.setDortavikRoute(parentTripBook.getDortavikRoute());
        childTripBook.setContractRoute(parentTripBook.getContractRoute());

        childTripBook.setVehicleNumber(parentTripBook.getVehicleNumber());
        childTripBook.setVehicleType(parentTripBook.getVehicleType());
        // ROUTE DETAILS
        childTripBook.setContractCode(parentTripBook.getContractCode());
        childTripBook.setContractRouteCode(parentTripBook.getContractRouteCode());
        childTripBook.setContractRouteForceExpireTimestamp(parentTripBook.getContractRouteForceExpireTimestamp());

        childTripBook.setOriginCity(parentTripBook.getOriginCity());
        childTripBook.setDestinationCity(parentTripBook.getDestinationCity());
        childTripBook.setOriginPitStop(parentTripBook.getOriginPitStop());
        childTripBook.setDestinationPitStop(parentTripBook.getDestinationPitStop());
        childTripBook.setFromStateCode(parentTripBook.getFromStateCode());
        childTripBook.setToStateCode(parentTripBook.getToStateCode());
        childTripBook.setReturnContractRouteCode(parentTripBook.getReturnContractRouteCode());
        childTripBook.setTotalCharges(parentTripBook.getTotalCharges());
        childTripBook.setCompletionScore(parentTripBook.getCompletionScore());
        // The child takes the parent's own childOf value, not a reference to the parent.
        childTripBook.setChildOf(parentTripBook.getChildOf());
        childTripBook.setTripSource(parentTripBook.getTripSource());
    }

    /**
     * Sums each charge ratio over all split DTOs and returns the totals keyed by name. Example:
     * freight ratios 1, 3 and null give FREIGHT_RATIO_TOTAL 4. An empty list gives all zeros, and
     * BigDecimal.divide by such a total throws ArithmeticException.
     */
    private HashMap<String, BigDecimal> createChargeToTotalRatioMapFromSplitDTO(
            List<SplitTripDto> splitTripDtos) {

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

        // A null ratio counts as zero, so a DTO that leaves out one charge still adds to the other
        // totals.
        for (SplitTripDto splitTripDto : splitTripDtos) {
            freightRatioTotal = freightRatioTotal.add(splitTripDto.getFreightChargeRatio() != null ?
                    splitTripDto.getFreightChargeRatio() : BigDecimal.ZERO);
            fscRatioTotal = fscRatioTotal.add(splitTripDto.getFscChargeRatio() != null ?
                    splitTripDto.getFscChargeRatio() : BigDecimal.ZERO);
            greenTaxRatioTotal = greenTaxRatioTotal.add(splitTripDto.getGreenTaxChargeRatio() != null ?
                    splitTripDto.getGreenTaxChargeRatio() : BigDecimal.ZERO);
            noEntryRatioTotal = noEntryRatioTotal.add(splitTripDto.getNoEntryChargeRatio() != null ?
                    splitTripDto.getNoEntryChargeRatio() : BigDecimal.ZERO);
            gvwRatioTotal = gvwRatioTotal.add(splitTripDto.getGvwSurchargeRatio() != null ?
                    splitTripDto.getGvwSurchargeRatio() : BigDecimal.ZERO);
            trackingRatioTotal = trackingRatioTotal.add(splitTripDto.getTrackingChargeRatio() != null ?
                    splitTripDto.getTrackingChargeRatio() : BigDecimal.ZERO);
            documentHandlingRatioTotal = documentHandlingRatioTotal.add(splitTripDto.getDocumentHandlingChargeRatio() !=
                    null ? splitTripDto.getDocumentHandlingChargeRatio() : BigDecimal.ZERO);
            businessDevelopmentSurchargeRatioTotal = businessDevelopmentSurchargeRatioTotal.add(splitTripDto
                    .getBusinessDevelopmentSurchargeRatio() != null ?
                    splitTripDto.getBusinessDevelopmentSurchargeRatio() : BigDecimal.ZERO);
            incidentalRatioTotal = incidentalRatioTotal.add(splitTripDto.getIncidentalChargeRatio() != null ?
                    splitTripDto.getIncidentalChargeRatio() : BigDecimal.ZERO);
            loadingUnloadingRatioTotal = loadingUnloadingRatioTotal.add(splitTripDto.getLoadingUnloadingChargeRatio()
                    != null ? splitTripDto.getLoadingUnloadingChargeRatio() : BigDecimal.ZERO);
            multiplePickupDeliveryRatioTotal = multiplePickupDeliveryRatioTotal.add(splitTripDto
                    .getMultiplePickupDeliveryChargeRatio() != null ?
                    splitTripDto.getMultiplePickupDeliveryChargeRatio() : BigDecimal.ZERO);
            otherRatioTotal = otherRatioTotal.add(splitTripDto.getOtherChargeRatio() != null ?
                    splitTripDto.getOtherChargeRatio() : BigDecimal.ZERO);
            detentionRatioTotal = detentionRatioTotal.add(splitTripDto.getDetentionChargeRatio() != null ?
                    splitTripDto.getDetentionChargeRatio() : BigDecimal.ZERO);

            //if isSplitBasis is true, takes that value
            BigDecimal splitBasisValue = BigDecimal.ZERO;
            for (SplitCustomFieldDto splitCustomFieldDto : splitTripDto.getSplitCustomFieldDtoList()) {
                if (Boolean.TRUE.equals(splitCustomFieldDto.getIsSplitBasis())) {
                    splitBasisValue = new BigDecimal(splitCustomFieldDto.getFieldValue());
                }
            }
            defaultRatioTotal = defaultRatioTotal.add(splitBasisValue);
        }

        // Callers read the totals by these exact string keys, so renaming a key here breaks the
        // lookup.
        HashMap<String, BigDecimal> chargeToTotalRationMap = new HashMap<>();
        chargeToTotalRationMap.put("FREIGHT_RATIO_TOTAL", freightRatioTotal);
        chargeToTotalRationMap.put("FSC_RATIO_TOTAL", fscRatioTotal);
        chargeToTotalRationMap.put("GREEN_TAX_RATIO_TOTAL", greenTaxRatioTotal);
        chargeToTotalRationMap.put("NO_ENTRY_RATIO_TOTAL", noEntryRatioTotal);
        chargeToTotalRationMap.put("GVW_RATIO_TOTAL", gvwRatioTotal);
        chargeToTotalRationMap.put("TRACKING_RATIO_TOTAL", trackingRatioTotal);
        chargeToTotalRationMap.put("DOCUMENT_HANDLING_RATIO_TOTAL", documentHandlingRatioTotal);
        chargeToTotalRationMap.put("BUSINESS_DEVELOPMENT_SURCHARGE_RATIO_TOTAL",
                businessDevelopmentSurchargeRatioTotal);
        chargeToTotalRationMap.put("INCIDENTAL_RATIO_TOTAL", incidentalRatioTotal);
        chargeToTotalRationMap.put("LOADING_UNLOADING_RATIO_TOTAL", loadingUnloadingRatioTotal);
        chargeToTotalRationMap.put("MULTIPLE_PICKUP_DELIVERY_RATIO_TOTAL", multiplePickupDeliveryRatioTotal);
        chargeToTotalRationMap.put("OTHER_RATIO_TOTAL", otherRatioTotal);
        chargeToTotalRationMap.put("DETENTION_RATIO_TOTAL", detentionRatioTotal);
        chargeToTotalRationMap.put("DEFAULT_RATIO_TOTAL", defaultRatioTotal);
        return chargeToTotalRationMap;
    }
}
