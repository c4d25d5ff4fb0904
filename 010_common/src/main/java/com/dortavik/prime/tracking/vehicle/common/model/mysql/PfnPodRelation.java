/*
 * JPA entity for pfn_pod_relation_v4. It pairs a PFN tracking id with a POD tracking id and holds
 * the approval action taken on that pair, with its reason, its actor, extra comments and a
 * timestamp. Hibernate Envers audits each change.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;
import com.dortavik.prime.tracking.vehicle.common.enums.pod.PodApprovalstatus;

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

import org.hibernate.envers.Audited;
import org.hibernate.envers.RelationTargetAuditMode;
import org.joda.time.DateTime;

@Entity
@Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
@Table(name = "pfn_pod_relation_v4")
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class PfnPodRelation extends AbstractEntity {

  /**
   * The database identity column assigns this on insert, so it stays null until the row is
   * persisted.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Getter
  @Setter
  private Long id;

  @Column(name = "pfn_tracking_id", nullable = false)
  @Getter
  @Setter
  private Long pfnTrackingId;

  @Column(name = "pod_tracking_id", nullable = false)
  @Getter
  @Setter
  private Long podTrackingId;

  /**
   * The enum is stored by constant name, and queries in JPQL must use the field name
   * podApprovalstatus rather than the column name approval_action.
   */
  @Column(name = "approval_action")
  @Enumerated(EnumType.STRING)
  @Getter
  @Setter
  private PodApprovalstatus podApprovalstatus;

  @Column(name = "action_reason")
  @Getter
  @Setter
  private String actionReason;

  @Column(name = "action_taken_by")
  @Getter
  @Setter
  private String actionTakenBy;

  @Column(name = "action_additional_comments")
  @Getter
  @Setter
  private String actionAdditionalComments;

  @Column(name = "action_taken_timestamp")
  @Getter
  @Setter
  private DateTime actionTakenTimestamp;
}
