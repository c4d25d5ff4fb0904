/*
 * Mapped superclass that tags each row with a service type and declares a Hibernate filter that
 * limits queries to one service type when the filter is enabled with its service_type parameter.
 * Before the first insert it fills in a missing service type from the current user's business
 * context.
 */
package com.dortavik.prime.billing.entity.mysql.base;

import com.dortavik.cms.constants.ServiceType;
import com.dortavik.finance.context.UserContext;
import com.dortavik.prime.billing.exceptions.PrimeBillingException;

import javax.persistence.Column;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.MappedSuperclass;
import javax.persistence.PrePersist;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.Filter;
import org.hibernate.annotations.FilterDef;
import org.hibernate.annotations.FilterDefs;
import org.hibernate.annotations.ParamDef;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@MappedSuperclass
@Getter
@Setter
@FilterDefs(@FilterDef(name = "serviceTypeFilter", parameters = @ParamDef(name = "service_type", type = "string")))
@Filter(name = "serviceTypeFilter", condition = "service_type = :service_type")
public class BaseServiceSegregator extends OwnerWiseAuditableEntity {
  private static final Logger log = LoggerFactory.getLogger(BaseServiceSegregator.class);

  @Column(name = "service_type", nullable = false, length = 32)
  @Enumerated(EnumType.STRING)
  protected ServiceType serviceType;

  // Runs the parent's creation hook first and keeps any service type already set. Only a null one
  // is derived, and a request with no business context fails the insert with an exception.
  @PrePersist
  @Override
  public void onCreate() {
    super.onCreate();
    if (serviceType == null) {
      if (UserContext.current().getBusinessContext() == null) {
        throw new PrimeBillingException("No service type found for the given request.");
      }
      serviceType = ServiceType.valueOf(UserContext.current().getBusinessContext().name());
    }
  }
}
