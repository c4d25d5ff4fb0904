/*
 * Maps user_policy_enrollment. Each row links a user id and a policy id with a
 * PolicyEnrollmentStatus stored by constant name.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.app.engagement;

import com.dortavik.prime.tracking.pilot.common.enums.engagement.PolicyEnrollmentStatus;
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

@Entity
@Table(name = "user_policy_enrollment")
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UserPolicyEnrollment extends AbstractEntity {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  /**
   * userId and policyId are plain Long columns, not associations, and this mapping declares no
   * uniqueness over the pair, so whether duplicates can exist depends on the table.
   */
  @Column(name = "user_id")
  private Long userId;

  @Column(name = "policy_id")
  private Long policyId;

  /**
   * A null status is possible on rows built without it.
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "enrollment_status")
  private PolicyEnrollmentStatus enrollmentStatus;

}
