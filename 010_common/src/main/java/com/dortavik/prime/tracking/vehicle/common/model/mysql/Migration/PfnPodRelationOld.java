/*
 * Maps each row of the pfn_pod_relation table to one link between a pfn tracking id and a pod
 * document tracking id. The row has its own database-generated key. It can be built through the
 * builder, the all-args constructor or setters.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql.Migration;

import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

import java.beans.ConstructorProperties;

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

@Entity
@Table(name = "pfn_pod_relation")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties(
    {"id", "pfnTrackingId", "podDocumentTrackingId"})))
@Builder
public class PfnPodRelationOld extends AbstractEntity {

  // With IDENTITY the database assigns the key on insert, so a new instance normally carries a
  // null id until it is persisted.
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  // No nullable flag is set, so the mapping accepts a null pfn tracking id.
  @Column(name = "pfn_tracking_id")
  private Long pfnTrackingId;

  // Like the pfn id, this column is nullable at the mapping level, so a relation may be stored
  // half-filled.
  @Column(name = "pod_document_tracking_id")
  private Long podDocumentTrackingId;
}
