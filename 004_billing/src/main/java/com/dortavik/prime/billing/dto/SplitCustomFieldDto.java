/*
 * Carries one named custom field with its type, string value and split-basis flag, buildable via
 * Lombok's builder or constructors.
 */
package com.dortavik.prime.billing.dto;

import com.dortavik.prime.billing.enums.SplitCustomFieldType;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * DTO for a single split custom field entry.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class SplitCustomFieldDto {

    private String fieldName;
    private SplitCustomFieldType fieldType;
    private String fieldValue;
    /**
     * Boxed, so it can be null when unset.
     */
    private Boolean isSplitBasis;
}
