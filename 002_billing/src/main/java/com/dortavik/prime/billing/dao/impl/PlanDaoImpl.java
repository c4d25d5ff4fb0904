/*
 * Reads active plans of one service type through HQL on the Hibernate Session behind the injected
 * EntityManager. Both methods build the same filter: a date lower bound is added only when
 * fromDate is given, and an upper bound only when toDate is given. They then bind exactly the
 * parameters that appear in the query. getPlanCount gives the total that a caller can page through
 * with getPlans. Any failure while building or running a query is logged with its full stack trace
 * and rethrown as IllegalStateException.
 */
package com.dortavik.prime.billing.dao.impl;

import com.google.common.collect.Lists;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.prime.billing.dao.PlanDao;
import com.dortavik.prime.billing.entity.mysql.Plan;

import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.hibernate.Session;
import org.hibernate.query.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PlanDaoImpl implements PlanDao {

    private static final Logger log = LoggerFactory.getLogger(PlanDaoImpl.class);

    @Autowired
    @PersistenceContext
    private EntityManager entityManager;

    @Override
    public Long getPlanCount(ServiceType serviceType, Date fromDate, Date toDate) {
        // The cast sits outside the try, so a delegate that is not a Hibernate Session surfaces as
        // ClassCastException rather than IllegalStateException.
        Session s = (Session) entityManager.getDelegate();
        try {
            String sql = "select count(plan) from Plan plan where isActive=1 ";
            sql += " and plan.serviceType=:serviceType";
            if (fromDate != null) {
                // The lower bound is exclusive and the upper bound inclusive. A plan dated exactly
                // fromDate is left out, while one dated exactly toDate is counted. Windows that
                // share an edge therefore never both count the same plan.
                sql += " and plan.date > :createdFrom ";
            }
            if (toDate != null) {
                sql += " and plan.date <= :createdTo ";
            }
            final Query query = s.createQuery(sql);
            // only bind parameters that are present in the query
            if (fromDate != null) {
                query.setParameter("createdFrom", fromDate);
            }
            if (toDate != null) {
                query.setParameter("createdTo", toDate);
            }
            query.setParameter("serviceType", serviceType);
            Long count = (Long) query.uniqueResult();
            // A null count is reported as 0; any failure is logged and rethrown to the caller.
            return count == null ? 0L : count;
        } catch (Exception e) {
            log.error("Error in fetching count of plans: " + ExceptionUtils.getFullStackTrace(e));
            throw new IllegalStateException("Error in fetching count of plans", e);
        }
    }

    @Override
    public List<Plan> getPlans(ServiceType serviceType, Date fromDate, Date toDate, Integer pageNumber,
            Integer pageSize) {
        Session s = (Session) entityManager.getDelegate();
        // Starts empty; a failure below is logged and rethrown to the caller.
        List<Plan> plans = Lists.newArrayList();
        try {

            // This filter matches getPlanCount's, so that count equals the number of rows
            // available for paging here.
            String sql = "select plan from Plan plan where isActive=1 ";
            sql += " and plan.serviceType=:serviceType";
            if (fromDate != null) {
                sql += " and plan.date > :createdFrom ";
            }
            if (toDate != null) {
                sql += " and plan.date <= :createdTo ";
            }
            final Query query = s.createQuery(sql);
            // only bind parameters that are present in the query
            if (fromDate != null) {
                query.setParameter("createdFrom", fromDate);
            }
            if (toDate != null) {
                query.setParameter("createdTo", toDate);
            }
            query.setParameter("serviceType", serviceType);
            if (pageSize != null) {
                query.setMaxResults(pageSize);
            }
            // pageNumber is 1-based. For example, page 3 with size 20 sets the offset to (3 - 1) *
            // 20 = 40 and the limit to 20, giving rows 41 to 60. A pageSize without a pageNumber
            // returns the first page. A pageNumber without a pageSize is ignored.
            if (pageNumber != null && pageSize != null) {
                query.setFirstResult((pageNumber - 1) * pageSize);
            }

            plans = query.list();
            return plans;
        } catch (Exception e) {
            log.error("Error in fetching plans: " + ExceptionUtils.getFullStackTrace(e));
            throw new IllegalStateException("Error in fetching plans", e);
        }
    }
}
