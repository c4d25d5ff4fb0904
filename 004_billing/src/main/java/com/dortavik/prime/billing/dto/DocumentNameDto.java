/*
 * Wraps a list of document names; the field has package access, so code in other packages uses the
 * generated getter and setter.
 */
package com.dortavik.prime.billing.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@Builder
@AllArgsConstructor
@ToString
@NoArgsConstructor
public class DocumentNameDto {
    List<String> documentNames;
}
