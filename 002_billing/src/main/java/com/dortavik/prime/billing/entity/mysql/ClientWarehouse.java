/*
 * Plain Lombok bean, not a JPA entity, carrying an id and a unique code.
 */
package com.dortavik.prime.billing.entity.mysql;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ClientWarehouse {

  private Long id;

  private String uniqueCode;
}
