/*
 * JPA static metamodel for DetentionSlabDetail. It extends no base metamodel, so it declares the
 * id itself alongside the slab bounds, rate and owning detention detail.
 */
package com.dortavik.prime.billing.entity.mysql;

import java.math.BigDecimal;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(DetentionSlabDetail.class)
public abstract class DetentionSlabDetail_ {
    /**
     * BigDecimal keeps decimal precision for the rate values.
     */
    public static volatile SingularAttribute<DetentionSlabDetail, BigDecimal> rates ;
    public static volatile SingularAttribute<DetentionSlabDetail, Integer> from;
    public static volatile SingularAttribute<DetentionSlabDetail, Long> id;
    public static volatile SingularAttribute<DetentionSlabDetail, Integer> to;
    /**
     * Entity-typed attribute, so Criteria queries can join to the owning TripDetentionDetail.
     */
    public static volatile SingularAttribute<DetentionSlabDetail, TripDetentionDetail> tripDetentionDetail;
}
