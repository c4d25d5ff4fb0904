// Stand-in for the maker's finance library: base of MySQL entities: id, version, timestamps and active flag (only the members this project calls).
package com.dortavik.finance.entity.mysql.base;

import java.io.Serializable;
import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Version;
import lombok.Getter;
import lombok.Setter;
import org.joda.time.DateTime;

@Getter
@Setter
@MappedSuperclass
public class BaseEntity implements Serializable {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Long id;

  @Version
  @Column(name = "record_version_number")
  private Integer recordVersionNumber;

  @Column(name = "created_timestamp")
  private DateTime createdTimestamp;

  @Column(name = "updated_timestamp")
  private DateTime updatedTimestamp;

  @Column(name = "is_active")
  private Boolean isActive;

  @PrePersist
  public void onCreate() {
    setCreatedTimestamp(getCreatedTimestamp() == null ? DateTime.now() : getCreatedTimestamp());
    setUpdatedTimestamp(DateTime.now());
    setIsActive(getIsActive() == null ? true : getIsActive());
  }

  @PreUpdate
  public void onUpdate() {
    setUpdatedTimestamp(DateTime.now());
  }
}
