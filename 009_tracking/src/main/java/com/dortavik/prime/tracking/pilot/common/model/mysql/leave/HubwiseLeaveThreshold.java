package com.dortavik.prime.tracking.pilot.common.model.mysql.leave;

import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "hubwise_leave_threshold")
@NoArgsConstructor
@AllArgsConstructor
public class HubwiseLeaveThreshold extends AbstractEntity{

    private static final long serialVersionUID = 1654060144733L;

    /**
     * The hub id is the primary key, so each hub has at most one threshold row; the caller sets it
     * to the hub the threshold belongs to.
     */
    @Id
    @Column(name = "hub_id")
    @Getter @Setter
    private Long hubId;

    /**
     * Both percentages are boxed Integers, so either column may be null.
     */
    @Column(name = "pse_threshold_percent")
    @Getter @Setter
    private Integer pseThresholdPercent;

    @Column(name = "clm_threshold_percent")
    @Getter @Setter
    private Integer clmThresholdPercent;
}
