/*
 * JPA entity for pfn_pod_document_relation_v4. Each row links a PFN tracking id, a POD tracking
 * id, a POD document tracking id and a pfn_pod_relation_id value, and flags whether the document
 * was received. All links are plain Long columns rather than mapped associations. Hibernate Envers
 * records every change in its revision tables. Accessors are declared per field because no
 * class-level Lombok getter or setter is present.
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

import org.hibernate.envers.Audited;
import org.hibernate.envers.RelationTargetAuditMode;

@Entity
@Table(name = "pfn_pod_document_relation_v4")
@Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class PfnPodDocumentRelation extends AbstractEntity {

  /**
   * Filled by the database identity column when the row is inserted.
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

  @Column(name = "pod_document_tracking_id", nullable = false)
  @Getter
  @Setter
  private Long podDocumentTrackingId;

  @Column(name = "pfn_pod_relation_id", nullable = false)
  @Getter
  @Setter
  private Long pfnPodRelationId;

  /**
   * This is the only optional column here, and its Boolean type keeps null distinct from false.
   */
  @Column(name = "is_pod_document_received")
  @Getter
  @Setter
  private Boolean isPodDocumentReceived;
}
