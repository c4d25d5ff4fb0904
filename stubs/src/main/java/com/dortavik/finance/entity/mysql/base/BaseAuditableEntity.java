// Stand-in for the maker's finance library: base of MySQL entities that record who created and last changed them (only the members this project calls).
package com.dortavik.finance.entity.mysql.base;

import com.dortavik.finance.context.UserContext;
import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@MappedSuperclass
public class BaseAuditableEntity extends BaseEntity {

  @Column(name = "created_by")
  private Long createdBy;

  @Column(name = "last_updated_by")
  private Long lastUpdatedBy;

  /**
   * The user of the current UserContext, when it has one, is recorded as creator (unless one is
   * set) and as last updater.
   */
  @PrePersist
  public void onCreateBy() {
    Long userId = UserContext.current().getUserId();
    setCreatedBy(getCreatedBy() == null ? userId : getCreatedBy());
    onUpdateBy();
  }

  @PreUpdate
  public void onUpdateBy() {
    Long userId = UserContext.current().getUserId();
    setLastUpdatedBy(userId == null ? getLastUpdatedBy() : userId);
  }
}
