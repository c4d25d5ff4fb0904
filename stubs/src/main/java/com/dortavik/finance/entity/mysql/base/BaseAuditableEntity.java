// Stand-in for the maker's finance library: base of MySQL entities that record who created and last changed them (only the members this project calls).
package com.dortavik.finance.entity.mysql.base;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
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
}
