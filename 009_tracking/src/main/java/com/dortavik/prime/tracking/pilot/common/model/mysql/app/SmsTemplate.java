/*
 * Maps sms_template, where each row pairs a language and a templateKey string with one template
 * text.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.app;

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
@Table(name = "sms_template")
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SmsTemplate extends AbstractEntity {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  /**
   * Neither column is an enum, so any text the table holds loads unchecked.
   */
  @Column(name = "language")
  private String language;

  @Column(name = "template_key")
  private String templateKey;

  /**
   * template is stored as one string, and this mapping fixes no placeholder format.
   */
  @Column(name = "template")
  private String template;

}
