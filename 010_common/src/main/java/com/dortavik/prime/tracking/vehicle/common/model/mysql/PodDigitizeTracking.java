/*
 * JPA entity for the pod_digitize_tracking table, where each row holds one form field (its
 * section, label, type, options, value and default) linked to a tracking record by podTrackingId.
 * It also records who set the field's value or took its required action, and when. Lombok
 * generates the accessors, toString, both constructors and a builder.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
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

import org.joda.time.DateTime;

@Entity
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Table(name = "pod_digitize_tracking")
public class PodDigitizeTracking extends AbstractEntity {
  /**
   * The database identity column assigns this on insert, so it stays null on a new instance until
   * saved.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;
  /**
   * A plain id column, not a mapped relation, so loading a row never joins or fetches the tracking
   * record.
   */
  @Column(name="pod_tracking_id")
  private Long podTrackingId;
  @Column(name="section_name")
  private String sectionName;
  @Column(name="section_type")
  private String sectionType;
  @Column(name="field_label")
  private String fieldLabel;
  @Column(name="field_name")
  private String fieldName;
  @Column(name="field_type")
  private String fieldType;
  @Column(name="field_value")
  private String fieldValue;
  @Column(name="field_options")
  private String fieldOptions;
  @Column(name="display_condition")
  private String displayCondition;
  @Column(name="default_value")
  private String defaultValue;
  /**
   * Boxed Booleans allow a null column, which is distinct from false, so unboxing an unset value
   * throws.
   */
  @Column(name="field_addition")
  private Boolean fieldAddition;
  @Column(name="is_added_manually")
  private Boolean isAddedManually;
  @Column(name="is_required")
  private Boolean isRequired;
  @Column(name="required_action_taken_by")
  private Long requiredActionTakenBy;
  @Column(name="required_action_timestamp")
  private DateTime requiredActionTimestamp;
  @Column(name="cwh_id")
  private Long cwhId;
  @Column(name="field_value_updated_by")
  private Long fieldValueUpdatedBy;
  @Column(name="field_value_updated_timestamp")
  private DateTime fieldValueUpdatedTimestamp;

}
