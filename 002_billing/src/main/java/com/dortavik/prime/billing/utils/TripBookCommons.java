/*
 * Turns TripBook entities into billing report DTOs in two shapes: a lite summary row that holds
 * one total per charge category, and a detail view built from nested section DTOs. The lite path
 * reads each charge detail of the entity and sums it, with absent details and null amounts
 * counting as zero. It then derives the non-freight amount from the pre-tax total. The detail path
 * hands each section to its own private converter, and each converter returns an empty DTO or an
 * empty list when its source is absent. Both paths parse the LR_DATE and GR_NUMBER miscellaneous
 * fields the same way. Every method is static, and the only state each one touches is its
 * arguments and the DTOs it creates.
 */
package com.dortavik.prime.billing.utils;

import com.dortavik.finance.utils.DateUtils;
import com.dortavik.prime.billing.dto.TripBookReportLiteDto;
import com.dortavik.prime.billing.dto.tripbook.report.BasicFreightInfoDto;
import com.dortavik.prime.billing.dto.tripbook.report.CustomFieldInfoDto;
import com.dortavik.prime.billing.dto.tripbook.report.DetentionInfoDto;
import com.dortavik.prime.billing.dto.tripbook.report.DocumentInfoDto;
import com.dortavik.prime.billing.dto.tripbook.report.FuelSurchargeInfoDto;
import com.dortavik.prime.billing.dto.tripbook.report.GreenTaxInfoDto;
import com.dortavik.prime.billing.dto.tripbook.report.IncidentalAndOtherChargeInfoDto;
import com.dortavik.prime.billing.dto.tripbook.report.LoadingUnloadingInfoDto;
import com.dortavik.prime.billing.dto.tripbook.report.MultiplePickupDeliveryInfoDto;
import com.dortavik.prime.billing.dto.tripbook.report.TripBookReportDetailDto;
import com.dortavik.prime.billing.dto.tripbook.report.TripBookStaticInfoDto;
import com.dortavik.prime.billing.entity.mysql.ClientCustomFieldDetail;
import com.dortavik.prime.billing.entity.mysql.FreightDetail;
import com.dortavik.prime.billing.entity.mysql.FuelSurchargeDetail;
import com.dortavik.prime.billing.entity.mysql.GreenTaxDetail;
import com.dortavik.prime.billing.entity.mysql.IncidentalChargeDetail;
import com.dortavik.prime.billing.entity.mysql.LoadingUnloadingDetail;
import com.dortavik.prime.billing.entity.mysql.MiscellaneousDetail;
import com.dortavik.prime.billing.entity.mysql.MultiplePickupDeliveryDetail;
import com.dortavik.prime.billing.entity.mysql.OtherChargeDetail;
import com.dortavik.prime.billing.entity.mysql.PodCustomFieldDetail;
import com.dortavik.prime.billing.entity.mysql.ScannedDocumentDetail;
import com.dortavik.prime.billing.entity.mysql.TripBook;
import com.dortavik.prime.billing.entity.mysql.TripDetentionDetail;
import com.dortavik.prime.billing.enums.ChargeBasis;
import com.dortavik.prime.billing.enums.ClientWarehouseActivityType;
import com.dortavik.prime.billing.enums.ClientWarehouseType;
import com.dortavik.prime.billing.enums.DocumentStatus;
import com.dortavik.prime.billing.enums.LoadingUnloadingChargeApplicability;
import com.dortavik.prime.billing.enums.LoadingUnloadingChargeType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.util.StringUtils;

public class TripBookCommons {

  /**
   * Maps each trip book to one lite DTO, so the result has the same size and order as the input.
   * The vehicle type label is looked up by the entity's key only when that key is non-empty;
   * Spring's isEmpty treats null and "" alike. A key that is missing from the map yields null. The
   * trip book list must be non-null, and the map must be non-null whenever any key is non-empty.
   */
  public static List<TripBookReportLiteDto> prepareReportLiteDTO(
    List<TripBook> tripBooks,
    Map<String, String> vehicleMap) {
    final List<TripBookReportLiteDto> list = new ArrayList<>();
    tripBooks.forEach(t -> list.add(prepareReportLiteDTO(t,
      StringUtils.isEmpty(t.getVehicleType()) ? null : vehicleMap.get(t.getVehicleType()))));
    return list;
  }

  /**
   * Builds one summary row. Scalar fields are copied straight from the entity, then each charge
   * category is filled in, so every charge total on the returned DTO is non-null. The
   * loading/unloading, detention and miscellaneous lists are iterated without null checks, so the
   * entity must supply them. The incidental and other charge lists may be null.
   */
  public static TripBookReportLiteDto prepareReportLiteDTO(TripBook tripBook, String vehicleType) {

    // The pre-tax amount falls back to zero here so the subtraction that derives the non-freight
    // charges never meets null.
    final TripBookReportLiteDto dto = TripBookReportLiteDto.builder()
      .tripBookId(tripBook.getId())
      .journeyId(tripBook.getJourneyId())
      .tripStartTimestamp(DateUtils.setZoneAsIST(tripBook.getDepartureTimestamp()))
      .tripEndTimestamp(DateUtils.setZoneAsIST(tripBook.getArrivalTimestamp()))
      .vehicleNumber(tripBook.getVehicleNumber())
      .vehicleType(vehicleType)
      .preTaxAmount(tripBook.getTotalCharges() != null ? tripBook.getTotalCharges() : BigDecimal.ZERO)
      .build();

    // The single-valued details below follow one rule: an absent detail and a detail whose amount
    // is null both yield zero.
    if (tripBook.getFreightDetail() != null) {
      final BigDecimal freightCharges = tripBook.getFreightDetail().getFreightCharge();
      dto.setFreightCharges(freightCharges != null ? freightCharges : BigDecimal.ZERO);
    } else {
      dto.setFreightCharges(BigDecimal.ZERO);
    }

    if (tripBook.getFuelSurchargeDetail() != null) {
      final BigDecimal fuelSurcharge = tripBook.getFuelSurchargeDetail().getFuelSurcharge();
      dto.setFuelSurcharge(fuelSurcharge != null ? fuelSurcharge : BigDecimal.ZERO);
    } else {
      dto.setFuelSurcharge(BigDecimal.ZERO);
    }

    if (tripBook.getGreenTaxDetail() != null) {
      final BigDecimal greenTaxCharge = tripBook.getGreenTaxDetail().getCharges();
      dto.setGreenTaxCharges(greenTaxCharge != null ? greenTaxCharge : BigDecimal.ZERO);
    } else {
      dto.setGreenTaxCharges(BigDecimal.ZERO);
    }

    if (tripBook.getMultiplePickupDeliveryDetail() != null) {
      final BigDecimal multiplePickupDeliveryCharge = tripBook.getMultiplePickupDeliveryDetail().getPickupDeliveryCharge();
      dto.setMultiplePickupDeliveryCharges(multiplePickupDeliveryCharge != null ? multiplePickupDeliveryCharge : BigDecimal.ZERO);
    } else {
      dto.setMultiplePickupDeliveryCharges(BigDecimal.ZERO);
    }

    // Running totals start at zero and grow only by non-null amounts, so a trip with no rows
    // reports zero rather than null.
    BigDecimal detentionCharge = BigDecimal.ZERO;
    BigDecimal loadingUnloadingCharge = BigDecimal.ZERO;
    BigDecimal incidentalCharge = BigDecimal.ZERO;
    BigDecimal otherCharge = BigDecimal.ZERO;

    // The details list is iterated without a null check, so it must be non-null. Only UNLOADING
    // rows use the unloading applicability and charge type; every other activity type, including
    // null, is read through the loading fields. A row counts only when its side is
    // PAID_BY_DORTAVIK_BILLED_TO_CLIENT.
    for (LoadingUnloadingDetail detail : tripBook.getLoadingUnloadingDetails()) {
      if (ClientWarehouseActivityType.UNLOADING.equals(detail.getActivityType())) {
        if (LoadingUnloadingChargeApplicability.PAID_BY_DORTAVIK_BILLED_TO_CLIENT
          .equals(detail.getUnloadingApplicability())) {
          // For example, take a LOADING row billed to the client with charge type FIXED and fixed
          // charges 500, and an UNLOADING row whose unloading applicability is anything else.
          // Together they give a total of 500, because the second row adds nothing whatever its
          // pod or fixed charges are.
          loadingUnloadingCharge = loadingUnloadingCharge.add(getLoadingUnloadingCharge(detail, detail.getUnloadingChargeType()));
        }
      } else {
        if (LoadingUnloadingChargeApplicability.PAID_BY_DORTAVIK_BILLED_TO_CLIENT
          .equals(detail.getLoadingApplicability())) {
          loadingUnloadingCharge = loadingUnloadingCharge.add(getLoadingUnloadingCharge(detail, detail.getLoadingChargeType()));
        }
      }
    }

    // Only the actual detention charges count; pod, prime and manual figures are ignored here, and
    // rows with a null actual amount are skipped.
    for (TripDetentionDetail detail : tripBook.getTripDetentionDetails()) {
      if (detail.getActualDetentionCharges() != null) {
        detentionCharge = detentionCharge.add(detail.getActualDetentionCharges());
      }
    }

    // Unlike the detention and loading lists, a null incidental list is tolerated and leaves the
    // total at zero.
    if (tripBook.getIncidentalChargeDetails() != null) {
      for (IncidentalChargeDetail detail : tripBook.getIncidentalChargeDetails()) {
        if (detail.getCharges() != null) {
          incidentalCharge = incidentalCharge.add(detail.getCharges());
        }
      }
    }

    if (tripBook.getOtherChargeDetails() != null) {
      for (OtherChargeDetail detail : tripBook.getOtherChargeDetails()) {
        if (detail.getCharges() != null) {
          otherCharge = otherCharge.add(detail.getCharges());
        }
      }
    }

    // Only LR_DATE and GR_NUMBER rows with non-empty values are read, and any other field name is
    // ignored. If the same field name appears on two rows, the later row replaces what the earlier
    // one set.
    for (MiscellaneousDetail detail : tripBook.getMiscellaneousDetails()) {
      if ("LR_DATE".equals(detail.getFieldName()) && !StringUtils.isEmpty(detail.getFieldValue())) {
        // The value is a comma-separated list of epoch-millisecond numbers, and each one becomes a
        // DateTime in the same order. Long.parseLong throws NumberFormatException on any segment
        // that is not a plain long, including one with spaces or an empty segment between two
        // commas. String.split drops trailing empty segments, so a trailing comma alone is
        // tolerated.
        final List<String> lrDateStrings = Arrays.asList(detail.getFieldValue().split(","));
        final List<DateTime> lrDates = new ArrayList<>();
        for (String date : lrDateStrings) {
          lrDates.add(DateUtils.setZoneAsIST(new DateTime(Long.parseLong(date))));
        }
        dto.setLrDate(lrDates);
      } else if ("GR_NUMBER".equals(detail.getFieldName()) && !StringUtils.isEmpty(detail.getFieldValue())) {
        // GR numbers are kept as raw comma-split strings with no trimming, so "A, B" yields "A"
        // and " B". Arrays.asList returns a fixed-size list, so adding to it later throws
        // UnsupportedOperationException.
        dto.setGrNumbers(Arrays.asList(detail.getFieldValue().split(",")));
      }
    }
    dto.setIncidentalCharges(incidentalCharge);
    dto.setOtherCharges(otherCharge);
    dto.setDetentionCharges(detentionCharge);
    dto.setLoadingUnloadingCharges(loadingUnloadingCharge);
    // The non-freight amount is the pre-tax amount minus freight, floored at zero. Pre-tax 1200
    // with freight 1000 gives 200, while pre-tax 900 with freight 1000 gives 0 instead of -100.
    // compareTo compares numeric value regardless of scale.
    dto.setNonFreightCharges(
      dto.getPreTaxAmount().compareTo(dto.getFreightCharges()) > 0 ?
        dto.getPreTaxAmount().subtract(dto.getFreightCharges()) :
        BigDecimal.ZERO);

    return dto;
  }

  /**
   * Picks the amount for the given charge type. POD_BASED reads only the pod charges and FIXED
   * reads only the fixed charges, with no fallback between them. So POD_BASED with null pod
   * charges returns zero even when fixed charges are set. A null or any other charge type also
   * returns zero, so the result is never null.
   */
  private static BigDecimal getLoadingUnloadingCharge(LoadingUnloadingDetail detail, LoadingUnloadingChargeType chargeType) {
    if (LoadingUnloadingChargeType.POD_BASED.equals(chargeType) && detail.getPodCharges() != null) {
      return detail.getPodCharges();
    } else if (LoadingUnloadingChargeType.FIXED.equals(chargeType) && detail.getFixedCharges() != null) {
      return detail.getFixedCharges();
    } else {
      return BigDecimal.ZERO;
    }
  }

  /**
   * Same shape as the lite list builder: one detail DTO per trip book in input order, with the
   * vehicle label looked up only for non-empty keys.
   */
  public static List<TripBookReportDetailDto> prepareReportDetailDto(
    List<TripBook> tripBooks,
    Map<String, String> vehicleMap) {
    final List<TripBookReportDetailDto> list = new ArrayList<>();
    tripBooks.forEach(t -> list.add(prepareReportDetailDto(t,
      StringUtils.isEmpty(t.getVehicleType()) ? null : vehicleMap.get(t.getVehicleType()))));
    return list;
  }

  /**
   * Each section comes from its own converter. The loading and unloading sections keep only the
   * first row whose warehouse type matches, while the touchpoint sections collect every matching
   * row as a list. The vehicle type argument passes through unchanged into the static info.
   */
  public static TripBookReportDetailDto prepareReportDetailDto(TripBook tripBook, String vehcileType) {
    return TripBookReportDetailDto.builder()
      .tripBookId(tripBook.getId())
      .tripBookStaticInfo(createStaticInfoDto(tripBook, vehcileType))
      .basicFreightInfo(createBasicFreightInfoDto(tripBook))
      .fuelSurchargeInfo(createFuelSurchargeInfoDto(tripBook.getFuelSurchargeDetail()))
      .loadingDetentionInfo(createDetentionInfoDto(tripBook.getTripDetentionDetails(), ClientWarehouseType.LOADING))
      .touchpointDetentionInfo(createDetentionInfoDtoList(tripBook.getTripDetentionDetails(), ClientWarehouseType.TOUCHING))
      .unloadingDetentionInfo(createDetentionInfoDto(tripBook.getTripDetentionDetails(), ClientWarehouseType.UNLOADING))
      .loadingInfo(createLoadingUnloadingInfoDto(tripBook.getLoadingUnloadingDetails(), ClientWarehouseType.LOADING))
      .touchpointLoadingUnloadingInfo(createLoadingUnloadingInfoDtoList(tripBook.getLoadingUnloadingDetails(),
          ClientWarehouseType.TOUCHING))
      .unloadingInfo(createLoadingUnloadingInfoDto(tripBook.getLoadingUnloadingDetails(), ClientWarehouseType.UNLOADING))
      .multiplePickupDeliveryInfo(
          createMultiplePickupDeliveryInfoDto(tripBook.getMultiplePickupDeliveryDetail()))
      .greenTaxInfo(createGreenTaxInfoDto(tripBook.getGreenTaxDetail()))
      .incidentalChargeInfo(createIncidentalChargeInfoDtos(tripBook.getIncidentalChargeDetails()))
      .otherChargeInfo(createOtherChargeInfoDtos(tripBook.getOtherChargeDetails()))
      .customClientFieldInfo(createClientCustomFieldInfoDtos(tripBook.getClientCustomFieldDetails()))
      .customPodFieldInfo(createPodCustomFieldInfoDtos(tripBook.getPodCustomFieldDetails()))
      .documentInfo(createDocumentInfoDtoList(tripBook.getScannedDocumentDetails()))
      .build();
  }

  /**
   * Builds the header section. Enum fields become their string labels, or null when unset, and the
   * miscellaneous list must be non-null because it is iterated directly.
   */
  private static TripBookStaticInfoDto createStaticInfoDto(TripBook tripBook, String vehicleType) {
    // The client route is split on dashes. "A-B-C" gives origin A, touchpoint B and destination C,
    // while "A-C" gives no touchpoint because the first and last dash coincide. "A-B-C-D" gives
    // touchpoint "B-C". A non-null route with no dash makes substring(0, -1) throw
    // StringIndexOutOfBoundsException.
    TripBookStaticInfoDto dto = TripBookStaticInfoDto.builder()
      .journeyId(tripBook.getJourneyId())
      .tripCode(tripBook.getTripCode())
      .clientCode(tripBook.getTripClientCode())
      .tripBookStatus(tripBook.getTripBookStatus() != null ? tripBook.getTripBookStatus().getStr() : null)
      .tripStartTime(DateUtils.setZoneAsIST(tripBook.getDepartureTimestamp()))
      .tripEndTime(DateUtils.setZoneAsIST(tripBook.getArrivalTimestamp()))
      .clientRoute(tripBook.getClientRoute())
      .originCwh(tripBook.getClientRoute() != null ?
        tripBook.getClientRoute().substring(0, tripBook.getClientRoute().indexOf("-")) : null)
      .touchpointCwh(tripBook.getClientRoute() != null && tripBook.getClientRoute().lastIndexOf("-") > tripBook.getClientRoute().indexOf("-") ?
        tripBook.getClientRoute().substring(tripBook.getClientRoute().indexOf("-") + 1, tripBook.getClientRoute().lastIndexOf("-")) : null)
      .destinationCwh(tripBook.getClientRoute() != null ?
        tripBook.getClientRoute().substring(tripBook.getClientRoute().lastIndexOf("-") + 1) : null)
      .vehicleNumber(tripBook.getVehicleNumber())
      .vehicleType(vehicleType)
      .build();

    // Same LR_DATE and GR_NUMBER parsing as in the lite DTO, written here into lrDates. Both loops
    // must change together if the stored encoding changes.
    for (MiscellaneousDetail detail : tripBook.getMiscellaneousDetails()) {
      if ("LR_DATE".equals(detail.getFieldName()) && !StringUtils.isEmpty(detail.getFieldValue())) {
        final List<String> lrDateStrings = Arrays.asList(detail.getFieldValue().split(","));
        final List<DateTime> lrDates = new ArrayList<>();
        for (String date : lrDateStrings) {
          lrDates.add(DateUtils.setZoneAsIST(new DateTime(Long.parseLong(date))));
        }
        dto.setLrDates(lrDates);
      } else if ("GR_NUMBER".equals(detail.getFieldName()) && !StringUtils.isEmpty(detail.getFieldValue())) {
        dto.setGrNumbers(Arrays.asList(detail.getFieldValue().split(",")));
      }
    }
    return dto;
  }

  /**
   * The contract route is split exactly as the client route is in the static info.
   * touchpointCities stays null when the route has a single dash, and a non-null route with no
   * dash throws on substring.
   */
  private static BasicFreightInfoDto createBasicFreightInfoDto(TripBook tripBook) {
    BasicFreightInfoDto basicFreightInfo = BasicFreightInfoDto.builder()
      .contractRouteCode(tripBook.getContractRouteCode())
      .contractCode(tripBook.getContractCode())
      .contractRoute(tripBook.getContractRoute())
      .routeType(tripBook.getRouteType() != null ? tripBook.getRouteType().getStr() : null)
      .freightType(tripBook.getFreightType() != null ? tripBook.getFreightType().getStr() : null)
      .originCity(tripBook.getContractRoute() != null ?
        tripBook.getContractRoute().substring(0, tripBook.getContractRoute().indexOf("-")) : null)
      .destinationCity(tripBook.getContractRoute() != null ?
        tripBook.getContractRoute().substring(tripBook.getContractRoute().lastIndexOf("-") + 1) : null)
      .touchpointCities(tripBook.getContractRoute() != null && tripBook.getContractRoute().indexOf("-") != tripBook.getContractRoute().lastIndexOf("-") ?
        tripBook.getContractRoute().substring(tripBook.getContractRoute().indexOf("-") + 1, tripBook.getContractRoute().lastIndexOf("-")) : null)
      .build();

    // Freight fields stay unset when there is no freight detail. A CUSTOM basis shows the
    // free-text custom basis, and any other basis shows its enum label.
    FreightDetail freightDetail = tripBook.getFreightDetail();
    if (freightDetail != null) {
      if (ChargeBasis.CUSTOM.equals(freightDetail.getChargeBasis())) {
        basicFreightInfo.setFreightChargeBasis(freightDetail.getCustomChargeBasis());
      } else {
        basicFreightInfo.setFreightChargeBasis(freightDetail.getChargeBasis() != null ? freightDetail.getChargeBasis().getStr() : null);
      }
      basicFreightInfo.setFreightChargePerUom(freightDetail.getRatePerChargeBasis());
      // Rounds the quantity to two decimals, half up. BigDecimal.valueOf uses the double's
      // shortest decimal form, so 12.345 becomes 12.35 rather than suffering binary-rounding
      // drift. The result is returned as a double.
      basicFreightInfo.setUomQuantity(freightDetail.getChargeBasisQuantity() != null ?
        BigDecimal.valueOf(freightDetail.getChargeBasisQuantity().doubleValue()).setScale(2, RoundingMode.HALF_UP).doubleValue() :
        null);
      basicFreightInfo.setFreightCharges(freightDetail.getFreightCharge());
    }
    return basicFreightInfo;
  }

  /**
   * With no surcharge detail, returns a DTO built by its no-argument constructor, so the billing
   * date list is never set. Otherwise every field is copied, with enums turned into labels or
   * null.
   */
  private static FuelSurchargeInfoDto createFuelSurchargeInfoDto(FuelSurchargeDetail fuelSurcharge) {
    if (fuelSurcharge != null) {
      FuelSurchargeInfoDto fuelSurchargeInfoDto = FuelSurchargeInfoDto.builder()
        .fuelSurchargeApplicability(fuelSurcharge.getFuelSurchargeApplicability() != null ? fuelSurcharge.getFuelSurchargeApplicability().getStr() : null)
        .clauseType(fuelSurcharge.getClauseType() != null ? fuelSurcharge.getClauseType().getStr() : null)
        .fuelComponent(fuelSurcharge.getFuelComponent())
        .mileage(fuelSurcharge.getMileage())
        .dieselBaseRateType(fuelSurcharge.getDieselBaseRateType() != null ? fuelSurcharge.getDieselBaseRateType().getStr() : null)
        .dieselBaseRateDerivation(fuelSurcharge.getDieselBaseRateDerivation() != null ? fuelSurcharge.getDieselBaseRateDerivation().getStr() : null)
        .dieselBaseRateDate(DateUtils.setZoneAsIST(fuelSurcharge.getDieselBaseRateDate()))
        .dieselRateApplicableCities(fuelSurcharge.getDieselRateApplicableCities())
        .dieselBillingRateDerivation(fuelSurcharge.getDieselBillingRateDerivation() != null ? fuelSurcharge.getDieselBillingRateDerivation().getStr() : null)
        .dieselBillingPeriodType(fuelSurcharge.getDieselBillingPeriodType() != null ? fuelSurcharge.getDieselBillingPeriodType().getStr() : null)
        .specificPeriodDays(fuelSurcharge.getSpecificPeriodDays())
        .dieselRateSource(fuelSurcharge.getDieselRateSource())
        .toleranceApplicability(fuelSurcharge.getToleranceApplicability() != null ? fuelSurcharge.getToleranceApplicability().getStr() : null)
        .toleranceType(fuelSurcharge.getToleranceType() != null ? fuelSurcharge.getToleranceType().getStr() : null)
        .toleranceAmount(fuelSurcharge.getToleranceAmount())
        .dieselRateDifference(fuelSurcharge.getDieselRateDifference())
        .toleranceHit(fuelSurcharge.getToleranceHit())
        .fuelSurcharge(fuelSurcharge.getFuelSurcharge())
        .build();

      // Billing rate dates use the same comma-separated epoch-millisecond format as LR_DATE, and a
      // null string gives an empty list rather than null. An empty string splits into one empty
      // segment, which makes Long.parseLong throw NumberFormatException.
      final List<DateTime> billingDates = new ArrayList<>();
      if (fuelSurcharge.getDieselBillingRateDate() != null) {
        for (String date : fuelSurcharge.getDieselBillingRateDate().split(",")) {
          billingDates.add(DateUtils.setZoneAsIST(new DateTime(Long.parseLong(date))));
        }
      }
      fuelSurchargeInfoDto.setDieselBillingRateDate(billingDates);
      return fuelSurchargeInfoDto;
    }
    return new FuelSurchargeInfoDto();
  }

  /**
   * Returns every detention row whose warehouse type equals the argument, in list order. A null
   * list or no match gives an empty list, and the argument must be non-null because equals is
   * called on it.
   */
  private static List<DetentionInfoDto> createDetentionInfoDtoList(List<TripDetentionDetail> detentionDetails, ClientWarehouseType cwhType) {
    List<DetentionInfoDto> detentionInfoDtos = new ArrayList<>();
    if (detentionDetails != null) {
      for (TripDetentionDetail detention : detentionDetails) {
        if (cwhType.equals(detention.getCwhType())) {
          detentionInfoDtos.add(convertDetentionDetail(detention));
        }
      }
    }
    return detentionInfoDtos;
  }

  /**
   * Returns only the first matching row, so later rows of the same warehouse type are absent from
   * this section. No match returns an empty DTO rather than null.
   */
  private static DetentionInfoDto createDetentionInfoDto(List<TripDetentionDetail> detentionDetails, ClientWarehouseType cwhType) {
    if (detentionDetails != null) {
      for (TripDetentionDetail detention : detentionDetails) {
        if (cwhType.equals(detention.getCwhType())) {
          return convertDetentionDetail(detention);
        }
      }
    }
    return new DetentionInfoDto();
  }

  private static DetentionInfoDto convertDetentionDetail(TripDetentionDetail detention) {
    if (detention == null) {
      return new DetentionInfoDto();
    }

    // Whole hours between check-in and check-out, truncated by integer division: 10:00 to 12:59 is
    // 10,740,000 ms, which divided by 3,600,000 gives 2. A check-out before the check-in gives a
    // negative count. Either timestamp missing gives null, which is passed on as null after
    // intValue is skipped.
    Long podDetentionHours =
        detention.getPodCheckInTimestamp() == null || detention.getPodCheckOutTimestamp() == null ? null
            : (detention.getPodCheckOutTimestamp().getMillis() - detention.getPodCheckInTimestamp().getMillis()) / 3600000;
    Long primeDetentionHours =
        detention.getPrimeCheckInTimestamp() == null || detention.getPrimeCheckOutTimestamp() == null ? null
            : (detention.getPrimeCheckOutTimestamp().getMillis() - detention.getPrimeCheckInTimestamp().getMillis()) / 3600000;
    // Pod, prime and manual figures are reported side by side. detentionChargesApplicable carries
    // the actual detention charges, the same amount the lite DTO sums.
    return DetentionInfoDto.builder()
      .detentionApplicability(detention.getApplicability() != null ? detention.getApplicability().getStr() : null)
      .detentionCalculationType(detention.getCalculationType() != null ? detention.getCalculationType().getStr() : null)
      .rate(detention.getRate())
      .cwhCode(detention.getCwhCode())
      .cwhType(detention.getCwhType() != null ? detention.getCwhType().getStr() : null)
      .cwhExclusionHours(detention.getCwhExclusionHours())
      .podCheckInTime(detention.getPodCheckInTimestamp() != null ? DateUtils.setZoneAsIST(detention.getPodCheckInTimestamp()) : null)
      .podCheckOutTime(detention.getPodCheckOutTimestamp() != null ? DateUtils.setZoneAsIST(detention.getPodCheckOutTimestamp()) : null)
      .podDetentionHours(podDetentionHours != null ? podDetentionHours.intValue() : null)
      .podBillableDetentionHours(detention.getPodBillableDetentionHours())
      .podDetentionCharges(detention.getPodDetentionCharges())
      .primeCheckInTime(detention.getPrimeCheckInTimestamp() != null ? DateUtils.setZoneAsIST(detention.getPrimeCheckInTimestamp()) : null)
      .primeCheckOutTime(detention.getPrimeCheckOutTimestamp() != null ? DateUtils.setZoneAsIST(detention.getPrimeCheckOutTimestamp()) : null)
      .primeDetentionHours(primeDetentionHours != null ? primeDetentionHours.intValue() : null)
      .primeBillableDetentionHours(detention.getPrimeBillableDetentionHours())
      .primeDetentionCharges(detention.getPrimeDetentionCharges())
      .manualDetentionCharges(detention.getManualDetentionCharges())
      .detentionChargesApplicable(detention.getActualDetentionCharges())
      .build();
  }

  /**
   * Loading/unloading counterpart of the detention list builder: every row of the given warehouse
   * type, in order, and an empty list for a null list or no match.
   */
  private static List<LoadingUnloadingInfoDto> createLoadingUnloadingInfoDtoList(List<LoadingUnloadingDetail> details, ClientWarehouseType cwhType) {
    List<LoadingUnloadingInfoDto> loadingUnloadingInfoDtos = new ArrayList<>();
    if (details != null) {
      for (LoadingUnloadingDetail detail : details) {
        if (cwhType.equals(detail.getCwhType())) {
          loadingUnloadingInfoDtos.add(convertLoadingUnloadingDetail(detail));
        }
      }
    }
    return loadingUnloadingInfoDtos;
  }

  /**
   * Returns the first matching row only, or an empty DTO when none match.
   */
  private static LoadingUnloadingInfoDto createLoadingUnloadingInfoDto(List<LoadingUnloadingDetail> details, ClientWarehouseType cwhType) {
    if (details != null) {
      for (LoadingUnloadingDetail detail : details) {
        if (cwhType.equals(detail.getCwhType())) {
          return convertLoadingUnloadingDetail(detail);
        }
      }
    }
    return new LoadingUnloadingInfoDto();
  }

  private static LoadingUnloadingInfoDto convertLoadingUnloadingDetail(LoadingUnloadingDetail detail) {
    if (detail == null) {
      return new LoadingUnloadingInfoDto();
    }

    // The UOM quantity is rounded to two decimals half up, exactly as the freight quantity is; a
    // null quantity stays null.
    LoadingUnloadingInfoDto infoDto = LoadingUnloadingInfoDto.builder()
      .loadingChargeApplicability(detail.getLoadingApplicability() != null ? detail.getLoadingApplicability().getStr() : null)
      .unloadingChargeApplicability(detail.getUnloadingApplicability() != null ? detail.getUnloadingApplicability().getStr() : null)
      .cwhCode(detail.getCwhCode())
      .cwhType(detail.getCwhType() != null ? detail.getCwhType().getStr() : null)
      .uomType(detail.getUomType() != null ? detail.getUomType().getStr() : null)
      .rate(detail.getUomRate())
      .uomQuantity(detail.getUomQuantity() != null ?
        BigDecimal.valueOf(detail.getUomQuantity().doubleValue()).setScale(2, RoundingMode.HALF_UP).doubleValue() :
        null)
      .fixedCharges(detail.getFixedCharges())
      .podCharges(detail.getPodCharges())
      .build();
    // The activity type must be non-null because equals is called on it. Here only LOADING reads
    // the loading charge type, and every other type reads the unloading fields, whereas the lite
    // path switches only on UNLOADING. The charge is computed whatever the applicability is, while
    // the lite total counts only rows billed to the client.
    if (detail.getActivityType().equals(ClientWarehouseActivityType.LOADING)) {
      infoDto.setChargeType(detail.getLoadingChargeType() != null ? detail.getLoadingChargeType().getStr() : null);
      infoDto.setChargesApplicable(getLoadingUnloadingCharge(detail, detail.getLoadingChargeType()));
    } else {
      infoDto.setChargeType(detail.getUnloadingChargeType() != null ? detail.getUnloadingChargeType().getStr() : null);
      infoDto.setChargesApplicable(getLoadingUnloadingCharge(detail, detail.getUnloadingChargeType()));
    }
    infoDto.setChargesApplicable(infoDto.getChargesApplicable() != null ? infoDto.getChargesApplicable() : BigDecimal.ZERO);
    return infoDto;
  }

  /**
   * An absent detail gives an empty DTO. Otherwise the applicability becomes its label and
   * cwhCodeCount is filled from getAdditionalCwhCodes as it stands.
   */
  private static MultiplePickupDeliveryInfoDto createMultiplePickupDeliveryInfoDto(MultiplePickupDeliveryDetail multiplePickupDeliveryDetail) {
    if (multiplePickupDeliveryDetail == null) {
      return new MultiplePickupDeliveryInfoDto();
    }
    return MultiplePickupDeliveryInfoDto.builder()
      .applicability(multiplePickupDeliveryDetail.getApplicability() != null ? multiplePickupDeliveryDetail.getApplicability().getStr() : null)
      .rate(multiplePickupDeliveryDetail.getRate())
      .cwhCodeCount(multiplePickupDeliveryDetail.getAdditionalCwhCodes())
      .pickupDeliveryCharges(multiplePickupDeliveryDetail.getPickupDeliveryCharge())
      .build();
  }

  /**
   * An absent detail gives an empty DTO. The two applicability values are copied as they are, and
   * only the entry type is turned into a label.
   */
  private static GreenTaxInfoDto createGreenTaxInfoDto(GreenTaxDetail greenTaxDetail) {
    if (greenTaxDetail == null) {
      return new GreenTaxInfoDto();
    }
    return GreenTaxInfoDto.builder()
      .greenTaxContractApplicability(greenTaxDetail.getContractApplicability())
      .greenTaxContractRouteApplicability(greenTaxDetail.getContractRouteApplicability())
      .entryType(greenTaxDetail.getEntryType() != null ? greenTaxDetail.getEntryType().getStr() : null)
      .charges(greenTaxDetail.getCharges())
      .build();
  }

  /**
   * One DTO per incidental row, in order. A null charge value is kept as null here, whereas the
   * lite sum skips it, and a null list gives an empty list.
   */
  private static List<IncidentalAndOtherChargeInfoDto> createIncidentalChargeInfoDtos(List<IncidentalChargeDetail> incidentalCharges) {
    List<IncidentalAndOtherChargeInfoDto> incidentalChargeInfoDtos = new ArrayList<>();
    if (incidentalCharges != null) {
      for(IncidentalChargeDetail charge : incidentalCharges) {
        incidentalChargeInfoDtos.add(
          IncidentalAndOtherChargeInfoDto.builder()
            .chargeName(charge.getName())
            .chargeDescription(charge.getDescription())
            .chargeValue(charge.getCharges())
            .build());
      }
    }
    return incidentalChargeInfoDtos;
  }

  /**
   * Same mapping as for incidental charges and into the same DTO type. Other charge rows with null
   * values are likewise kept, and a null list gives an empty list.
   */
  private static List<IncidentalAndOtherChargeInfoDto> createOtherChargeInfoDtos(List<OtherChargeDetail> otherCharges) {
    List<IncidentalAndOtherChargeInfoDto> incidentalChargeInfoDtos = new ArrayList<>();
    if (otherCharges != null) {
      for(OtherChargeDetail charge : otherCharges) {
        incidentalChargeInfoDtos.add(
          IncidentalAndOtherChargeInfoDto.builder()
            .chargeName(charge.getName())
            .chargeDescription(charge.getDescription())
            .chargeValue(charge.getCharges())
            .build());
      }
    }
    return incidentalChargeInfoDtos;
  }

  /**
   * Copies each client field's name and value unchanged, and returns an empty list for a null
   * input.
   */
  private static List<CustomFieldInfoDto> createClientCustomFieldInfoDtos(List<ClientCustomFieldDetail> clientFields) {
    List<CustomFieldInfoDto> customFieldInfoDtos = new ArrayList<>();
    if (clientFields != null) {
      for(ClientCustomFieldDetail detail : clientFields) {
        customFieldInfoDtos.add(
          CustomFieldInfoDto.builder()
            .fieldName(detail.getFieldName())
            .fieldValue(detail.getFieldValue())
            .build());
      }
    }
    return customFieldInfoDtos;
  }


  /**
   * Same copying as for client fields, applied to the pod field rows.
   */
  private static List<CustomFieldInfoDto> createPodCustomFieldInfoDtos(List<PodCustomFieldDetail> podFields) {
    List<CustomFieldInfoDto> customFieldInfoDtos = new ArrayList<>();
    if (podFields != null) {
      for(PodCustomFieldDetail detail : podFields) {
        customFieldInfoDtos.add(
          CustomFieldInfoDto.builder()
            .fieldName(detail.getFieldName())
            .fieldValue(detail.getFieldValue())
            .build());
      }
    }
    return customFieldInfoDtos;
  }

  /**
   * One DTO per scanned document, in order. The status comes from the first non-null timestamp in
   * the order received, dispatched, uploaded, which maps to RECEIVED, DISPATCHED or APPROVED, and
   * PENDING when all three are null. For example, a document with dispatched and uploaded
   * timestamps but none received is DISPATCHED.
   */
  private static List<DocumentInfoDto> createDocumentInfoDtoList(List<ScannedDocumentDetail> documents) {
    List<DocumentInfoDto> documentInfoDtos = new ArrayList<>();
    if (documents != null) {
      for (ScannedDocumentDetail document : documents) {
        documentInfoDtos.add(DocumentInfoDto.builder()
          .documentName(document.getDocumentName())
          .uploadedTimestamp(document.getUploadedTimestamp())
          .uploadedTimestamp(document.getUploadedTimestamp() != null ?
            DateUtils.setZoneAsIST(document.getUploadedTimestamp()): null)
          .status(
            document.getReceivedTimestamp() != null ? DocumentStatus.RECEIVED.getStr() :
              document.getDispatchedTimestamp() != null ? DocumentStatus.DISPATCHED.getStr() :
                document.getUploadedTimestamp() != null ? DocumentStatus.APPROVED.getStr() :
                  DocumentStatus.PENDING.getStr()).build());
      }
    }
    return documentInfoDtos;
  }
}
