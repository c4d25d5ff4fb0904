/*
 * Maps one row of the pilot_changeover_historical_stat table: a count of a ChangeoverStatType for
 * a node, scoped to a day of week and a start/end date range, with a free-text metadata column.
 * Lombok supplies the accessors, the builder, toString and both constructors, and FieldDefaults
 * makes the package-level fields private.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.leave;

import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.converter.NodeKeyJpaConverter;
import com.dortavik.prime.tracking.pilot.common.enums.ChangeoverStatType;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

import org.joda.time.LocalDate;

@Entity
@Table(name = "pilot_changeover_historical_stat")
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
@Builder
@ToString
public class PilotChangeoverHistoricalStat extends AbstractEntity {

    private static final long serialVersionUID = 4253246453L;

    /**
     * The database identity column assigns this on insert, so leave it null when building a new
     * row.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    Long id;

    /**
     * The node is written and read only through NodeKeyJpaConverter, so the stored column format
     * is whatever that converter produces.
     */
    @Column(name = "node")
    @Convert(converter = NodeKeyJpaConverter.class)
    NodeDto node;

    @Column(name = "day_of_week")
    Integer dayOfWeek;

    @Column(name = "start_date")
    LocalDate startDate;

    @Column(name = "end_date")
    LocalDate endDate;

    /**
     * The enum constant's name is stored, not its ordinal: reordering ChangeoverStatType is
     * harmless, but renaming a constant leaves existing rows unreadable.
     */
    @Column(name = "type")
    @Enumerated(EnumType.STRING)
    ChangeoverStatType type;

    @Column(name = "count")
    Long count;

    @Column(name = "metadata")
    String metadata;

}
