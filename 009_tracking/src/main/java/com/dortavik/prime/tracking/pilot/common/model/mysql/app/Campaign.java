/*
 * Campaign content for the pilot app, stored in the campaign table: a language, title, image URL
 * and content text.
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
@Table(name = "campaign")
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Campaign extends AbstractEntity {

  private static final long serialVersionUID = 1L;

  /**
   * With IDENTITY, the id is null until the row is inserted.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "language")
  private String language;

  @Column(name = "title")
  private String title;

  /**
   * Stored as text only; no check is made that it is a well-formed URL.
   */
  @Column(name = "image_url")
  private String imageUrl;

  @Column(name = "content")
  private String content;

}
