/*
 * Maps one row of line_haul_trip_contract_route_relation, pairing a line-haul trip id with a
 * contract route code. Lombok generates the accessors, the no-argument constructor JPA needs, and
 * toString, while the explicit constructor fills all three fields.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

import java.beans.ConstructorProperties;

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

@Entity
@Table(name = "line_haul_trip_contract_route_relation")
@Getter
@Setter
@NoArgsConstructor
@ToString
public class LineHaulTripContractRouteRelation extends AbstractEntity {

  private static final long serialVersionUID = 2988653687777035575L;

  /**
   * IDENTITY means the database assigns the key on insert, so the id stays null on a new instance
   * until it is persisted.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "line_haul_trip_id")
  private Long lineHaulTripId;

  @Column(name = "contract_route_code")
  private String contractRouteCode;

  /**
   * ConstructorProperties names the arguments, so name-based binders can map properties onto this
   * constructor.
   */
  @ConstructorProperties({"id", "lineHaulTripId", "contractRouteCode"})
  public LineHaulTripContractRouteRelation(Long id, Long lineHaulTripId, String contractRouteCode) {
    this.id = id;
    this.lineHaulTripId = lineHaulTripId;
    this.contractRouteCode = contractRouteCode;
  }
}
