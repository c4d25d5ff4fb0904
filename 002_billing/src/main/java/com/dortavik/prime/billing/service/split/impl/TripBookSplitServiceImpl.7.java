package com.dortavik.prime.billing.service.split.impl;

import com.dortavik.prime.billing.entity.mysql.ChildSplitCharges;
import com.dortavik.prime.billing.entity.mysql.ChildSplitCustomField;
import com.dortavik.prime.billing.entity.mysql.IncidentalChargeDetail;
import com.dortavik.prime.billing.entity.mysql.LoadingUnloadingDetail;
import com.dortavik.prime.billing.entity.mysql.OtherChargeDetail;
import com.dortavik.prime.billing.entity.mysql.TripBook;
import com.dortavik.prime.billing.entity.mysql.TripDetentionDetail;
import com.dortavik.prime.billing.service.split.TripBookSplitService;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

/**
 * Spreads a parent trip book's charges over a child trip book, using a separate ratio for each
 * charge type and falling back to a shared default ratio.
 */
@Service
public class TripBookSplitServiceImpl implements TripBookSplitService {

  /**
   * Overwrites the split charges on childTripBook in place and then rewrites its total charges.
   * For each charge type, a zero under that type's ratio-total key sends every child to the
   * split-basis value over DEFAULT_RATIO_TOTAL; otherwise the child's own ratio for that type is
   * used. Every key read here must be present in chargeToTotalRatioMap, because compareTo on a
   * missing (null) entry throws NullPointerException.
   */
  private void updateChargesInChildTripBook(final TripBook parentTripBook,
      final TripBook childTripBook, final ChildSplitCharges childSplitCharges,
      final HashMap<String, BigDecimal> chargeToTotalRatioMap,
      final Map<Long, List<ChildSplitCustomField>> childTripBookVsSplitCustomFieldsMap) {

    // The list for this child's trip book id has to be present, because the loop below iterates it
    // without a null check.
    List<ChildSplitCustomField> childSplitCustomFields =
        childTripBookVsSplitCustomFieldsMap.get(childSplitCharges.getTripBookId());
    BigDecimal defaultRatio = BigDecimal.ZERO;
    // If several fields are flagged as split basis, the last one wins. With none flagged,
    // defaultRatio stays zero and every fallback split comes out as zero. The field value must
    // parse as a decimal or the BigDecimal constructor throws NumberFormatException.
    for (ChildSplitCustomField childSplitCustomField : childSplitCustomFields) {
      if (Boolean.TRUE.equals(childSplitCustomField.getIsSplitBasis())) {
        defaultRatio = new BigDecimal(childSplitCustomField.getFieldValue());
      }
    }

    // Only some of the scaled amounts below are added here, so this is not the sum of every field
    // written on the child.
    BigDecimal totalCharge = BigDecimal.ZERO;
    // Freight Charge
    if (parentTripBook.getFreightDetail() != null
        && parentTripBook.getFreightDetail().getFreightCharge() != null) {
      BigDecimal childFreightCharge = BigDecimal.ZERO;
      // Example: parent freight 1000, child ratio 1, FREIGHT_RATIO_TOTAL 3 gives 333.3333 at scale
      // 4 with HALF_UP. Three such children add up to 999.9999, so the split amounts need not sum
      // back to the parent. On the fallback path DEFAULT_RATIO_TOTAL must be non-zero, or divide
      // throws ArithmeticException.
      if (BigDecimal.ZERO.compareTo(chargeToTotalRatioMap.get("FREIGHT_RATIO_TOTAL")) == 0) {
        //if Freight Ratio not given, use Default Ratio
        // childFreightCharge = Parent Freight Charge * Default Ratio / Default Ratio Total
        childFreightCharge = parentTripBook.getFreightDetail().getFreightCharge().multiply(
            defaultRatio).divide(chargeToTotalRatioMap.get("DEFAULT_RATIO_TOTAL"), 4,
            RoundingMode.HALF_UP);
      } else {
        // childFreightCharge = Parent Freight Charge * Freight Ratio / Freight Ratio Total
        childFreightCharge = parentTripBook.getFreightDetail().getFreightCharge().multiply(
            childSplitCharges.getBasicFreightRatio()).divide(
            chargeToTotalRatioMap.get("FREIGHT_RATIO_TOTAL"), 4, RoundingMode.HALF_UP);
      }
      // The child must already carry its own freight detail when the parent has one; only the
      // charge on it is replaced.
      childTripBook.getFreightDetail().setFreightCharge(childFreightCharge);
      totalCharge = totalCharge.add(childFreightCharge);
    }

    // FSC Charge
    if (parentTripBook.getFuelSurchargeDetail() != null
        && parentTripBook.getFuelSurchargeDetail().getFuelSurcharge() != null) {
      BigDecimal childFSC = BigDecimal.ZERO;
      // The amount that is split is the parent's FSC total, not the fuel surcharge value tested in
      // the condition above.
      if (BigDecimal.ZERO.compareTo(chargeToTotalRatioMap.get("FSC_RATIO_TOTAL")) == 0) {
        //if FSC Ratio not given, use Default Ratio
        // Child FSC =  Parent FSC * Default Ratio / Default Ratio Total
        childFSC = parentTripBook.getFuelSurchargeDetail().getTotal().multiply(
            defaultRatio).divide(chargeToTotalRatioMap.get("DEFAULT_RATIO_TOTAL"), 4,
            RoundingMode.HALF_UP);
      } else {
        //childFSC = Parent FSC * Child FSC Ratio / FSC RATIO Total
        childFSC = parentTripBook.getFuelSurchargeDetail().getTotal().multiply(
            childSplitCharges.getFscRatio()).divide(
            chargeToTotalRatioMap.get("FSC_RATIO_TOTAL"), 4, RoundingMode.HALF_UP);
      }
      childTripBook.getFuelSurchargeDetail().setTotal(childFSC);
      // Applicability is unboxed here, so it must not be null. When it is false, the child's FSC
      // total is forced to zero and nothing is added to totalCharge, even though a split amount
      // was computed.
      if (childTripBook.getFuelSurchargeDetail().getApplicability()) {
        totalCharge = totalCharge.add(childFSC);
        childTripBook.getFuelSurchargeDetail().setTotal(childFSC);
      } else {
        childTripBook.getFuelSurchargeDetail().setTotal(BigDecimal.ZERO);
      }
    }

    // Green Tax Charge
    if (parentTripBook.getGreenTaxDetail() != null
        && parentTripBook.getGreenTaxDetail().getCharges() != null) {
      BigDecimal childGreenTax = BigDecimal.ZERO;
      if (BigDecimal.ZERO.compareTo(chargeToTotalRatioMap.get("GREEN_TAX_RATIO_TOTAL")) == 0) {
        //if Green Tax Ratio not given, use Default Ratio
        // ChildGreenTax =  Parent Green Tax * Default Ratio / Default Ratio Total
        childGreenTax = parentTripBook.getGreenTaxDetail().getCharges().multiply(
            defaultRatio).divide(chargeToTotalRatioMap.get("DEFAULT_RATIO_TOTAL"), 4,
            RoundingMode.HALF_UP);
      } else {
        // ChildGreenTax = Parent Green Tax * Green Tax Ratio / Green Tax Ratio Total
        childGreenTax = parentTripBook.getGreenTaxDetail().getCharges().multiply(
            childSplitCharges.getGreenTaxRatio()).divide(
            chargeToTotalRatioMap.get("GREEN_TAX_RATIO_TOTAL"), 4, RoundingMode.HALF_UP);
      }
      // The child must already carry a green tax detail when the parent has one.
      childTripBook.getGreenTaxDetail().setCharges(childGreenTax);
      totalCharge = totalCharge.add(childGreenTax);
    }

    // No Entry Charge
    if (parentTripBook.getNoEntryDetail() != null
        && parentTripBook.getNoEntryDetail().getCharges() != null) {
      BigDecimal childNoEntry = BigDecimal.ZERO;
      if (BigDecimal.ZERO.compareTo(chargeToTotalRatioMap.get("NO_ENTRY_RATIO_TOTAL")) == 0) {
        //if No Entry Ratio not given, use Default Ratio
        // childNoEntryCharge = Parent No Entry Charge * Default Ratio / Default Ratio Total
        childNoEntry = parentTripBook.getNoEntryDetail().getCharges().multiply(
            defaultRatio).divide(
            chargeToTotalRatioMap.get("DEFAULT_RATIO_TOTAL"), 4,
            RoundingMode.HALF_UP);
      } else {
        // ChildNoEntry = Parent No Entry * No Entry Ratio / No Entry Ratio Total
        childNoEntry = parentTripBook.getNoEntryDetail().getCharges().multiply(
            childSplitCharges.getNoEntryRatio()).divide(
            chargeToTotalRatioMap.get("NO_ENTRY_RATIO_TOTAL"), 4, RoundingMode.HALF_UP);
      }
      childTripBook.getNoEntryDetail().setCharges(childNoEntry);
      totalCharge = totalCharge.add(childNoEntry);
    }

    // Handle GVW Surcharge Charge
    if (parentTripBook.getGvwSurchargeDetail() != null
        && parentTripBook.getGvwSurchargeDetail().getCharges() != null) {
      BigDecimal childCharge = BigDecimal.ZERO;
      if (BigDecimal.ZERO.compareTo(chargeToTotalRatioMap.get("GVW_RATIO_TOTAL")) == 0) {
        //if GVW Ratio not given, use Default Ratio
        // childGvwCharge = Parent Gvw Charge * Default Ratio / Default Ratio Total
        childCharge = parentTripBook.getGvwSurchargeDetail().getCharges().multiply(
            defaultRatio).divide(chargeToTotalRatioMap.get("DEFAULT_RATIO_TOTAL"), 4,
            RoundingMode.HALF_UP);
      } else {
        // ChildGvwCharge = Parent Gvw Charge * Gvw Surcharge Ratio / Gvw Surcharge Ratio Total
        childCharge = parentTripBook.getGvwSurchargeDetail().getCharges().multiply(
            childSplitCharges.getGvwSurchargeRatio()).divide(chargeToTotalRatioMap.get("GVW_RATIO_TOTAL"),
            4, RoundingMode.HALF_UP);
      }
      childTripBook.getGvwSurchargeDetail().setCharges(childCharge);
      totalCharge = totalCharge.add(childCharge);
    }

    // Handle Tracking Charges
    if (parentTripBook.getTrackingChargesDetails() != null
        && parentTripBook.getTrackingChargesDetails().getCharges() != null) {
      BigDecimal childTrackingCharges = BigDecimal.ZERO;
      if (BigDecimal.ZERO.compareTo(chargeToTotalRatioMap.get("TRACKING_RATIO_TOTAL")) == 0) {
        //if Tracking Ratio not given, use Default Ratio
        childTrackingCharges = parentTripBook.getTrackingChargesDetails().getCharges()
            .multiply(defaultRatio)
            .divide(chargeToTotalRatioMap.get("DEFAULT_RATIO_TOTAL"),
                4, RoundingMode.HALF_UP);
      } else {
        // Tracking Charges(Child) = Tracking Charges (Parent) * Tracking Ratio / Tracking Ratio Total
        childTrackingCharges = parentTripBook.getTrackingChargesDetails().getCharges()
            .multiply(childSplitCharges.getTrackingChargesRatio())
            .divide(chargeToTotalRatioMap.get("TRACKING_RATIO_TOTAL"),
                4, RoundingMode.HALF_UP);
      }
      childTripBook.getTrackingChargesDetails().setCharges(childTrackingCharges);
      totalCharge = totalCharge.add(childTrackingCharges);
    }

    // Handle Document Charge Details
    if (parentTripBook.getDocumentHandlingChargesDetails() != null
        && parentTripBook.getDocumentHandlingChargesDetails().getCharges() != null) {
      BigDecimal childDocumentHandlingCharges = BigDecimal.ZERO;
      if (BigDecimal.ZERO.compareTo(
          chargeToTotalRatioMap.get("DOCUMENT_HANDLING_RATIO_TOTAL")) == 0) {
        //if Document Handling Ratio not given, use Default Ratio
        // childCharge = Parent Charge * Default Ratio / Default Ratio Total
        childDocumentHandlingCharges =
            parentTripBook.getDocumentHandlingChargesDetails().getCharges()
                .multiply(defaultRatio).divide(
                chargeToTotalRatioMap.get("DEFAULT_RATIO_TOTAL"), 4,
                RoundingMode.HALF_UP);
      } else {
        // ChildCharge = Parent Charge * Document Handling Charge Ratio / Document Handling Charge Ratio Total
        childDocumentHandlingCharges =
            parentTripBook.getDocumentHandlingChargesDetails().getCharges()
                .multiply(childSplitCharges.getDocumentHandlingChargesRatio())
                .divide(chargeToTotalRatioMap.get("DOCUMENT_HANDLING_RATIO_TOTAL"), 4,
                    RoundingMode.HALF_UP);
      }
      childTripBook.getDocumentHandlingChargesDetails().setCharges(childDocumentHandlingCharges);
      totalCharge = totalCharge.add(childDocumentHandlingCharges);
    }


    // Handle Business Development Charges
    if (parentTripBook.getBusinessDevelopmentSurcharge() != null
        && parentTripBook.getBusinessDevelopmentSurcharge().getTotal() != null) {
      BigDecimal childBusinessDevelopmentSurcharge = BigDecimal.ZERO;
      if (BigDecimal.ZERO
          .compareTo(chargeToTotalRatioMap.get("BUSINESS_DEVELOPMENT_SURCHARGE_RATIO_TOTAL")) == 0) {
        //if Business Development Surcharge Ratio not given, use Default Ratio, childBusinessDevelopmentSurcharge = ParentBusinessDevelopmentSurcharge * Default Ratio / Default Total Ratio
        childBusinessDevelopmentSurcharge =
            parentTripBook.getBusinessDevelopmentSurcharge().getTotal().multiply(
                defaultRatio).divide(chargeToTotalRatioMap.get("DEFAULT_RATIO_TOTAL"), 4,
                RoundingMode.HALF_UP);
      } else {
        // childBusinessDevelopmentSurcharge = ParentBusinessDevelopmentSurcharge * Business Development Surcharge Ratio / BusinessDevelopmentSurcharge Ratio Total
        childBusinessDevelopmentSurcharge =
            parentTripBook.getBusinessDevelopmentSurcharge().getTotal().multiply(
                childSplitCharges.getBusinessDevelopmentSurchargeRatio())
                .divide(chargeToTotalRatioMap.get("BUSINESS_DEVELOPMENT_SURCHARGE_RATIO_TOTAL"),
                    4, RoundingMode.HALF_UP);
      }
      childTripBook.getBusinessDevelopmentSurcharge().setTotal(
          childBusinessDevelopmentSurcharge);
      totalCharge = totalCharge.add(childBusinessDevelopmentSurcharge);
    }

    // Incidental charges
    List<String> incidentalChargesFromParent = new ArrayList<>();
    if (CollectionUtils.isNotEmpty(parentTripBook.getIncidentalChargeDetails())) {
      // Only names are kept from the parent; its amounts are not read again. Child entries are
      // matched to parent entries by name alone.
      incidentalChargesFromParent = parentTripBook.getIncidentalChargeDetails().stream()
          .map(IncidentalChargeDetail::getName).collect(Collectors.toList());
    }

    if (CollectionUtils.isNotEmpty(childTripBook.getIncidentalChargeDetails())) {
      int index = 0;
      for (IncidentalChargeDetail incidentalChargeDetail : childTripBook
          .getIncidentalChargeDetails()) {

        // A name match scales the child's own current charge, so the child list is expected to
        // still hold the parent's amounts at this point. Running this twice on the same child
        // would scale them twice. If a name repeats, every child entry with that name is scaled.
        if (incidentalChargesFromParent.contains(incidentalChargeDetail.getName())) {
          if (incidentalChargeDetail.getCharges() != null) {
            BigDecimal childIncidentalCharge = BigDecimal.ZERO;
            if (BigDecimal.ZERO.compareTo(chargeToTotalRatioMap.get("INCIDENTAL_RATIO_TOTAL")) == 0) {
              //if Incidental Ratio not given, use Default Ratio
              // Child Incidental Charge = Parent Incidental Charge * Default Ratio / Default Ratio Total
              childIncidentalCharge = incidentalChargeDetail.getCharges().multiply(
                  defaultRatio).divide(chargeToTotalRatioMap.get("DEFAULT_RATIO_TOTAL"), 4,
                  RoundingMode.HALF_UP);
            } else {
              //Child Incidental Charge = Parent Incidental Charge * Incidental Ratio / Incidental TOTAL RATIO
              childIncidentalCharge = incidentalChargeDetail.getCharges().multiply(
                  childSplitCharges.getIncidentalRatio()).divide(
                  chargeToTotalRatioMap.get("INCIDENTAL_RATIO_TOTAL"), 4, RoundingMode.HALF_UP);
            }
            // index follows the loop position, so the write lands on the element being iterated.
            childTripBook.getIncidentalChargeDetails().get(index)
                .setCharges(childIncidentalCharge);
            totalCharge = totalCharge.add(childIncidentalCharge);
          }
        }
        //Incidental charge not on the parent is a fixed charge
        else {
          // A fixed charge is not scaled. The child's amount is added as it stands, and null
          // counts as zero.
          totalCharge = totalCharge.add(incidentalChargeDetail.getCharges() != null ?
              incidentalChargeDetail.getCharges() : BigDecimal.ZERO);
        }
        index++;
      }
    }


    // Loading Unloading Details
    if (CollectionUtils.isNotEmpty(childTripBook.getLoadingUnloadingDetails())) {
      // index follows the loop position, so each write below lands on the element being iterated.
      int index = 0;
      for (LoadingUnloadingDetail loadingUnloadingDetail : childTripBook
          .getLoadingUnloadingDetails()) {
        //Applicable Loading Unloading Charge
        BigDecimal loadingUnloadingChargeToAdd = BigDecimal.ZERO;

        // The applicable charge must be non-null; unlike the POD and fixed charges, it is not
        // null-checked.
        if (BigDecimal.ZERO
            .compareTo(chargeToTotalRatioMap.get("LOADING_UNLOADING_RATIO_TOTAL")) == 0) {
          //if loading unloading Ratio not given, use Default Ratio
          // Charge(Child) = Applicable Charge (Parent) * Default Ratio / Default Total
          loadingUnloadingChargeToAdd = loadingUnloadingDetail
              .getApplicableLoadingUnloadingCharge().multiply(
                  defaultRatio).divide(chargeToTotalRatioMap.get("DEFAULT_RATIO_TOTAL"), 4,
                  RoundingMode.HALF_UP);
        } else {
          // Charge(Child) = Applicable Charge (Parent) * Loading Unloading Ratio / Loading Unloading Ratio Total
          loadingUnloadingChargeToAdd = loadingUnloadingDetail.getApplicableLoadingUnloadingCharge()
              .multiply(childSplitCharges.getLoadingUnloadingRatio()).divide(
                  chargeToTotalRatioMap.get("LOADING_UNLOADING_RATIO_TOTAL"), 4,
                  RoundingMode.HALF_UP);
        }
        // The scaled applicable charge only feeds totalCharge; it is not stored on the detail.
        totalCharge = totalCharge.add(loadingUnloadingChargeToAdd);

        //POD Charges
        if (loadingUnloadingDetail.getPodCharges() != null) {
          BigDecimal podCharges = BigDecimal.ZERO;
          // POD and fixed charges reuse the loading-unloading ratio and are stored on the detail,
          // but neither is added to totalCharge.
          if (BigDecimal.ZERO
              .compareTo(chargeToTotalRatioMap.get("LOADING_UNLOADING_RATIO_TOTAL")) == 0) {
            //if loading unloading Ratio not given, use Default Ratio
            // POD Charges(Child) = POD Charges (Parent) * Default Ratio / Default Total
            podCharges = loadingUnloadingDetail.getPodCharges().multiply(
                defaultRatio)
                .divide(chargeToTotalRatioMap.get("DEFAULT_RATIO_TOTAL"), 4,
                    RoundingMode.HALF_UP);
          } else {
            // POD Charges(Child) = POD Charges (Parent) * Loading Unloading Ratio / Loading Unloading Ratio Total
            podCharges = loadingUnloadingDetail.getPodCharges()
                .multiply(childSplitCharges.getLoadingUnloadingRatio()).divide(
                    chargeToTotalRatioMap.get("LOADING_UNLOADING_RATIO_TOTAL"), 4,
                    RoundingMode.HALF_UP);
          }
          childTripBook.getLoadingUnloadingDetails().get(index).setPodCharges(podCharges);
        }

        //Fixed Charges
        if (loadingUnloadingDetail.getFixedCharges() != null) {
          BigDecimal fixedCharges = BigDecimal.ZERO;
          if (BigDecimal.ZERO
              .compareTo(chargeToTotalRatioMap.get("LOADING_UNLOADING_RATIO_TOTAL")) == 0) {
            //if loading unloading Ratio not given, use Default Ratio
            // Fixed Charges(Child) = Fixed Charges (Parent) * Default Ratio / Default Total
            fixedCharges = loadingUnloadingDetail.getFixedCharges().multiply(
                defaultRatio).divide(
                chargeToTotalRatioMap.get("DEFAULT_RATIO_TOTAL"), 4,
                RoundingMode.HALF_UP);
          } else {
            // Fixed Charges(Child) = Fixed Charges (Parent) * Loading Unloading Ratio / Loading Unloading Ratio Total
            fixedCharges = loadingUnloadingDetail.getFixedCharges().multiply(
                childSplitCharges.getLoadingUnloadingRatio()).divide(
                chargeToTotalRatioMap.get("LOADING_UNLOADING_RATIO_TOTAL"), 4,
                RoundingMode.HALF_UP);
          }
          childTripBook.getLoadingUnloadingDetails().get(index)
              .setFixedCharges(fixedCharges);
        }
        //Total stays equal to the applicable loading unloading charge
        childTripBook.getLoadingUnloadingDetails().get(index)
            .setTotal(childTripBook.getLoadingUnloadingDetails().get(index)
                .getApplicableLoadingUnloadingCharge());
        index++;
      }
    }

    // Handle Multiple Pick Up Delivery Details
    if (parentTripBook.getMultiplePickupDeliveryDetail() != null
        && parentTripBook.getMultiplePickupDeliveryDetail().getPickupDeliveryCharge() != null) {
      BigDecimal multiplePickupDeliveryCharge = BigDecimal.ZERO;
      if (BigDecimal.ZERO
          .compareTo(chargeToTotalRatioMap.get("MULTIPLE_PICKUP_DELIVERY_RATIO_TOTAL")) == 0) {
        //if Pick Up Delivery Charges Ratio not given, use Default Ratio
        multiplePickupDeliveryCharge = parentTripBook.getMultiplePickupDeliveryDetail()
            .getPickupDeliveryCharge().multiply(
                defaultRatio).divide(
                chargeToTotalRatioMap.get("DEFAULT_RATIO_TOTAL"), 4, RoundingMode.HALF_UP);
      } else {
        // Child Pick Up Delivery = Parent Pick Up Delivery * Pick Up Delivery Ratio / Pick Up Delivery Ratio Total
        multiplePickupDeliveryCharge = parentTripBook.getMultiplePickupDeliveryDetail()
            .getPickupDeliveryCharge().multiply(
                childSplitCharges.getMultiplePickupDeliveryRatio()).divide(
                chargeToTotalRatioMap.get("MULTIPLE_PICKUP_DELIVERY_RATIO_TOTAL"), 4,
                RoundingMode.HALF_UP);
      }
      childTripBook.getMultiplePickupDeliveryDetail()
          .setPickupDeliveryCharge(multiplePickupDeliveryCharge);
      totalCharge = totalCharge.add(multiplePickupDeliveryCharge);
    }

    // Same name-based matching as the incidental charges above.
    List<String> otherChargesFromParent = new ArrayList<>();
    if (CollectionUtils.isNotEmpty(parentTripBook.getOtherChargeDetails())) {
      otherChargesFromParent = parentTripBook.getOtherChargeDetails().stream()
          .map(OtherChargeDetail::getName).collect(Collectors.toList());
    }


    // Handle Other Charges
    if (CollectionUtils.isNotEmpty(childTripBook.getOtherChargeDetails())) {
      int index = 0;
      for (OtherChargeDetail otherChargeDetail : childTripBook
          .getOtherChargeDetails()) {

        // A parent name scales the child's current amount in place. Any other entry counts toward
        // the total at face value, with null as zero.
        if (otherChargesFromParent.contains(otherChargeDetail.getName())) {
          if (otherChargeDetail.getCharges() != null) {
            BigDecimal otherCharge = BigDecimal.ZERO;
            if (BigDecimal.ZERO.compareTo(chargeToTotalRatioMap.get("OTHER_RATIO_TOTAL")) == 0) {

              //if Other Ratio not given, use Default Ratio
              // Child Other Charge = Parent Other Charge * Default Ratio / Default Ratio Total
              otherCharge = otherChargeDetail.getCharges().multiply(
                  defaultRatio).divide(chargeToTotalRatioMap.get("DEFAULT_RATIO_TOTAL"), 4,
                  RoundingMode.HALF_UP);
            } else {
              //Child Other Charge = Parent Other Charge * Other Ratio / Other TOTAL RATIO
              otherCharge = otherChargeDetail.getCharges().multiply(
                  childSplitCharges.getOtherRatio()).divide(
                  chargeToTotalRatioMap.get("OTHER_RATIO_TOTAL"), 4, RoundingMode.HALF_UP);
            }
            // index follows the loop position, so the write lands on the element being iterated.
            childTripBook.getOtherChargeDetails().get(index).setCharges(otherCharge);
            totalCharge = totalCharge.add(otherCharge);
          }
        }
        //Other charge not on the parent is a fixed charge
        else {
          totalCharge = totalCharge.add(otherChargeDetail.getCharges() != null ?
              otherChargeDetail.getCharges() : BigDecimal.ZERO);
        }
        index++;
      }
    }

    // Handle Trip Detention Details
    if (CollectionUtils.isNotEmpty(childTripBook.getTripDetentionDetails())) {
      // Each of the four detention amounts is null-checked and split on its own, all with the same
      // detention ratio.
      int index = 0;
      for (TripDetentionDetail tripDetentionDetail : childTripBook.getTripDetentionDetails()) {

        //calculation of Manual Detention Charge
        if (tripDetentionDetail.getManualDetentionCharges() != null) {
          BigDecimal manualDetentionCharges = BigDecimal.ZERO;
          // The manual detention charge is split and stored but not added to totalCharge.
          // BigDecimal.ROUND_HALF_UP rounds the same way as RoundingMode.HALF_UP.
          if (BigDecimal.ZERO.compareTo(chargeToTotalRatioMap.get("DETENTION_RATIO_TOTAL")) == 0) {
            //if Detention Ratio Total not given, use Default Ratio
            // Child Manual Detention Charge = Parent Manual Detention Charge * Default Ratio / Default Ratio Total
            manualDetentionCharges = tripDetentionDetail.getManualDetentionCharges().multiply(
                defaultRatio)
                .divide(chargeToTotalRatioMap.get("DEFAULT_RATIO_TOTAL"), 4,
                    BigDecimal.ROUND_HALF_UP);
          } else {
            //Child Manual Detention Charge = Parent Manual Detention Charge * Detention Ratio / Detention Ratio Total
            manualDetentionCharges = tripDetentionDetail.getManualDetentionCharges()
                .multiply(childSplitCharges.getDetentionRatio())
                .divide(chargeToTotalRatioMap.get("DETENTION_RATIO_TOTAL"), 4,
                    BigDecimal.ROUND_HALF_UP);
          }
          childTripBook.getTripDetentionDetails().get(index)
              .setManualDetentionCharges(manualDetentionCharges);
        }

        //calculation of Actual Detention Charge
        if (tripDetentionDetail.getActualDetentionCharges() != null) {
          BigDecimal actualDetentionCharge = BigDecimal.ZERO;
          if (BigDecimal.ZERO.compareTo(chargeToTotalRatioMap.get("DETENTION_RATIO_TOTAL")) == 0) {
            //if Detention Ratio Total not given, use Default Ratio
            // Child Actual Detention Charge = Parent Actual Detention Charge * Default Ratio / Default Ratio Total
            actualDetentionCharge = tripDetentionDetail.getActualDetentionCharges().
                multiply(defaultRatio)
                .divide(chargeToTotalRatioMap.get("DEFAULT_RATIO_TOTAL"), 4,
                    RoundingMode.HALF_UP);
          } else {
            //Child Actual Detention Charge = Parent Actual Detention Charge * Detention Ratio / Detention Ratio Total
            actualDetentionCharge = tripDetentionDetail.getActualDetentionCharges()
                .multiply(childSplitCharges.getDetentionRatio())
                .divide(chargeToTotalRatioMap.get("DETENTION_RATIO_TOTAL"), 4,
                    RoundingMode.HALF_UP);
          }
          childTripBook.getTripDetentionDetails().get(index)
              .setActualDetentionCharges(actualDetentionCharge);
          // Of the four detention amounts, only the actual detention charge counts toward
          // totalCharge.
          totalCharge = totalCharge.add(actualDetentionCharge);
        }

        // calculation of Pod Detention Charge
        if (tripDetentionDetail.getPodDetentionCharges() != null) {
          // The POD and prime detention charges are split and stored but, like the manual one, do
          // not feed totalCharge.
          BigDecimal podDetentionCharges = BigDecimal.ZERO;
          if (BigDecimal.ZERO.compareTo(chargeToTotalRatioMap.get("DETENTION_RATIO_TOTAL")) == 0) {
            // if Detention Ratio Total not given, use Default Ratio
            // Child Pod Detention Charge = Parent Pod Detention Charge * Default Ratio / Default Ratio Total
            podDetentionCharges = tripDetentionDetail.getPodDetentionCharges().
                multiply(defaultRatio)
                .divide(chargeToTotalRatioMap.get("DEFAULT_RATIO_TOTAL"), 4,
                    BigDecimal.ROUND_HALF_UP);
          } else {
            // Child Pod Detention Charge = Parent Pod Detention Charge * Detention Ratio / Detention Ratio Total
            podDetentionCharges = tripDetentionDetail.getPodDetentionCharges()
                .multiply(childSplitCharges.getDetentionRatio())
                .divide(chargeToTotalRatioMap.get("DETENTION_RATIO_TOTAL"), 4,
                    BigDecimal.ROUND_HALF_UP);
          }
          childTripBook.getTripDetentionDetails().get(index)
              .setPodDetentionCharges(podDetentionCharges);
        }

        // calculation of Prime Detention Charge
        if (tripDetentionDetail.getPrimeDetentionCharges() != null) {
          BigDecimal primeDetentionCharges = BigDecimal.ZERO;
          if (BigDecimal.ZERO.compareTo(chargeToTotalRatioMap.get("DETENTION_RATIO_TOTAL")) == 0) {
            // if Detention Ratio Total not given, use Default Ratio
            // Child Prime Detention Charge = Parent Prime Detention Charge * Default Ratio / Default Ratio Total
            primeDetentionCharges = tripDetentionDetail.getPrimeDetentionCharges().
                multiply(defaultRatio)
                .divide(chargeToTotalRatioMap.get("DEFAULT_RATIO_TOTAL"), 4,
                    BigDecimal.ROUND_HALF_UP);
          } else {
            // Child Prime Detention Charge = Parent Prime Detention Charge * Detention Ratio / Detention Ratio Total
            primeDetentionCharges = tripDetentionDetail.getPrimeDetentionCharges()
                .multiply(childSplitCharges.getDetentionRatio())
                .divide(chargeToTotalRatioMap.get("DETENTION_RATIO_TOTAL"), 4,
                    BigDecimal.ROUND_HALF_UP);
          }
          childTripBook.getTripDetentionDetails().get(index)
              .setPrimeDetentionCharges(primeDetentionCharges);
        }
        index++;
      }
    }

    // This replaces whatever total the child held. Charge types whose parent detail or amount was
    // null add nothing to it.
    childTripBook.setTotalCharges(totalCharge);
  }


}
