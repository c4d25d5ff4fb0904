/*
 * Holds four string columns that JPA maps into the table of each entity extending it; as a mapped
 * superclass it has no table or identifier of its own.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.notification;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

import lombok.Getter;
import lombok.Setter;

@MappedSuperclass
@Getter
@Setter
public class NotificationKeywordMapping implements Serializable {

  private static final long serialVersionUID = 1654060144741L;

  @Column(name = "keyword") private String keyword;
  @Column(name = "table_name") private String tableName;
  @Column(name = "field_map") private String fieldMap;
  @Column(name = "join_condition") private String joinCondition;

}
