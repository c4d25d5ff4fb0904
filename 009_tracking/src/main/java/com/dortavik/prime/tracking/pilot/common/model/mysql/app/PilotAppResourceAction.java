/*
 * Maps pilot_app_resource_action, where a row links a resource id and a user id with a UserAction
 * and an integer count.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.app;

import com.dortavik.prime.tracking.pilot.common.enums.app.UserAction;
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
@Table(name = "pilot_app_resource_action")
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PilotAppResourceAction extends AbstractEntity {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  /**
   * resourceId and userId are plain Long columns with no JPA relationship, so loading a row never
   * fetches the related records.
   */
  @Column(name = "resource_id")
  private Long resourceId;

  @Column(name = "user_id")
  private Long userId;

  @Column(name = "user_action")
  @Enumerated(EnumType.STRING)
  private UserAction userAction;

  /**
   * count is an Integer wrapper and can be null on a new row, so incrementing it without a null
   * check throws on unboxing.
   */
  @Column(name = "count")
  private Integer count;

}
