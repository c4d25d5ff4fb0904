/*
 * Maps one pilot-to-vehicle assignment row of pilot_vehicle_mapping, and Hibernate Envers audits
 * the entity so each change is kept as a revision. It extends AbstractEntity, whose isActive field
 * it writes directly, and it overrides that setter so that deactivation also resets the indexing
 * flag.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotVehicleMappingStatus;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.envers.Audited;
import org.joda.time.DateTime;

@Getter
@Setter
@ToString
@Entity
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Table(name = "pilot_vehicle_mapping")
@Audited
public class PilotVehicleMapping extends AbstractEntity {

  /**
   * A fixed value keeps serialized instances compatible across edits to the class.
   */
  private static final long serialVersionUID = 1654060144680L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "pilot_id")
  private Long pilotId;

  @Column(name = "vehicle_number")
  private String vehicleNumber;

  @Column(name = "mapped_start_time")
  private DateTime mappedStartTime;

  @Column(name = "mapped_end_time")
  private DateTime mappedEndTime;

  @Column(name = "eligible_for_allocation")
  private Boolean isEligibleForAllocation;

  @Column(name = "mapping_status")
  @Enumerated(value = EnumType.STRING)
  private PilotVehicleMappingStatus mappingStatus;

  /**
   * With Builder.Default, the builder starts this field at TRUE; without it the builder would
   * leave it null unless it was set explicitly.
   */
  @Column(name = "is_indexing_allowed")
  @Builder.Default
  private Boolean isIndexingAllowed = TRUE;

  @Override
  public void setIsActive(final Boolean isActive) {
    // an inactive mapping clears its indexing flag
    if (FALSE.equals(isActive)) {
      // The flag is set to null rather than FALSE, so it reads as unset. Calling setIsActive(TRUE)
      // later does not restore it. Passing null leaves the flag untouched, because
      // FALSE.equals(null) is false.
      setIsIndexingAllowed(null);
    }
    this.isActive = isActive;
  }
}
