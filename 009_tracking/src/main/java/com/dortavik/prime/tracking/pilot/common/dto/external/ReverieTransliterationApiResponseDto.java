/*
 * Carries a transliteration API response as a Lombok bean whose only field wraps a list of
 * per-input result objects.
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
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class ReverieTransliterationApiResponseDto {
  private List<ReverieTransliterationDto> responseList;
}
