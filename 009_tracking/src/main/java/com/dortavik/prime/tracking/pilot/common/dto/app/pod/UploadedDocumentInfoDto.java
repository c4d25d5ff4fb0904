/*
 * Describes one document entry: its name, display name, required flag, status typed with
 * ImageInfo.ImageStatus, side, a sample image URL and its list of ImageInfo images. A static
 * helper turns a raw name into a readable label.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app.pod;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.ImageSide;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;

@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class UploadedDocumentInfoDto {
  private String name;
  private String displayName;
  private Boolean isRequired;
  private ImageInfo.ImageStatus documentStatus;
  private ImageSide documentSide;
  private String sampleImageUrl;
  private List<ImageInfo> imageInfoList;

  // Replaces non-alphanumerics with spaces; names with "LR" but no "POD" keep their original case.
  @JsonIgnore
  public static String getFormattedDisplayName(String docName) {
    String retVal;
    if (StringUtils.isEmpty(docName)) {
      retVal = docName;
    }
    else {
      retVal = docName.replaceAll("[^0-9A-Za-z]", " ");
      if (!docName.contains("LR") ||
          docName.contains("POD")) {
        retVal = WordUtils.capitalizeFully(retVal);
      }
    }
    return retVal;
  }

}
