package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A route sequence rule: where the search sequence of nodes is found in a route, it is replaced
 * by the replace sequence. Sequences and trip params are stored as JSON text.
 */
@Entity
@Table(name = "route_seq_rule")
@Getter
@Setter
@ToString
@NoArgsConstructor
public class RouteSeqRule extends AbstractEntity {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "priority")
  private Integer priority;

  @Column(name = "search_seq", columnDefinition = "TEXT")
  private String searchSeq;

  @Column(name = "replace_seq", columnDefinition = "TEXT")
  private String replaceSeq;

  @Column(name = "trip_params", columnDefinition = "TEXT")
  private String tripParams;

  @Column(name = "description")
  private String description;

  public RouteSeqRule(Integer priority, String searchSeq, String replaceSeq, String tripParams,
      String description) {
    this.priority = priority;
    this.searchSeq = searchSeq;
    this.replaceSeq = replaceSeq;
    this.tripParams = tripParams;
    this.description = description;
  }
}
