/*
 * Maps a row of ivr_input_count to a minimal JPA entity holding only a database-generated id and
 * an sid, with Lombok getters and setters but no builder or toString.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.ivr;

import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
@Table(name = "ivr_input_count")
@AllArgsConstructor
public class IvrInputCount extends AbstractEntity {
    private static final long serialVersionUID = 1654060144732L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    @Column(name = "sid")
    private Long sid;

    public IvrInputCount() {
    }
}
