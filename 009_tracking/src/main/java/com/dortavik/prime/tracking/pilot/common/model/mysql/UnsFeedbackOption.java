/*
 * Maps one row of the uns_feedback_option table to a JPA entity. Each row pairs a module key and a
 * feedback action with the display text, icon URL and primary flag used to show that option.
 * Lombok generates the accessors, builder and both constructors, and the no-argument constructor
 * lets JPA create rows it loads.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql;

import com.dortavik.prime.tracking.pilot.common.enums.UnsFeedbackType;
import com.dortavik.prime.tracking.pilot.common.enums.app.ModuleKey;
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

@AllArgsConstructor
@NoArgsConstructor
@Builder
@Getter
@Setter
@ToString
@Table(name = "uns_feedback_option")
@Entity
public class UnsFeedbackOption extends AbstractEntity {

  private static final long serialVersionUID = 1654060144690L;

  /**
   * The database assigns the id on insert through an identity column, so it stays null until the
   * entity is persisted.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Long id;

  @Column(name = "module_key")
  @Enumerated(EnumType.STRING)
  private ModuleKey moduleKey;

  /**
   * Stored as the enum constant's name, so renaming a constant stops existing rows from loading.
   */
  @Column(name = "action_key")
  @Enumerated(EnumType.STRING)
  private UnsFeedbackType actionKey;

  @Column(name = "display_text")
  private String displayText;

  @Column(name = "icon_url")
  private String iconUrl;

  @Column(name = "is_primary")
  private Boolean isPrimary;
}
