/*
 * A transliteration request that carries the strings to convert in its data list, with Lombok
 * accessors and constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto.external;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class ReverieTransliterationRequestDto {

  private List<String> data;

}
