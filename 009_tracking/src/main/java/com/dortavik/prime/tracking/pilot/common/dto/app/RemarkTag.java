/*
 * Pairs a tag id with its text; RatingDetailDTO holds lists of these, built empty or with both
 * values at once.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import java.beans.ConstructorProperties;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@NoArgsConstructor
@Getter
@Setter
@ToString
public class RemarkTag {
    Long tagId;
    String tagText;

    @ConstructorProperties({"tagId", "tagText"})
    public RemarkTag(Long tagId, String tagText) {
        this.tagId = tagId;
        this.tagText = tagText;
    }
}
