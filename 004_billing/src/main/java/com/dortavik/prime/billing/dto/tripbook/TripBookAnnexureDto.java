/*
 * Holds one trip's annexure: the trip's own details plus a separate breakdown object for each
 * charge type, such as freight, surcharges, detention, loading and taxes, along with client
 * fields, documents and miscellaneous data, with Lombok generating accessors, constructors and a
 * builder.
 */
package com.dortavik.prime.billing.dto.tripbook;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The explicit all-args constructor is what the builder calls, so it has to stay alongside the
 * no-args one; any section left unset on the builder stays null.
 */
@Builder
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class TripBookAnnexureDto {

  private TripBookLiteDto staticTripDetails;
  private FreightDetailDto baseFreightDetails;
  private FuelSurchargeDetailDto fuelSurchargeDetails;
  private DetentionChargeDetailDto detentionChargeDetails;
  /**
   * These three fields share one detail type, so only the field name tells them apart.
   */
  private LoadingUnloadingChargeDetailDto loadingChargeDetails;
  private LoadingUnloadingChargeDetailDto unloadingChargeDetails;
  private LoadingUnloadingChargeDetailDto tPLoadingUnloadingChargeDetails;
  private MultiplePickupDeliveryDetailDto pickupDeliveryDetails;
  private GreenTaxDetailDto greenTaxDetails;
  private NoEntryDetailDto noEntryDetailDto;
  private GVWDetailDto gvwDetailDto;
  private TrackingChargesDetailDto trackingChargesDetailDto;
  private DocumentHandlingDetailsDto documentHandlingDetailsDto;
  private BusinessDevelopmentSurchargeDetailDto businessDevelopmentSurchargeDetailDto;
  private IncidentalChargeDetailDto incidentalChargeDetails;
  private OtherChargeDetailDto otherChargeDetails;
  private CustomClientFieldDetailDto customClientFieldDetails;
  private CustomPodFieldDetailDto customPodFieldDetails;
  private DocumentDetailDto documentDetails;
  private MiscellaneousDetailDto miscellaneousDetails;

}
