/*
 * JPA entity for one row of the Route table: a named route between a start hub and an end hub,
 * with an optional via text, active flag, tat, total distance, last-update time and accessory rule
 * id. Lombok generates the getters, setters and no-arg constructor; the hand-written copy
 * constructor and display-name builder work only on these fields.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql;

import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "Route")
@Getter
@Setter
@NoArgsConstructor
public class Route {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "route_name")
  private String name;

  @Column(name = "via")
  private String via;

  @Column(name = "is_active")
  private Boolean isActive;

  @Column(name = "start_hub_id")
  private Long startHubId;

  @Column(name = "end_hub_id")
  private Long endHubId;

  @Column(name = "tat")
  private Long tat;

  @Column(name = "total_distance")
  private Long totalDistance;

  @Column(name = "last_updated_on")
  private Timestamp lastUpdatedAt;

  @Column(name = "accessory_rule_id")
  private Long accessoryRuleId;

  /**
   * Copies the route's definition into a new, unsaved entity and marks it active; id,
   * lastUpdatedAt and accessoryRuleId stay null, so persisting the copy lets the IDENTITY column
   * assign a new id.
   */
  public Route(Route oldRoute) {
    this.name = oldRoute.getName();
    this.via = oldRoute.getVia();
    this.isActive = true;
    this.startHubId = oldRoute.getStartHubId();
    this.endHubId = oldRoute.getEndHubId();
    this.tat = oldRoute.getTat();
    this.totalDistance = oldRoute.getTotalDistance();
  }

  /**
   * Appends "(via X)" directly after the name with no space, trimming X; e.g. name "A-B" and via "
   * C " give "A-B(via C)". A null or empty via leaves just the name, while a via of only spaces
   * still yields "(via )".
   */
  public String getDisplayName() {
    StringBuilder builder = new StringBuilder();
    builder.append(name);
    if (this.via != null && !this.via.isEmpty()) {
      builder.append("(via ").append(this.via.trim()).append(")");
    }
    return builder.toString();
  }
}
