/*
 * Maps a row of qr_code, which ties encoded text to a row of another table named by refTableName.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql;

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
@Getter
@Setter
@Table(name = "qr_code")
public class QRCode extends AbstractEntity {

  private static final long serialVersionUID = 1654060144684L;
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "ref_table_name")
  private String refTableName;

  /**
   * The referenced id is kept as text and no foreign key is declared, so the mapping does not
   * limit which table or id type it refers to.
   */
  @Column(name = "ref_table_id")
  private String refTableId;

  @Column(name = "text_encoded")
  private String textEncoded;
}
