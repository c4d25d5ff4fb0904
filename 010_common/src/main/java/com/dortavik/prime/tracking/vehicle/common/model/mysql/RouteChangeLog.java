/*
 * Records, for the named table, that the row with one id was removed and replaced by a row with
 * another id, so the two can be linked later.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
@Setter
@Entity
@NoArgsConstructor
@Table(name = "route_change_log")
public class RouteChangeLog extends AbstractEntity {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "table_name")
  private String tableName;

  @Column(name = "deleted_id")
  private Long deletedId;

  @Column(name = "created_id")
  private Long createdId;

  /**
   * oldId is stored as deletedId and newId as createdId, and id stays null for the database to
   * assign on insert.
   */
  public RouteChangeLog(String tableName, Long oldId, Long newId) {
    this.tableName = tableName;
    this.deletedId = oldId;
    this.createdId = newId;
  }
}
