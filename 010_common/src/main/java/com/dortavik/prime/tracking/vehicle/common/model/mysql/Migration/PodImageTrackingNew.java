/*
 * Maps rows of the pod_image_tracking table to a JPA entity, with Lombok supplying getters,
 * setters, a builder and both constructors. The no-argument constructor lets the persistence
 * provider create instances, and the all-arguments constructor backs the builder. Enum columns are
 * stored by constant name, and the entity declares its own audit columns rather than inheriting
 * them.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql.Migration;

import com.dortavik.prime.tracking.pilot.common.enums.vehicle.ImageSide;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.PODStatus;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.hibernate.annotations.OptimisticLock;
import org.joda.time.DateTime;

@Entity
@Builder
@AllArgsConstructor
@Getter
@Setter
@NoArgsConstructor
@Table(name = "pod_image_tracking")
public class PodImageTrackingNew {
  /**
   * No generator is declared, so the caller must assign the id before persisting.
   */
  @Id private Long id;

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
   * Stored as the enum constant's name, so renaming a PODStatus constant would stop existing rows
   * from being read.
   */
  @Column(name = "status")
  @Enumerated(EnumType.STRING)
  private PODStatus status;

  @Column(name = "comments")
  private String comments;

  @Column(name = "deletion_reason")
  private String deletionReason;

  @Column(name = "image_side")
  @Enumerated(EnumType.STRING)
  private ImageSide imageSide;

  @Column(name = "uploaded_at_node")
  private Long uploadedAtNode;

  @Column(nullable = false, name = "created_timestamp")
  protected DateTime createdTimestamp;

  @Column(nullable = false, name = "last_updated_timestamp")
  @OptimisticLock(excluded = true)
  protected DateTime lastUpdatedTimestamp;

  @Column(name = "created_by")
  protected Long createdBy;

  @Column(name = "last_updated_by")
  @OptimisticLock(excluded = true)
  protected Long lastUpdatedBy;

  @Column(nullable = false, name = "is_active")
  protected Boolean isActive;
}
