/*
 * Requests one bill by ewbNumber; Java serialization writes only ewbNumber, because the inherited
 * fields belong to non-serializable superclasses and are reset by their no-arg constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto.vyom;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@ToString
public class EWBDetailRequestDto extends BaseEWBTransactionDto implements Serializable {

  private static final long serialVersionUID = 1654060144658L;

  private String            ewbNumber;
}
