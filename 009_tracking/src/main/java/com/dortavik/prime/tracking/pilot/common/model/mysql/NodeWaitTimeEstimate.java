/*
 * JPA entity for table node_wait_time_estimate, recording when a wait at a node is estimated to
 * finish, tied to an inbound and an outbound vnt id with optional remarks. It is built through the
 * Lombok builder on the all-args constructor or through the setters.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql;

import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

import java.beans.ConstructorProperties;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.joda.time.DateTime;

@NoArgsConstructor
@Getter
@Setter
@Entity
@Table(name = "node_wait_time_estimate")
public class NodeWaitTimeEstimate extends AbstractEntity {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "in_vnt_id")
  private Long inVntId;

  @Column(name = "out_vnt_id")
  private Long outVntId;

  @Column(name = "node_wait_finish_timestamp")
  private DateTime waitFinishTimestamp;

  @Column(name = "remarks")
  private String remarks;

  @Builder
  @ConstructorProperties({"id", "inVntId", "outVntId", "waitFinishTimestamp", "remarks"})
  public NodeWaitTimeEstimate(Long id, Long inVntId, Long outVntId, DateTime waitFinishTimestamp, String remarks) {
    this.id = id;
    this.inVntId = inVntId;
    this.outVntId = outVntId;
    this.waitFinishTimestamp = waitFinishTimestamp;
    this.remarks = remarks;
  }
}
