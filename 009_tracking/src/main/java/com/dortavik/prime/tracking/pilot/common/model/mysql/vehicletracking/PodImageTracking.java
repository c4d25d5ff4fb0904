/*
 * JPA entity mapped to table pod_image_tracking whose rows each describe an uploaded image: its
 * URL and name, who uploaded it, and when and at which node. Each row also records the image's
 * status, side and source, plus any comments, remark or deletion reason. The owning tracking and
 * document-tracking records are referenced only by raw id values. Lombok supplies the accessors
 * and a builder, and Envers audits changes.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.vehicletracking;

import com.dortavik.prime.tracking.pilot.common.enums.ImageSource;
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
 * This is the table which contains the URL of every uploaded POD document image.
 */

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "pod_image_tracking")
@Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
public class PodImageTracking extends AbstractEntity {

  private static final long serialVersionUID = 1654060144769L;

  /**
   * Assigned by the database on insert, so it stays null until the entity is persisted.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "pod_tracking_id")
  private Long podTrackingId;

  /**
   * A plain Long rather than a JPA association, so nothing in this mapping ties it to an existing
   * document-tracking row.
   */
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
   * Saved by constant name, so renaming a PODStatus constant breaks reading rows that still hold
   * the old name.
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "status")
  private PODStatus status;

  @Column(name = "comments")
  private String comments;

  @Column(name = "deletion_reason")
  private String deletionReason;

  @Column(name = "remark")
  private String remark;

  @Enumerated(EnumType.STRING)
  @Column(name = "image_side")
  private ImageSide imageSide;

  @Column(name = "uploaded_at_node")
  private Long uploadedAtNode;

  @Enumerated(EnumType.STRING)
  @Column(name = "source")
  private ImageSource source;

}
