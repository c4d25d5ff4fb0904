/*
 * Serializable holder for a client warehouse's id, name and address, with getters, setters, a
 * no-argument constructor and an all-field constructor.
 */
package com.dortavik.prime.tracking.pilot.common.dto.trip;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class ClientWarehouseDto implements Serializable {

  private static final long serialVersionUID = 9055580025678984244L;
  private Long id;
  private String cwhName;
  private String cwhAddress;

}
