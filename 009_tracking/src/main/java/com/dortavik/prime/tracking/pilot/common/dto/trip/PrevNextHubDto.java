/*
 * Serializable holder pairing a hub code with the previous and next hub codes next to it; Lombok
 * supplies accessors and both constructors.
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
public class PrevNextHubDto implements Serializable {

	private static final long serialVersionUID = 9055580022430984652L;

	private String hubCode;

	private String prevHub;
  
	private String nextHub;
}
