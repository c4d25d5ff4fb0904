/*
 * Holds one conversation message for a user, either text or an image link. The private all-args
 * constructor leaves ofText and ofImage as the only ways to create one, and each sets exactly one
 * of displayText and displayImage, leaving the other null.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class ConversationDto {

	private String displayText;
	private String displayImage;
	private Long userId;
		
	public static ConversationDto ofText(Long userId, String text) {
		// The constructor takes (text, image, userId), so userId moves to the last position here.
		return new ConversationDto(text , null, userId);
	}
	
	public static ConversationDto ofImage(Long userId, String imageLink) {
		return new ConversationDto(null, imageLink, userId);
	}
}
