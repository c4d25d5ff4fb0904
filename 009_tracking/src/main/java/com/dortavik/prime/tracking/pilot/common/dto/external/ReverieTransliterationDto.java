/*
 * Holds one transliteration result: the input text, a list of candidate output strings, and a
 * numeric status code.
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
@AllArgsConstructor
@ToString
@NoArgsConstructor
public class ReverieTransliterationDto {
  private String inString;
  private List<String> outString;
  private Integer api_status;
}
