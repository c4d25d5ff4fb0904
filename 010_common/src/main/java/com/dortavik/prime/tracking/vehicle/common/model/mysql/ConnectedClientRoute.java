/*
 * Persists a link between two client routes, the previous one and the next one, each stored as a
 * bare id.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "connected_client_route")
@Getter
@Setter
public class ConnectedClientRoute extends AbstractEntity {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "previous_client_route_id")
  private Long prevClientRouteId;

  @Column(name = "next_client_route_id")
  private Long nextClientRouteId;

  @Column(name = "record_version_number")
  private int recordVerserionNumber = 0;
}
