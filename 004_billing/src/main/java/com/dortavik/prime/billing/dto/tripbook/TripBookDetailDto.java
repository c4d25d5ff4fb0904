/*
 * Holds a trip's full billing detail as one mutable object: static trip data, one sub-object per
 * charge category, address data and per-field properties. Lombok generates the getters, setters,
 * builder and both constructors, so any field left unset stays null.
 */
package com.dortavik.prime.billing.dto.tripbook;

import com.dortavik.prime.billing.dto.FieldPropertyDto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.springframework.util.MultiValueMap;

/**
 * The all-args constructor is declared because the no-args constructor would otherwise stop the
 * builder from getting the constructor it needs.
 */
@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class TripBookDetailDto {
  private TripBookLiteDto staticTripDetails;
  private FreightDetailDto baseFreightDetails;
  private FuelSurchargeDetailDto fuelSurchargeDetails;
  private DetentionChargeDetailDto detentionChargeDetails;
  /**
   * All three loading and unloading fields share one type, so only the field name tells them
   * apart.
   */
  private LoadingUnloadingChargeDetailDto loadingChargeDetails;
  private LoadingUnloadingChargeDetailDto unloadingChargeDetails;
  private LoadingUnloadingChargeDetailDto tPLoadingUnloadingChargeDetails;
  private MultiplePickupDeliveryDetailDto pickupDeliveryDetails;
  private GreenTaxDetailDto greenTaxDetails;
  private IncidentalChargeDetailDto incidentalChargeDetails;
  private OtherChargeDetailDto otherChargeDetails;
  private CustomClientFieldDetailDto customClientFieldDetails;
  private CustomPodFieldDetailDto customPodFieldDetails;
  private DocumentDetailDto documentDetails;
  private MiscellaneousDetailDto miscellaneousDetails;
  /**
   * Spring's MultiValueMap keeps a list per key, so one field name can carry several property
   * entries.
   */
  private MultiValueMap<String, FieldPropertyDto> fieldPropertyMap;
  private TripAddressDetailDto addressDetailDto;
  private TripAddressDetailDto mailingAddressDetailDto;
  private NoEntryDetailDto noEntryDetailDto;
  private GVWDetailDto gvwDetailDto;
  private TrackingChargesDetailDto trackingChargesDetailDto;
  private DocumentHandlingDetailsDto documentHandlingDetailsDto;
  private BusinessDevelopmentSurchargeDetailDto businessDevelopmentSurchargeDetailDto;
}
