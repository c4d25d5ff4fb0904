/*
 * Runs an intercepted method inside a transaction. When the user context carries a business
 * context, it first enables the Hibernate filter "serviceTypeFilter" on the current session, with
 * service_type set to that context's text, so the filter's condition applies to the queries the
 * method makes.
 */
package com.dortavik.prime.billing.config;

import com.dortavik.finance.context.UserContext;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.aspectj.lang.ProceedingJoinPoint;
import org.hibernate.Filter;
import org.hibernate.Session;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ServiceAwareConfig {
  @PersistenceContext(unitName = "entityManagerFactory")
  private EntityManager entityManager;

  @Transactional
  public Object execute(ProceedingJoinPoint point) throws Throwable {
    // Without a business context, no filter is enabled and the call runs unfiltered.
    if (UserContext.current().getBusinessContext() != null) {
      Session session = entityManager.unwrap(Session.class);
      Filter filter = session.enableFilter("serviceTypeFilter");
      filter.setParameter("service_type", UserContext.current().getBusinessContext().toString());
    }
    // The filter is enabled before proceed, so it applies to every query made inside the call.
    Object result = point.proceed();
    return result;
  }

}
