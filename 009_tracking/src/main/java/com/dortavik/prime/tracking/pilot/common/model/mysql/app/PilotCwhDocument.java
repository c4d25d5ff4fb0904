/*
 * Maps one row of the pilot_cwh_document table to a JPA entity holding an uploaded document
 * image's details: the journey, cwh and image ids, a name, a side, image and thumbnail URLs, and a
 * submission time. Lombok generates the accessors, builder and both constructors; JPA uses the
 * no-argument one to create loaded rows, and the builder relies on the all-arguments one.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.app;

import com.dortavik.prime.tracking.pilot.common.enums.vehicle.ImageSide;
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

import org.joda.time.DateTime;

@Builder
@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
@Entity
@Table(name = "pilot_cwh_document")
public class PilotCwhDocument extends AbstractEntity {

  private static final long serialVersionUID = 1654060144707L;

  /**
   * The database assigns this id on insert through an identity column, so it stays null on a built
   * object until the entity is persisted.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Long id;

  @Column(name = "journey_id")
  private Long journeyId;

  @Column(name = "cwh_id")
  private Long cwhId;

  @Column(name = "image_id")
  private Long imageId;

  @Column(name = "document_name")
  private String documentName;

  /**
   * Stored as the ImageSide constant's name, not its ordinal, so reordering constants is harmless
   * but renaming one breaks reading existing rows.
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "document_side")
  private ImageSide documentSide;

  @Column(name = "image_url")
  private String imageUrl;

  @Column(name = "thumbnail_url")
  private String thumbnailUrl;

  @Column(name = "submitted_timestamp")
  private DateTime submittedTimestamp;
}
