/*
 * Maps payout_invoice rows, each tying a pilot id and a payout id to a url string. Lombok supplies
 * a builder, both constructors, accessors and toString.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.payout;

import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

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
import lombok.ToString;

@Entity
@Table(name = "payout_invoice")
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@Builder
@ToString
public class PayoutInvoice extends AbstractEntity {

  /**
   * Identity generation leaves the id null until insert, so new rows should be built without it.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;
  @Column(name = "pilot_id") private Long pilotId;
  @Column(name = "payout_id") private Long payoutId;
  @Column(name = "url") private String url;
}
