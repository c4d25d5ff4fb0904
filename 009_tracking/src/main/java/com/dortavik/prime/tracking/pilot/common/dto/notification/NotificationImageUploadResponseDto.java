/*
 * Holds just an image URL string; Lombok generates accessors, a builder and no-args and all-args
 * constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto.notification;

import javax.persistence.Entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class NotificationImageUploadResponseDto {

  private String imageUrl;

}
