/*
 * Holds tracking data for one stop of a vehicle's journey: identity, stop ordering, planned and
 * recorded in/out timestamps, and client and trip attributes. Lombok supplies the accessors, a
 * builder and the constructors, while equality, hashing and ordering are written by hand. Reached
 * and left status come only from the actual timestamps, and instances sort by journey and then by
 * stop sequence.
 */
package com.dortavik.prime.tracking.pilot.common.dto.trip;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.common.enums.VehicleDutyType;
import com.dortavik.prime.tracking.common.enums.vehicle.ClientBusinessType;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.pilot.common.enums.InputSource;
import com.dortavik.prime.tracking.pilot.common.enums.planning.TripStatus;
import com.dortavik.prime.tracking.pilot.common.interfaces.IJourney;
import com.dortavik.prime.tracking.pilot.common.interfaces.IPrimeNode;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.joda.time.DateTime;

import java.util.Objects;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class VehicleNodeTrackingDto implements Comparable<VehicleNodeTrackingDto>, IPrimeNode, IJourney {

  private Long id;
  private JourneyType journeyType;
  private Long journeyId;
  private VehicleDutyType vehicleDutyType;
  private String vehicleNumber;
  private Long laneId;

  private NodeType nodeType;
  private Long nodeId;
  private String displayNodeName;

  private Integer stopSequence;
  private Integer maxSequence;

  private DateTime eta;
  private DateTime etd;

  private DateTime gpsInTimestamp;
  private DateTime gpsOutTimestamp;

  private DateTime manualInTimestamp;
  private DateTime manualOutTimestamp;

  private DateTime scheduledInTimestamp;
  private DateTime scheduledOutTimestamp;

  private DateTime pilotInTimestamp;
  private DateTime pilotOutTimestamp;

  private DateTime actualInTimestamp;
  private DateTime actualOutTimestamp;

  private DateTime breakBulkTimestamp;

  private Long manualUpdatedBy;

  private InputSource inputSource;
  private Long manualInBy;
  private Long manualOutBy;

  private String clientCode;
  private Integer clientId;

  // defaults to FALSE for the no-args constructor only; the builder leaves it unset
  private Boolean isTripPlacementDryRun = Boolean.FALSE;

  private TripStatus tripStatus;

  private ClientBusinessType clientBusinessType;

  private Boolean isBabyTrip;

  /**
   * Only actualInTimestamp counts; a GPS, manual, pilot or scheduled in time alone leaves this
   * false.
   */
  public boolean hasReached() {
    return this.getActualInTimestamp() != null;
  }

  public boolean hasLeft() {
    return this.getActualOutTimestamp() != null;
  }

  /**
   * Builds a stop from a node's id, type and display name plus its estimated arrival and
   * departure; every other field keeps its declared default.
   */
  public VehicleNodeTrackingDto(NodeDto nodeDto, DateTime eta, DateTime etd) {
    this.nodeId = nodeDto.getNodeId();
    this.nodeType = nodeDto.getNodeType();
    this.displayNodeName = nodeDto.getDisplayName();
    this.eta = eta;
    this.etd = etd;
  }

  @Override
  public int compareTo(VehicleNodeTrackingDto vehicleNodeTrackingDto) {
    // Stops with matching journeyId and journeyType order by stopSequence, e.g. stops 2 and 5 give
    // -3; otherwise the journeyIds are subtracted and narrowed to int, so journey 7 against
    // journey 4 gives 3, and the same journeyId with a different journeyType gives 0. journeyId
    // and stopSequence must be non-null, or the call or the unboxing throws.
    if(this.journeyId.equals(vehicleNodeTrackingDto.getJourneyId())
        && this.journeyType == vehicleNodeTrackingDto.getJourneyType()) {
      return this.stopSequence - vehicleNodeTrackingDto.getStopSequence();
    } else return (int) (this.journeyId - vehicleNodeTrackingDto.journeyId);
  }

  /**
   * JsonIgnore keeps this derived value out of JSON output; each call builds a new NodeDto from
   * only nodeId and nodeType, without the display name.
   */
  @JsonIgnore
  public NodeDto getNode() {
    return new NodeDto(this.nodeId, this.nodeType);
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof VehicleNodeTrackingDto)) {
      return false;
    }
    VehicleNodeTrackingDto c = (VehicleNodeTrackingDto) o;
    // A null id, journeyId or nodeId equals only a null value in the same field.
    // Equality ignores journeyType and all timestamps.
    return (Objects.equals(id, c.id) && Objects.equals(journeyId, c.journeyId)
        && Objects.equals(nodeId, c.nodeId)
        && nodeType == c.nodeType);
  }

  @Override
  public int hashCode() {
    // Every instance with a null id gets the same constant from the empty builder, which agrees
    // with equals because an equal object must also have a null id.
    if (id == null) {
      return new HashCodeBuilder(3, 5).hashCode();
    }
    // Hashes exactly the fields that equals compares, so equal objects with a non-null id always
    // get the same hash.
    return new HashCodeBuilder(3, 5).append(id).append(journeyId)
        .append(nodeId).append(nodeType).hashCode();
  }
}
