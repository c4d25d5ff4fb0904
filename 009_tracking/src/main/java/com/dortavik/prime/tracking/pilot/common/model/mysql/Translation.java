/*
 * JPA entity for a translation row, pairing a parent text and its hash key with its translation
 * into one language. Lombok's @NonNull puts null checks on the generated setters and the all-args
 * constructor, which the builder calls, so those paths throw NullPointerException for a null
 * language, hashkey, text or translation; the no-arg constructor leaves them null.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql;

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
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Builder
@Table(name = "translation")
public class Translation extends AbstractEntity {

    private static final long serialVersionUID = 1654060144687L;

    /**
     * Package-private rather than private, but Lombok still generates its getter and setter.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    Long id;

    @Column(name = "language")
    @NonNull
    private String language;

    @Column(name = "parent_text_hashkey")
    @NonNull
    private Integer hashkey;

    @Column(name = "parent_text")
    @NonNull
    private String text;

    @Column(name = "translation")
    @NonNull
    private String translation;

}
