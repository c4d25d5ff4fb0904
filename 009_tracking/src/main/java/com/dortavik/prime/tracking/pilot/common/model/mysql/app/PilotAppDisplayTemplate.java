/*
 * Maps pilot_app_display_template, where each row pairs a PilotAppDisplayKeyword and a
 * SupportedLanguage with the template text for that pair.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.app;

import com.dortavik.prime.tracking.pilot.common.enums.app.PilotAppDisplayKeyword;
import com.dortavik.prime.tracking.pilot.common.enums.translation.SupportedLanguage;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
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
@Table(name = "pilot_app_display_template")
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PilotAppDisplayTemplate extends AbstractEntity {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  /**
   * Both enum columns store constant names, so renaming a constant in either enum leaves rows
   * holding the old name unreadable.
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "keyword")
  private PilotAppDisplayKeyword keyword;

  @Enumerated(EnumType.STRING)
  @Column(name = "language")
  private SupportedLanguage language;

  /**
   * Nothing in this mapping enforces one row per keyword and language; that depends on the table
   * definition.
   */
  @Column(name = "template")
  private String template;

}
