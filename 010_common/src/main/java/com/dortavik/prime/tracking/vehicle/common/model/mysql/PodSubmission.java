/*
 * JPA entity for the pod_submission table: one row per submission, recording the trip plus the
 * submitting user's name, phone and id, with Lombok-generated accessors, constructors and builder.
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

@Entity
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Table(name = "pod_submission")
public class PodSubmission extends AbstractEntity {
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;
  /**
   * The Java name differs from the column, so JPQL and builders use tripId while SQL uses
   * line_haul_trip_id.
   */
  @Column(name="line_haul_trip_id")
  private Long tripId;
  @Column(name="submitted_by_user_name")
  private String submittedByUserName;
  @Column(name="submitted_by_user_phone")
  private String submittedByUserPhone;
  @Column(name="submitted_by_user_id")
  private Long submittedByUserId;
  /**
   * Kept as text, so its format and ordering depend on whatever string callers set.
   */
  @Column(name="submitted_at")
  private String submittedAt;

}
