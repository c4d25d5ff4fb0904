/*
 * Mutable data holder that gathers one trip book's report details: static trip data, freight, fuel
 * surcharge, detention and loading or unloading entries for the loading point, each touchpoint and
 * the unloading point, other charge sections, custom fields and documents.
 */
package com.dortavik.prime.billing.dto.tripbook.report;

import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Lombok's builder needs the all-args constructor, which must be declared explicitly because the
 * no-args constructor is also present.
 */
@Builder
@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class TripBookReportDetailDto {
    private Long tripBookId;

    private TripBookStaticInfoDto tripBookStaticInfo;

    private BasicFreightInfoDto basicFreightInfo;

    private FuelSurchargeInfoDto fuelSurchargeInfo;

    private DetentionInfoDto loadingDetentionInfo;

    /**
     * Touchpoints use lists, while the loading and unloading points each hold a single entry.
     */
    private List<DetentionInfoDto> touchpointDetentionInfo;

    private DetentionInfoDto unloadingDetentionInfo;

    private LoadingUnloadingInfoDto loadingInfo;

    private List<LoadingUnloadingInfoDto> touchpointLoadingUnloadingInfo;

    private LoadingUnloadingInfoDto unloadingInfo;

    private MultiplePickupDeliveryInfoDto multiplePickupDeliveryInfo;

    private GreenTaxInfoDto greenTaxInfo;

    /**
     * Lombok names accessors after fields, giving getNoEntryInfoDTO, so renaming a field also
     * renames its getter and setter.
     */
    private NoEntryInfoDto noEntryInfoDTO;

    private GVWInfoDto grossVehicleWeightInfoDTO;

    private TrackingChargesIntoDto trackingChargesIntoDto;

    private BusinessDevelopmentSurchargeInfoDto businessDevelopmentSurchargeInfoDto;

    private DocumentHandlingChargesInfoDto documentHandlingDetailsDto;

    /**
     * Incidental and other charges share one element type but stay in separate lists.
     */
    private List<IncidentalAndOtherChargeInfoDto> incidentalChargeInfo;

    private List<IncidentalAndOtherChargeInfoDto> otherChargeInfo;

    private List<CustomFieldInfoDto> customClientFieldInfo;

    private List<CustomFieldInfoDto> customPodFieldInfo;

    private List<DocumentInfoDto> documentInfo;


}
