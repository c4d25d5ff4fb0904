/*
 * Maps the plan table as a JPA entity: each row has a non-null date and service type, plus
 * optional pit stops, client code, trip count, revenue and version. Lombok generates the
 * accessors, both constructors and a builder.
 */
package com.dortavik.prime.billing.entity.mysql;

import com.dortavik.cms.constants.ServiceType;
import com.dortavik.finance.entity.mysql.base.BaseAuditableEntity;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The builder goes through the all-args constructor, which covers only fields declared here, not
 * inherited ones; JPA instantiates through the no-args constructor.
 */
@Entity
@Table(name = "plan")
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@Builder
public class Plan extends BaseAuditableEntity {
  @Column(name = "date", nullable = false)
  @Temporal(TemporalType.DATE)
  private Date date;

  /**
   * Stored by enum name, so renaming a constant breaks existing rows.
   */
  @Column(name = "service_type", nullable = false, length = 32)
  @Enumerated(EnumType.STRING)
  protected ServiceType serviceType;

  @Column(name = "origin_pit_stop")
  private String originPitStop;

  @Column(name = "destination_pit_stop")
  private String destinationPitStop;

  @Column(name = "client_code")
  private String clientCode;

  @Column(name = "number_of_trips")
  private Long numberOfTrips;

  @Column(name = "revenue")
  private BigDecimal revenue;

  @Column(name = "version")
  private Integer version;
}
