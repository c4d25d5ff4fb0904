package com.dortavik.prime.billing.dto;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Represent the input from the firefly to single instance of eligible trip for rendering bill
 **/
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class UpdateTripBook extends BaseMessage {

    /** Journey Id is a unique identifier for a particular instance of a Trip of a Vehicle */
    private Long journeyId;
    /** Status of the trip */
    private String tripStatus;
    /** Name or Code of the clients route as per the existing contract / agreement */
    private String clientRoute;
    /** Name or code of the Dortavik internal route assigned to a vehicle (CWHs between origin & destination */
    private String dortavikRoute;
    /** alphanumeric characters representing a Vehicle Number bill is to be generated for */
    private String vehicleNumber;
    /** Type of the vehicle.
     For Eg 24FT MXL Reefer 10.5Tnn
     24FT MXL Open - 10.5Tnn
     17FT CntnrHQ - 7.5Tnn
     17FT CntnrHQ Reefer - 7.5Tnn
     19FT Open - 9 Tnn */
    private String vehicleType;
    /**Contract route code*/
    private String contractRouteCode;
    /** Freight charges applicable to the specific eligible journey */
    private BigDecimal freightCharges;
    /** Type of the client */
    private String clientType;
    /** For eg Long Haul (packed), DAS packed, DAS open */
    private String tripType;
    /** Pit stop at Origin */
    private String originPitStop;
    /** PitStop at Destination */
    private String destinationPitStop;
    /** Timestamp when Trip is closed */
    private Long tripCloseTimestamp;
    /** Timestamp when Trip is departed from Origin */
    private Long departureTimestamp;
    /** In how many CWH vehicle enters during Long Haul */
    private Integer noEntryInstances;
    /** route distance*/
    private Long routeKm;

    /**
     * LinkedHashMap keeps CWH ids in insertion order. Only the no-args constructor applies this
     * empty default; the builder and all-args constructor set whatever value is passed, which may
     * be null.
     */
    private Map<Long, String> cwhIdToName = new LinkedHashMap<>(0);
    /** list of TripDetentionInfoDto for each CWH*/
    private List<TripDetentionInfoDto> tripDetentionInfoDtos;
    /** Complete loading and Unloading information*/
    private List<LoadingUnloadingInfoDto> loadingUnloadingInfoDtos;

    /**
     * Fails only on inverted time pairs; absent timestamps or an absent detention list still pass.
     */
    public Boolean validate() {

        // Both null checks must precede the comparison, since unboxing a null Long throws. Equal
        // times pass; departure 1000 with close 900 fails.
        if (this.departureTimestamp != null && this.tripCloseTimestamp != null &&
                this.departureTimestamp > this.tripCloseTimestamp) {
            return false;
        }
        if (this.tripDetentionInfoDtos != null) {
            for(TripDetentionInfoDto detention : this.tripDetentionInfoDtos) {
                // A detention missing either time is skipped, and check-out equal to check-in is
                // accepted.
                if (detention.getCheckInTime() != null && detention.getCheckOutTime() != null &&
                        detention.getCheckOutTime() < detention.getCheckInTime()) {
                    // Returns at the first inverted detention, so later entries go unchecked.
                    return false;
                }

            }
        }
        return true;
    }
}
