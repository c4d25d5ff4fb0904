/*
 * JPA entity for a scheduler_property row, storing one named setting as a string value for a given
 * scheduler. Both the scheduler and the setting name are enums stored by name, and instances can
 * be made through the Lombok builder, the all-args constructor or the three-argument constructor.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql;

import com.dortavik.prime.tracking.pilot.common.enums.SchedulerPropertyName;
import com.dortavik.prime.tracking.pilot.common.enums.SchedulerType;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

import java.io.Serializable;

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

@Entity
@Table(name = "scheduler_property")
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@Builder
public class SchedulerProperty extends AbstractEntity implements Serializable {

  private static final long serialVersionUID = 1l;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "scheduler_name")
  @Enumerated(EnumType.STRING)
  private SchedulerType schedulerName;

  /**
   * Persisted as the constant name, like schedulerName, so renaming a SchedulerPropertyName
   * constant breaks reads of rows that already hold the old name.
   */
  @Column(name = "variable_name")
  @Enumerated(EnumType.STRING)
  private SchedulerPropertyName variableName;

  @Column(name = "variable_value")
  private String variableValue;

  /**
   * Leaves id null, so a save inserts a new row with a generated id.
   */
  public SchedulerProperty(SchedulerType schedulerName, SchedulerPropertyName variableName, String variableValue) {
    this.schedulerName = schedulerName;
    this.variableName = variableName;
    this.variableValue = variableValue;
  }

}
