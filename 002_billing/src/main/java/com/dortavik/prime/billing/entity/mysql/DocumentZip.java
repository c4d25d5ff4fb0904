/*
 * Records the URL of a document zip for a trip id and task id, with auditing columns from
 * BaseAuditableEntity.
 */
package com.dortavik.prime.billing.entity.mysql;

import com.dortavik.prime.billing.entity.mysql.base.BaseAuditableEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "document_zip")
@Builder
@Setter
@Getter
@AllArgsConstructor
@NoArgsConstructor
public class DocumentZip extends BaseAuditableEntity {

  @Column(name = "trip_id")
  private Long tripId;

  @Column(name = "task_id")
  private String taskId;

  /**
   * Queries and builders use the field name documentZipUrl, not the column name zip_url.
   */
  @Column(name = "zip_url")
  private String documentZipUrl;
}
