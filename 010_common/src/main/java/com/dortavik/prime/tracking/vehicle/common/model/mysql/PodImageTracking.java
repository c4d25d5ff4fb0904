/*
 * JPA entity for one row of pod_image_tracking: a single uploaded image with its document link,
 * uploader, status and side, keyed to a POD tracking id and a POD document tracking id. Envers
 * keeps revisions of the row but does not audit related entities.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import com.dortavik.prime.tracking.pilot.common.enums.vehicle.ImageSide;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.PODStatus;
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

import org.hibernate.envers.Audited;
import org.hibernate.envers.RelationTargetAuditMode;
import org.joda.time.DateTime;

/**
 * The builder goes through the all-args constructor, so builder fields follow this declaration
 * order; JPA instantiates rows through the no-args constructor.
 */
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@Entity
@Table(name = "pod_image_tracking")
@Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
public class PodImageTracking extends AbstractEntity {

  /**
   * Left null on new objects; the database assigns it on insert via an identity column.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "pod_tracking_id")
  private Long podTrackingId;

  @Column(name = "pod_document_tracking_id")
  private Long podDocumentTrackingId;

  @Column(name = "document_url")
  private String documentURL;

  @Column(name = "document_name")
  private String documentName;

  @Column(name = "uploaded_timestamp")
  private DateTime uploadedTimestamp;

  @Column(name = "uploaded_by")
  private Long uploadedBy;

  /**
   * Stored by constant name, so renaming a PODStatus constant stops existing rows from loading.
   */
  @Column(name = "status")
  @Enumerated(EnumType.STRING)
  private PODStatus status;

  @Column(name = "comments")
  private String comments;

  @Column(name = "deletion_reason")
  private String deletionReason;

  /**
   * Also stored by name, so the same renaming rule applies to ImageSide.
   */
  @Column(name = "image_side")
  @Enumerated(EnumType.STRING)
  private ImageSide imageSide;

  @Column(name = "uploaded_at_node")
  private Long uploadedAtNode;
}
