/*
 * Describes one chat bot ticket for a history listing: title, subtitle, ids, icon, metadata,
 * creation time and status. Instances come from the Lombok builder, the all-args constructor or
 * the no-args constructor plus setters; any field a builder call leaves unset stays null.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import org.joda.time.DateTime;

@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ChatBotTicketHistory {
    /**
     * Fields have package access; other code in this package can read and write them directly
     * without the accessors.
     */
    String title;
    String subTitle;
    /**
     * The conversation, session and user ids are Strings here, while ChatBotMultiMediaDto keeps
     * session and conversation ids as Long, so values passed between the two must be converted.
     */
    String conversationId;
    String sessionId;
    String userId;
    String iconUrl;
    Map<String, String> metaData;
    /**
     * A Joda-Time DateTime, which carries its own time zone along with the instant.
     */
    DateTime createdTimestamp;
    String ticketStatus;

    public String getTitle() {
        return this.title;
    }

    public String getSubTitle() {
        return this.subTitle;
    }

    public String getConversationId() {
        return this.conversationId;
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public String getUserId() {
        return this.userId;
    }

    public String getIconUrl() {
        return this.iconUrl;
    }

    public Map<String, String> getMetaData() {
        return this.metaData;
    }

    public DateTime getCreatedTimestamp() {
        return this.createdTimestamp;
    }

    public String getTicketStatus() {
        return this.ticketStatus;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public void setSubTitle(final String subTitle) {
        this.subTitle = subTitle;
    }

    public void setConversationId(final String conversationId) {
        this.conversationId = conversationId;
    }

    public void setSessionId(final String sessionId) {
        this.sessionId = sessionId;
    }

    public void setUserId(final String userId) {
        this.userId = userId;
    }

    public void setIconUrl(final String iconUrl) {
        this.iconUrl = iconUrl;
    }

    /**
     * Keeps the given map reference as is, without copying it.
     */
    public void setMetaData(final Map<String, String> metaData) {
        this.metaData = metaData;
    }

    public void setCreatedTimestamp(final DateTime createdTimestamp) {
        this.createdTimestamp = createdTimestamp;
    }

    public void setTicketStatus(final String ticketStatus) {
        this.ticketStatus = ticketStatus;
    }
}
