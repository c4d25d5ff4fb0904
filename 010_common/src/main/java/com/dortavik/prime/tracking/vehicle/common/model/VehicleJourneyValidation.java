/*
 * Records one journey validation request as a row of vehicle_journey_validation. The public
 * constructor copies six fields from a request DTO through the setters and leaves id null, so the
 * persistence provider assigns it when the entity is saved. The protected no-argument constructor
 * is kept for the provider's own loading, and further state is inherited from AbstractEntity.
 */
package com.dortavik.prime.tracking.vehicle.common.model;

import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;
import com.dortavik.prime.tracking.vehicle.common.dto.VehicleJourneyValidationRequestDTO;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "vehicle_journey_validation")
public class VehicleJourneyValidation extends AbstractEntity {
  /**
   * Fixed serialization version; changing it makes instances serialized earlier fail to
   * deserialize.
   */
  private static final long serialVersionUID = 2988243687777035575L;

  @Id
  @GeneratedValue(strategy = GenerationType.AUTO)
  private Long id;

  @Column(name = "journey_id")
  private Long journeyId;

  /**
   * Stored by constant name, not ordinal, so adding or reordering JourneyType constants leaves
   * stored rows valid.
   */
  @Enumerated(value = EnumType.STRING)
  @Column(name = "journey_type")
  private JourneyType journeyType;

  @Column(name = "tc_number")
  private Long tcNumber;

  @Column(name = "lr_number")
  private Long lrNumber;

  @Column(name = "commodity_id")
  private Long commodityId;

  /**
   * Boxed Double, so a request with no temperature persists as a null column rather than zero.
   */
  @Column(name = "current_temperature")
  private Double currentTemperature;


  public Long getId() {
    return id;
  }

  public Long getJourneyId() {
    return journeyId;
  }

  public JourneyType getJourneyType() {
    return journeyType;
  }

  public Long getTcNumber() {
    return tcNumber;
  }

  public Long getLrNumber() {
    return lrNumber;
  }

  public Long getCommodityId() {
    return commodityId;
  }

  public Double getCurrentTemperature() {
    return currentTemperature;
  }

  /**
   * No-argument constructor used by the persistence provider when loading rows.
   */
  protected VehicleJourneyValidation() {
  }

  /**
   * The DTO must be non-null, or the first getter call throws. Values are copied as given, nulls
   * included, with no validation.
   */
  public VehicleJourneyValidation(
      VehicleJourneyValidationRequestDTO journeyValidationRequestDTO) {
    this.setJourneyId(journeyValidationRequestDTO.getJourneyId());
    this.setJourneyType(journeyValidationRequestDTO.getJourneyType());
    this.setTcNumber(journeyValidationRequestDTO.getTcNumber());
    this.setLrNumber(journeyValidationRequestDTO.getLrNumber());
    this.setCommodityId(journeyValidationRequestDTO.getCommodityId());
    this.setCurrentTemperature(journeyValidationRequestDTO.getCurrentTemperature());

  }

  /**
   * Neither constructor sets the id; this setter is the only place it is written besides the
   * provider.
   */
  public void setId(Long id) {
    this.id = id;
  }

  public void setJourneyId(Long journeyId) {
    this.journeyId = journeyId;
  }

  public void setJourneyType(JourneyType journeyType) {
    this.journeyType = journeyType;
  }

  public void setTcNumber(Long tcNumber) {
    this.tcNumber = tcNumber;
  }

  public void setLrNumber(Long lrNumber) {
    this.lrNumber = lrNumber;
  }

  public void setCommodityId(Long commodityId) {
    this.commodityId = commodityId;
  }

  public void setCurrentTemperature(Double currentTemperature) {
    this.currentTemperature = currentTemperature;
  }

}
