package com.dortavik.prime.billing.service.split.impl;
import com.dortavik.prime.billing.dto.SplitCustomFieldDto;
import com.dortavik.prime.billing.dto.SplitTripDto;
import com.dortavik.prime.billing.entity.mysql.IncidentalChargeDetail;
import com.dortavik.prime.billing.entity.mysql.LoadingUnloadingDetail;
import com.dortavik.prime.billing.entity.mysql.OtherChargeDetail;
import com.dortavik.prime.billing.entity.mysql.ScannedDocumentDetail;
import com.dortavik.prime.billing.entity.mysql.TripBook;
import com.dortavik.prime.billing.entity.mysql.TripBookFieldProperty;
import com.dortavik.prime.billing.entity.mysql.TripDetentionDetail;
import com.dortavik.prime.billing.enums.FieldPropertySection;
import com.dortavik.prime.billing.service.split.TripBookSplitService;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.SerializationUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Spring-managed service that splits a parent trip book into children. The only logic shown is the
 * per-child charge and document recalculation below.
 */
@Service
public class TripBookSplitServiceImpl implements TripBookSplitService {

  /**
   * Recalculates the charges of a child trip book from its parent, using the split ratios and
   * the ratio totals supplied by the caller.
   */
  private TripBook updateChargesInChildTripBook(TripBook parentTripBook, TripBook childTripBook,
                                                SplitTripDto splitTripDto,
                                                HashMap<String, BigDecimal> chargeToTotalRatioMap) {
    // Uses the value of the last custom field flagged as split basis. If none is flagged, this
    // stays zero, so every fallback branch below yields zero. A non-numeric field value throws
    // NumberFormatException here.
    BigDecimal defaultRatio = BigDecimal.ZERO;
    for (SplitCustomFieldDto splitCustomFieldDto : splitTripDto.getSplitCustomFieldDtoList()) {
      if (Boolean.TRUE.equals(splitCustomFieldDto.getIsSplitBasis())) {
        defaultRatio = new BigDecimal(splitCustomFieldDto.getFieldValue());
      }
    }
    BigDecimal totalCharge = BigDecimal.ZERO;

    //freight charges
    if (parentTripBook.getFreightDetail() != null
        && parentTripBook.getFreightDetail().getFreightCharge() != null) {
      BigDecimal childFreightCharge = BigDecimal.ZERO;
      // Pattern for every charge below: if the charge's own ratio total is zero, fall back to this
      // child's split-basis share. Otherwise use the charge's own ratio over its total. A missing
      // map key makes compareTo throw NullPointerException. A zero DEFAULT_RATIO_TOTAL on the
      // fallback path throws ArithmeticException.
      if (BigDecimal.ZERO.compareTo(chargeToTotalRatioMap.get("FREIGHT_RATIO_TOTAL")) == 0) {
        childFreightCharge =
            parentTripBook.getFreightDetail().getFreightCharge()
                .multiply(defaultRatio)
                .divide(chargeToTotalRatioMap.get("DEFAULT_RATIO_TOTAL"),
                    4, RoundingMode.HALF_UP);
      } else {

        // Scale 4, HALF_UP. Example: parent freight 1000, child ratio 1, total 3 gives 333.3333.
        // Three such children sum to 999.9999, so the parts need not add back to the parent.
        childFreightCharge =
            parentTripBook.getFreightDetail().getFreightCharge()
                .multiply(splitTripDto.getFreightChargeRatio())
                .divide(chargeToTotalRatioMap.get("FREIGHT_RATIO_TOTAL"),
                    4, RoundingMode.HALF_UP);
      }
      // Assumes the child carries a freight detail whenever the parent has a freight charge.
      childTripBook.getFreightDetail().setFreightCharge(childFreightCharge);
      totalCharge = totalCharge.add(childFreightCharge);
    }

    //FSC charges
    if (parentTripBook.getFuelSurchargeDetail() != null
        && parentTripBook.getFuelSurchargeDetail().getFuelSurcharge() != null) {
      BigDecimal childFSC = BigDecimal.ZERO;
      if (BigDecimal.ZERO.compareTo(chargeToTotalRatioMap.get("FSC_RATIO_TOTAL")) == 0) {
        childFSC = parentTripBook.getFuelSurchargeDetail().getFuelSurcharge()
            .multiply(defaultRatio)
            .divide(chargeToTotalRatioMap.get("DEFAULT_RATIO_TOTAL"),
                4, RoundingMode.HALF_UP);

      } else {

        childFSC =
            parentTripBook.getFuelSurchargeDetail().getFuelSurcharge()
                .multiply(splitTripDto.getFscChargeRatio())
                .divide(chargeToTotalRatioMap.get("FSC_RATIO_TOTAL"),
                    4, RoundingMode.HALF_UP);

      }
      childTripBook.getFuelSurchargeDetail().setFuelSurcharge(childFSC);
      // The split FSC is stored either way. It counts toward the trip total, and becomes the
      // detail's total, only when the child's FSC is applicable. Otherwise the detail total is
      // zero.
      if (childTripBook.getFuelSurchargeDetail().getApplicability()) {
        totalCharge = totalCharge.add(childFSC);
        childTripBook.getFuelSurchargeDetail().setTotal(childFSC);
      } else {
        childTripBook.getFuelSurchargeDetail().setTotal(BigDecimal.ZERO);
      }
    }

    //green Tax charges
    if (parentTripBook.getGreenTaxDetail() != null
        && parentTripBook.getGreenTaxDetail().getCharges() != null) {
      BigDecimal childGreenTax = BigDecimal.ZERO;
      if (BigDecimal.ZERO.compareTo(chargeToTotalRatioMap.get("GREEN_TAX_RATIO_TOTAL")) == 0) {
        childGreenTax = parentTripBook.getGreenTaxDetail().getCharges()
            .multiply(defaultRatio)
            .divide(chargeToTotalRatioMap.get("DEFAULT_RATIO_TOTAL"),
                4, RoundingMode.HALF_UP);

      } else {

        childGreenTax =
            parentTripBook.getGreenTaxDetail().getCharges()
                .multiply(splitTripDto.getGreenTaxChargeRatio())
                .divide(chargeToTotalRatioMap.get("GREEN_TAX_RATIO_TOTAL"),
                    4, RoundingMode.HALF_UP);
      }
      childTripBook.getGreenTaxDetail().setCharges(childGreenTax);
      totalCharge = totalCharge.add(childGreenTax);
    }

    //noEntry charges
    if (parentTripBook.getNoEntryDetail() != null
        && parentTripBook.getNoEntryDetail().getCharges() != null) {
      BigDecimal childNoEntry = BigDecimal.ZERO;
      if (BigDecimal.ZERO.compareTo(chargeToTotalRatioMap.get("NO_ENTRY_RATIO_TOTAL")) == 0) {
        childNoEntry = parentTripBook.getNoEntryDetail().getCharges()
            .multiply(defaultRatio)
            .divide(chargeToTotalRatioMap.get("DEFAULT_RATIO_TOTAL"),
                4, RoundingMode.HALF_UP);
      } else {

        childNoEntry =
            parentTripBook.getNoEntryDetail().getCharges()
                .multiply(splitTripDto.getNoEntryChargeRatio())
                .divide(chargeToTotalRatioMap.get("NO_ENTRY_RATIO_TOTAL"),
                    4, RoundingMode.HALF_UP);

      }
      childTripBook.getNoEntryDetail().setCharges(childNoEntry);
      totalCharge = totalCharge.add(childNoEntry);
    }

    //gvwSurcharge charges
    if (parentTripBook.getGvwSurchargeDetail() != null
        && parentTripBook.getGvwSurchargeDetail().getCharges() != null) {
      BigDecimal childCharge = BigDecimal.ZERO;
      if (BigDecimal.ZERO.compareTo(chargeToTotalRatioMap.get("GVW_RATIO_TOTAL")) == 0) {
        childCharge = parentTripBook.getGvwSurchargeDetail().getCharges()
            .multiply(defaultRatio)
            .divide(chargeToTotalRatioMap.get("DEFAULT_RATIO_TOTAL"),
                4, RoundingMode.HALF_UP);

      } else {

        childCharge =
            parentTripBook.getGvwSurchargeDetail().getCharges()
                .multiply(splitTripDto.getGvwSurchargeRatio())
                .divide(chargeToTotalRatioMap.get("GVW_RATIO_TOTAL"),
                    4, RoundingMode.HALF_UP);

      }
      childTripBook.getGvwSurchargeDetail().setCharges(childCharge);
      totalCharge = totalCharge.add(childCharge);
    }

    //trackingCharges
    if (parentTripBook.getTrackingChargesDetails() != null
        && parentTripBook.getTrackingChargesDetails().getCharges() != null) {
      BigDecimal childCharge = BigDecimal.ZERO;
      if (BigDecimal.ZERO.compareTo(chargeToTotalRatioMap.get("TRACKING_RATIO_TOTAL")) == 0) {
        childCharge = parentTripBook.getTrackingChargesDetails().getCharges()
            .multiply(defaultRatio)
            .divide(chargeToTotalRatioMap.get("DEFAULT_RATIO_TOTAL"),
                4, RoundingMode.HALF_UP);
      } else {
        childCharge =
            parentTripBook.getTrackingChargesDetails().getCharges()
                .multiply(splitTripDto.getTrackingChargeRatio())
                .divide(chargeToTotalRatioMap.get("TRACKING_RATIO_TOTAL"),
                    4, RoundingMode.HALF_UP);
      }
      childTripBook.getTrackingChargesDetails().setCharges(childCharge);
      totalCharge = totalCharge.add(childCharge);
    }

    //DocumentHandling Charges
    if (parentTripBook.getDocumentHandlingChargesDetails() != null
        && parentTripBook.getDocumentHandlingChargesDetails().getCharges() != null) {
      BigDecimal childCharge = BigDecimal.ZERO;
      if (BigDecimal.ZERO.compareTo(chargeToTotalRatioMap.get("DOCUMENT_HANDLING_RATIO_TOTAL")) == 0) {
        childCharge = parentTripBook.getDocumentHandlingChargesDetails().getCharges()
            .multiply(defaultRatio)
            .divide(chargeToTotalRatioMap.get("DEFAULT_RATIO_TOTAL"),
                4, RoundingMode.HALF_UP);

      } else {
        childCharge = parentTripBook.getDocumentHandlingChargesDetails().getCharges()
            .multiply(splitTripDto.getDocumentHandlingChargeRatio())
            .divide(chargeToTotalRatioMap.get("DOCUMENT_HANDLING_RATIO_TOTAL"),
                4, RoundingMode.HALF_UP);
      }
      childTripBook.getDocumentHandlingChargesDetails().setCharges(childCharge);
      totalCharge = totalCharge.add(childCharge);
    }

    //BusinessDevelopmentSurcharge
    if (parentTripBook.getBusinessDevelopmentSurcharge() != null
        && parentTripBook.getBusinessDevelopmentSurcharge().getTotal() != null) {
      BigDecimal childCharge = BigDecimal.ZERO;
      if (BigDecimal.ZERO.compareTo(chargeToTotalRatioMap
          .get("BUSINESS_DEVELOPMENT_SURCHARGE_RATIO_TOTAL")) == 0) {
        childCharge = parentTripBook.getBusinessDevelopmentSurcharge().getTotal()
            .multiply(defaultRatio)
            .divide(chargeToTotalRatioMap.get("DEFAULT_RATIO_TOTAL"),
                4, RoundingMode.HALF_UP);
      } else {
        childCharge =
            parentTripBook.getBusinessDevelopmentSurcharge().getTotal()
                .multiply(splitTripDto.getBusinessDevelopmentSurchargeRatio())
                .divide(chargeToTotalRatioMap.get("BUSINESS_DEVELOPMENT_SURCHARGE_RATIO_TOTAL"),
                    4, RoundingMode.HALF_UP);
      }
      childTripBook.getBusinessDevelopmentSurcharge().setTotal(childCharge);
      totalCharge = totalCharge.add(childCharge);
    }

    Map<String, IncidentalChargeDetail> incidentalChargesFromParentMap = new HashMap<>();
    if (CollectionUtils.isNotEmpty(parentTripBook.getIncidentalChargeDetails())) {
      // Children are matched to parent charges by name. toMap throws IllegalStateException if two
      // parent incidental charges share a name.
      incidentalChargesFromParentMap = parentTripBook.getIncidentalChargeDetails().stream()
          .collect(Collectors.toMap(IncidentalChargeDetail::getName, Function.identity()));
    }

    //IncidentalCharges
    if (CollectionUtils.isNotEmpty(childTripBook.getIncidentalChargeDetails())) {
      // index moves in step with the loop, so get(index) addresses the element currently being
      // iterated.
      int index = 0;
      for (IncidentalChargeDetail incidentalChargeDetail :
          childTripBook.getIncidentalChargeDetails()) {
        IncidentalChargeDetail incidentalChargeDetailFromParent =
            incidentalChargesFromParentMap.get(incidentalChargeDetail.getName());
        // A parent match with null charges leaves the child entry unchanged and adds nothing to
        // the total.
        if (incidentalChargeDetailFromParent != null) {
          if (incidentalChargeDetailFromParent.getCharges() != null) {
            BigDecimal childIncidentalCharge = BigDecimal.ZERO;
            if (BigDecimal.ZERO
                .compareTo(chargeToTotalRatioMap.get("INCIDENTAL_RATIO_TOTAL")) == 0) {
              childIncidentalCharge = incidentalChargeDetailFromParent.getCharges()
                  .multiply(defaultRatio)
                  .divide(chargeToTotalRatioMap.get("DEFAULT_RATIO_TOTAL"), 4,
                      RoundingMode.HALF_UP);
            } else {
              childIncidentalCharge = incidentalChargeDetailFromParent.getCharges()
                  .multiply(splitTripDto.getIncidentalChargeRatio())
                  .divide(chargeToTotalRatioMap.get("INCIDENTAL_RATIO_TOTAL"),
                      4, RoundingMode.HALF_UP);
            }
            childTripBook.getIncidentalChargeDetails().get(index)
                .setCharges(childIncidentalCharge);
            totalCharge = totalCharge.add(childIncidentalCharge);
          }
        } else {
          // A charge present only on the child keeps its own amount, unscaled, and still counts
          // toward the total.
          totalCharge = totalCharge.add(incidentalChargeDetail.getCharges() != null
              ? incidentalChargeDetail.getCharges() : BigDecimal.ZERO);
        }
        index++;
      }
    }

    //LoadingUnloadingDetail
    if (CollectionUtils.isNotEmpty(parentTripBook.getLoadingUnloadingDetails())) {
      // Walks the parent list but writes to the child list at the same position. The child list
      // must be at least as long and in the same order.
      int index = 0;
      for (LoadingUnloadingDetail loadingUnloadingDetail :
          parentTripBook.getLoadingUnloadingDetails()) {
        BigDecimal loadingUnloadingChargeToAdd = BigDecimal.ZERO;

        if (BigDecimal.ZERO.compareTo(
            chargeToTotalRatioMap.get("LOADING_UNLOADING_RATIO_TOTAL")) == 0) {
          // The applicable charge has no null check, so it must be non-null on every parent entry.
          loadingUnloadingChargeToAdd =
              loadingUnloadingDetail.getApplicableLoadingUnloadingCharge()
                  .multiply(defaultRatio)
                  .divide(chargeToTotalRatioMap.get("DEFAULT_RATIO_TOTAL"),
                      4, RoundingMode.HALF_UP);
        } else {
          loadingUnloadingChargeToAdd = loadingUnloadingDetail
              .getApplicableLoadingUnloadingCharge()
              .multiply(splitTripDto.getLoadingUnloadingChargeRatio())
              .divide(chargeToTotalRatioMap.get("LOADING_UNLOADING_RATIO_TOTAL"),
                  4, RoundingMode.HALF_UP);
        }
        // The scaled applicable charge is counted in the total, but it is not written back to the
        // child entry.
        totalCharge = totalCharge.add(loadingUnloadingChargeToAdd);
        // POD and fixed charges share the loading/unloading ratio. They are stored on the child
        // but never added to the total.
        if (loadingUnloadingDetail.getPodCharges() != null) {
          BigDecimal podCharges = BigDecimal.ZERO;
          if (BigDecimal.ZERO.compareTo(chargeToTotalRatioMap.get("LOADING_UNLOADING_RATIO_TOTAL"))
              == 0) {
            podCharges =
                loadingUnloadingDetail.getPodCharges()
                    .multiply(defaultRatio)
                    .divide(chargeToTotalRatioMap.get("DEFAULT_RATIO_TOTAL"),
                        4, RoundingMode.HALF_UP);
          } else {
            podCharges =
                loadingUnloadingDetail.getPodCharges()
                    .multiply(splitTripDto.getLoadingUnloadingChargeRatio())
                    .divide(chargeToTotalRatioMap.get("LOADING_UNLOADING_RATIO_TOTAL"),
                        4, RoundingMode.HALF_UP);
          }
          childTripBook.getLoadingUnloadingDetails().get(index).setPodCharges(podCharges);
        }
        if (loadingUnloadingDetail.getFixedCharges() != null) {
          BigDecimal fixedCharges = BigDecimal.ZERO;
          if (BigDecimal.ZERO.compareTo(chargeToTotalRatioMap.get("LOADING_UNLOADING_RATIO_TOTAL"))
              == 0) {
            fixedCharges =
                loadingUnloadingDetail.getFixedCharges()
                    .multiply(defaultRatio)
                    .divide(chargeToTotalRatioMap.get("DEFAULT_RATIO_TOTAL"),
                        4, RoundingMode.HALF_UP);
          } else {
            fixedCharges =
                loadingUnloadingDetail.getFixedCharges()
                    .multiply(splitTripDto.getLoadingUnloadingChargeRatio())
                    .divide(chargeToTotalRatioMap.get("LOADING_UNLOADING_RATIO_TOTAL"),
                        4, RoundingMode.HALF_UP);
          }
          childTripBook.getLoadingUnloadingDetails().get(index).setFixedCharges(fixedCharges);
        }
        // The child's total is copied from the child's own applicable charge, not from the scaled
        // amount added above.
        childTripBook.getLoadingUnloadingDetails().get(index)
            .setTotal(childTripBook.getLoadingUnloadingDetails().get(index)
                .getApplicableLoadingUnloadingCharge());
        index++;
      }
    }

    //multiplePickup Charges
    if (parentTripBook.getMultiplePickupDeliveryDetail() != null
        && parentTripBook.getMultiplePickupDeliveryDetail().getPickupDeliveryCharge() != null) {
      BigDecimal multiplePickupDeliveryCharge = BigDecimal.ZERO;

      if (BigDecimal.ZERO.compareTo(
          chargeToTotalRatioMap.get("MULTIPLE_PICKUP_DELIVERY_RATIO_TOTAL")) == 0) {

        multiplePickupDeliveryCharge =
            parentTripBook.getMultiplePickupDeliveryDetail().getPickupDeliveryCharge()
                .multiply(defaultRatio)
                .divide(chargeToTotalRatioMap.get("DEFAULT_RATIO_TOTAL"),
                    4, RoundingMode.HALF_UP);
      } else {

        multiplePickupDeliveryCharge =
            parentTripBook.getMultiplePickupDeliveryDetail().getPickupDeliveryCharge()
                .multiply(splitTripDto.getMultiplePickupDeliveryChargeRatio())
                .divide(chargeToTotalRatioMap.get("MULTIPLE_PICKUP_DELIVERY_RATIO_TOTAL"),
                    4, RoundingMode.HALF_UP);
      }
      childTripBook.getMultiplePickupDeliveryDetail()
          .setPickupDeliveryCharge(multiplePickupDeliveryCharge);
      totalCharge = totalCharge.add(multiplePickupDeliveryCharge);
    }

    //OtherCharges
    Map<String, OtherChargeDetail> otherChargesFromParentMap = new HashMap<>();
    if (CollectionUtils.isNotEmpty(parentTripBook.getOtherChargeDetails())) {
      // Same by-name matching as incidental charges. Duplicate parent names throw
      // IllegalStateException.
      otherChargesFromParentMap = parentTripBook.getOtherChargeDetails().stream()
          .collect(Collectors.toMap(OtherChargeDetail::getName, Function.identity()));
    }

    if (CollectionUtils.isNotEmpty(childTripBook.getOtherChargeDetails())) {
      int index = 0;
      for (OtherChargeDetail otherChargeDetail : childTripBook.getOtherChargeDetails()) {

        OtherChargeDetail otherChargeDetailFromParent =
            otherChargesFromParentMap.get(otherChargeDetail.getName());
        if (otherChargeDetailFromParent != null) {
          if (otherChargeDetailFromParent.getCharges() != null) {
            BigDecimal childOtherCharge = BigDecimal.ZERO;
            if (BigDecimal.ZERO.compareTo(chargeToTotalRatioMap.get("OTHER_RATIO_TOTAL")) == 0) {
              childOtherCharge = otherChargeDetailFromParent.getCharges()
                  .multiply(defaultRatio)
                  .divide(chargeToTotalRatioMap.get("DEFAULT_RATIO_TOTAL"),
                      4, RoundingMode.HALF_UP);
            } else {
              childOtherCharge =
                  otherChargeDetailFromParent.getCharges()
                      .multiply(splitTripDto.getOtherChargeRatio())
                      .divide(chargeToTotalRatioMap.get("OTHER_RATIO_TOTAL"),
                          4, RoundingMode.HALF_UP);
            }
            childTripBook.getOtherChargeDetails().get(index).setCharges(childOtherCharge);
            totalCharge = totalCharge.add(childOtherCharge);
          }

        } else {
          // A charge present only on the child keeps its own amount and still counts toward the
          // total.
          totalCharge = totalCharge.add(otherChargeDetail.getCharges() != null
              ? otherChargeDetail.getCharges() : BigDecimal.ZERO);
        }
        index++;
      }
    }

    //TripDetentionDetails
    if (CollectionUtils.isNotEmpty(parentTripBook.getTripDetentionDetails())) {
      // Parent and child detention lists are paired by position, as with loading/unloading.
      int index = 0;
      for (TripDetentionDetail tripDetentionDetail : parentTripBook.getTripDetentionDetails()) {

        // Manual, POD and prime detention are scaled and stored only. Of the four, only actual
        // detention adds to the total.
        if (tripDetentionDetail.getManualDetentionCharges() != null) {
          BigDecimal manualDetentionCharges = BigDecimal.ZERO;
          if (BigDecimal.ZERO.compareTo(chargeToTotalRatioMap.get("DETENTION_RATIO_TOTAL")) == 0) {
            manualDetentionCharges =
                tripDetentionDetail.getManualDetentionCharges()
                    .multiply(defaultRatio)
                    .divide(chargeToTotalRatioMap.get("DEFAULT_RATIO_TOTAL"),
                        4, RoundingMode.HALF_UP);
          } else {
            manualDetentionCharges =
                tripDetentionDetail.getManualDetentionCharges()
                    .multiply(splitTripDto.getDetentionChargeRatio())
                    .divide(chargeToTotalRatioMap.get("DETENTION_RATIO_TOTAL"),
                        4, RoundingMode.HALF_UP);
          }
          childTripBook.getTripDetentionDetails().get(index)
              .setManualDetentionCharges(manualDetentionCharges);
        }


        if (tripDetentionDetail.getActualDetentionCharges() != null) {
          BigDecimal actualDetentionCharge = BigDecimal.ZERO;
          if (BigDecimal.ZERO.compareTo(chargeToTotalRatioMap.get("DETENTION_RATIO_TOTAL")) == 0) {
            actualDetentionCharge =
                tripDetentionDetail.getActualDetentionCharges()
                    .multiply(defaultRatio)
                    .divide(chargeToTotalRatioMap.get("DEFAULT_RATIO_TOTAL"),
                        4, RoundingMode.HALF_UP);
          } else {
            actualDetentionCharge =
                tripDetentionDetail.getActualDetentionCharges()
                    .multiply(splitTripDto.getDetentionChargeRatio())
                    .divide(chargeToTotalRatioMap.get("DETENTION_RATIO_TOTAL"),
                        4, RoundingMode.HALF_UP);
          }
          childTripBook.getTripDetentionDetails().get(index)
              .setActualDetentionCharges(actualDetentionCharge);
          totalCharge = totalCharge.add(actualDetentionCharge);
        }

        if (tripDetentionDetail.getPodDetentionCharges() != null) {
          BigDecimal podDetentionCharges = BigDecimal.ZERO;
          if (BigDecimal.ZERO.compareTo(chargeToTotalRatioMap.get("DETENTION_RATIO_TOTAL")) == 0) {
            podDetentionCharges =
                tripDetentionDetail.getPodDetentionCharges()
                    .multiply(defaultRatio)
                    .divide(chargeToTotalRatioMap.get("DEFAULT_RATIO_TOTAL"),
                        4, RoundingMode.HALF_UP);
          } else {
            podDetentionCharges =
                tripDetentionDetail.getPodDetentionCharges()
                    .multiply(splitTripDto.getDetentionChargeRatio())
                    .divide(chargeToTotalRatioMap.get("DETENTION_RATIO_TOTAL"),
                        4, RoundingMode.HALF_UP);
          }
          childTripBook.getTripDetentionDetails().get(index)
              .setPodDetentionCharges(podDetentionCharges);
        }

        if (tripDetentionDetail.getPrimeDetentionCharges() != null) {
          BigDecimal primeDetentionCharges = BigDecimal.ZERO;
          if (BigDecimal.ZERO.compareTo(chargeToTotalRatioMap.get("DETENTION_RATIO_TOTAL")) == 0) {
            primeDetentionCharges =
                tripDetentionDetail.getPrimeDetentionCharges()
                    .multiply(defaultRatio)
                    .divide(chargeToTotalRatioMap.get("DEFAULT_RATIO_TOTAL"),
                        4,
                        RoundingMode.HALF_UP);
          } else {
            primeDetentionCharges =
                tripDetentionDetail.getPrimeDetentionCharges()
                    .multiply(splitTripDto.getDetentionChargeRatio())
                    .divide(chargeToTotalRatioMap.get("DETENTION_RATIO_TOTAL"),
                        4, RoundingMode.HALF_UP);
          }
          childTripBook.getTripDetentionDetails().get(index)
              .setPrimeDetentionCharges(primeDetentionCharges);
        }
        index++;
      }
    }

    //static details
    if (CollectionUtils.isNotEmpty(childTripBook.getMiscellaneousDetails())) {
      childTripBook.getMiscellaneousDetails().forEach(miscellaneousDetail -> {
            // Both static fields are cleared first so parent values never carry over. They are
            // refilled only from the GR number/LR date pair in the request.
            if ("LR_DATE".equals(miscellaneousDetail.getFieldName())) {
              miscellaneousDetail.setFieldValue(null);
              if (splitTripDto.getGrNumberLrDatePair() != null
                  && splitTripDto.getGrNumberLrDatePair().getLrDate() != null) {
                miscellaneousDetail.setFieldValue(splitTripDto
                    .getGrNumberLrDatePair().getLrDate().toString());
              }
            }
            if ("GR_NUMBER".equals(miscellaneousDetail.getFieldName())) {
              miscellaneousDetail.setFieldValue(null);
              if (splitTripDto.getGrNumberLrDatePair() != null
                  && splitTripDto.getGrNumberLrDatePair().getGrNumber() != null) {
                // An empty GR number is still stored here, although the matching field property
                // below is marked not applicable for it.
                miscellaneousDetail.setFieldValue(splitTripDto.getGrNumberLrDatePair().getGrNumber());
              }
            }
          }
      );
    }

    //removed unselected documents from child docs
    if (CollectionUtils.isNotEmpty(childTripBook.getScannedDocumentDetails())) {
      // Removal positions are collected first, because removing inside the for-each would throw
      // ConcurrentModificationException.
      List<Integer> scannedDocumentDetailsIndexToRemove = new ArrayList<>();
      Integer index = 0;
      for (ScannedDocumentDetail scannedDocumentDetail :
          childTripBook.getScannedDocumentDetails()) {
        // With no selected document names, every scanned document is removed from the child.
        if (CollectionUtils.isEmpty(splitTripDto.getDocumentNames())) {
          // Increments inside the add, since this branch skips the increment in the else.
          scannedDocumentDetailsIndexToRemove.add(index++);
        } else {
          if (!splitTripDto.getDocumentNames().contains(scannedDocumentDetail.getDocumentName())) {
            scannedDocumentDetailsIndexToRemove.add(index);
          }
          index++;
        }
      }
      // Removing from the highest position down keeps the lower positions valid while earlier
      // entries are removed.
      Collections.sort(scannedDocumentDetailsIndexToRemove);
      Collections.reverse(scannedDocumentDetailsIndexToRemove);
      for (Integer indexToRemove : scannedDocumentDetailsIndexToRemove) {
        // The int cast selects remove(int index) rather than remove(Object), which would look up
        // an Integer element.
        childTripBook.getScannedDocumentDetails().remove((int) indexToRemove);
      }
    }


    //add docs from parent to child
    List<String> existingDocumentNames = childTripBook.getScannedDocumentDetails().stream()
        .map(scannedDocumentDetail -> scannedDocumentDetail.getDocumentName())
        .collect(Collectors.toList());

    if (CollectionUtils.isNotEmpty(parentTripBook.getScannedDocumentDetails())) {
      List<ScannedDocumentDetail> newScannedDocumentDetails = new ArrayList<>();
      for (int index = 0; index < parentTripBook.getScannedDocumentDetails().size(); index++) {
        ScannedDocumentDetail scannedDocumentDetail =
            parentTripBook.getScannedDocumentDetails().get(index);
        boolean needed = false;
        // A parent document is copied only if it is selected and no child document has the same
        // name. When the child has none left, selection alone decides.
        if (CollectionUtils.isNotEmpty(existingDocumentNames)) {
          if (!existingDocumentNames.contains(scannedDocumentDetail.getDocumentName())
              && CollectionUtils.isNotEmpty(splitTripDto.getDocumentNames())
              && splitTripDto.getDocumentNames().contains(scannedDocumentDetail.getDocumentName())) {
            needed = true;
          }
        } else { //doc not present
          if (CollectionUtils.isNotEmpty(splitTripDto.getDocumentNames())
              && splitTripDto.getDocumentNames().contains(scannedDocumentDetail.getDocumentName())) {
            needed = true;
          }
        }
        if (needed) {
          // A serialization round-trip makes a deep copy, so the child does not share the parent's
          // instance. The runtime type must implement Serializable, or the cast throws
          // ClassCastException.
          ScannedDocumentDetail scannedDocumentDetailChild =
              (ScannedDocumentDetail) SerializationUtils.clone(
                  (Serializable) parentTripBook.getScannedDocumentDetails().get(index));
          // The copy is re-pointed to the child, and its id is cleared, so it is treated as a new
          // record rather than the parent's.
          scannedDocumentDetailChild.setTripBook(childTripBook);
          scannedDocumentDetailChild.setId(null);
          newScannedDocumentDetails.add(scannedDocumentDetailChild);
        }

      }
      // Copies are gathered first and appended after the loop, so the child list is not modified
      // while the parent list is being scanned.
      childTripBook.getScannedDocumentDetails().addAll(newScannedDocumentDetails);
    }

    // Document-section properties are kept only if their field name is among the selected document
    // names. Removal uses the same collect-then-remove-descending scheme as scanned documents.
    if (CollectionUtils.isNotEmpty(childTripBook.getTripBookFieldProperties())) {
      List<Integer> tripBookFieldPropertiesIndexToRemove = new ArrayList<>();

      Integer index = 0;
      for (TripBookFieldProperty tripBookFieldProperty :
          childTripBook.getTripBookFieldProperties()) {
        if (FieldPropertySection.DOCUMENT_SECTION.getSectionName()
            .equals(tripBookFieldProperty.getSection())) {
          if (CollectionUtils.isEmpty(splitTripDto.getDocumentNames())) {
            // continue skips the increment at the end of the loop, so the index is advanced here.
            tripBookFieldPropertiesIndexToRemove.add(index++);
            continue;
          } else {

            if (!splitTripDto.getDocumentNames().contains(tripBookFieldProperty.getFieldName())) {
              tripBookFieldPropertiesIndexToRemove.add(index);
            }
          }
        }
        if (FieldPropertySection.STATIC_DETAIL_SECTION.getSectionName()
            .equals(tripBookFieldProperty.getSection())) {
          // LR_DATE is applicable only when the request carries a non-null LR date.
          if ("LR_DATE".equals(tripBookFieldProperty.getFieldName())) {
            if (splitTripDto.getGrNumberLrDatePair() != null
                && splitTripDto.getGrNumberLrDatePair().getLrDate() != null) {
              tripBookFieldProperty.setIsApplicable(Boolean.TRUE);
            } else {
              tripBookFieldProperty.setIsApplicable(Boolean.FALSE);
            }
          }
          // GR_NUMBER is applicable only when the request carries a non-empty GR number.
          if ("GR_NUMBER".equals(tripBookFieldProperty.getFieldName())) {
            if (splitTripDto.getGrNumberLrDatePair() != null
                && !StringUtils.isEmpty(splitTripDto.getGrNumberLrDatePair().getGrNumber())) {
              tripBookFieldProperty.setIsApplicable(Boolean.TRUE);
            } else {
              tripBookFieldProperty.setIsApplicable(Boolean.FALSE);
            }
          }
        }
        index++;
      }
      Collections.sort(tripBookFieldPropertiesIndexToRemove);
      Collections.reverse(tripBookFieldPropertiesIndexToRemove);
      for (Integer indexToRemove : tripBookFieldPropertiesIndexToRemove) {
        childTripBook.getTripBookFieldProperties().remove((int) indexToRemove);
      }
    }

    // Only document-section properties are copied from the parent. Static-detail and other
    // properties are left as the child already has them.
    if (CollectionUtils.isNotEmpty(parentTripBook.getTripBookFieldProperties())) {
      List<TripBookFieldProperty> newTripBookFieldProperties = new ArrayList<>();
      for (int index = 0; index < parentTripBook.getTripBookFieldProperties().size(); index++) {
        TripBookFieldProperty tripBookFieldProperty =
            parentTripBook.getTripBookFieldProperties().get(index);
        boolean needed = false;
        if (FieldPropertySection.DOCUMENT_SECTION.getSectionName()
            .equals(tripBookFieldProperty.getSection())) {
          // Checked against the scanned-document names captured before parent documents were
          // added. A property is skipped when a child document of that name already existed.
          if (CollectionUtils.isNotEmpty(existingDocumentNames)) {
            if (!existingDocumentNames.contains(tripBookFieldProperty.getFieldName())
                && CollectionUtils.isNotEmpty(splitTripDto.getDocumentNames())
                && splitTripDto.getDocumentNames()
                .contains(tripBookFieldProperty.getFieldName())) {
              needed = true;
            }
          } else { //doc not present
            if (CollectionUtils.isNotEmpty(splitTripDto.getDocumentNames())
                && splitTripDto.getDocumentNames().contains(tripBookFieldProperty.getFieldName())) {
              needed = true;
            }
          }
          if (needed) {
            // Deep copy with a cleared id and the child as owner, as for scanned documents.
            TripBookFieldProperty tripBookFieldPropertyChild =
                (TripBookFieldProperty) SerializationUtils.clone(
                    (Serializable) parentTripBook.getTripBookFieldProperties().get(index));
            tripBookFieldPropertyChild.setTripBook(childTripBook);
            tripBookFieldPropertyChild.setId(null);
            newTripBookFieldProperties.add(tripBookFieldPropertyChild);
          }
        }
      }
      childTripBook.getTripBookFieldProperties().addAll(newTripBookFieldProperties);

    }

    // The total holds only the amounts counted above: scaled matched charges, child-only
    // incidental and other charges, applicable FSC, loading/unloading, and actual detention.
    childTripBook.setTotalCharges(totalCharge);
    return childTripBook;
  }

}
