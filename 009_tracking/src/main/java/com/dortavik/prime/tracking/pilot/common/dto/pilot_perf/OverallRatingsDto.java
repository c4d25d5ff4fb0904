/*
 * Keeps jimmedari, jawaabdari, imaandari and overall ratings as text, filled by Lombok setters or
 * from a Gson JsonObject.
 */
package com.dortavik.prime.tracking.pilot.common.dto.pilot_perf;

import com.google.gson.JsonObject;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@ToString
@AllArgsConstructor
public class OverallRatingsDto {

  String jimmedari;
  String jawaabdari;
  String imaandari;
  String overallRating;

  // The overall rating is read from the "overall" key
  public OverallRatingsDto(JsonObject jsonObject) {
    // All four keys must be present, since get returns null for a missing key and toString would
    // then throw; JsonElement.toString keeps quotes on strings, so "4.5" stays quoted while 4.5
    // stays bare.
    setImaandari(jsonObject.get("imaandari").toString());
    setJawaabdari(jsonObject.get("jawaabdari").toString());
    setJimmedari(jsonObject.get("jimmedari").toString());
    setOverallRating(jsonObject.get("overall").toString());
  }
}
