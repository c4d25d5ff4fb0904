/*
 * Stores XmppMessageLog rows. The one lookup returns the entry for a message id with the latest
 * sentDateTime, or null when there is none.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql;

import com.dortavik.prime.tracking.pilot.common.model.mysql.XmppMessageLog;

import org.springframework.data.jpa.repository.JpaRepository;

public interface XmppMessageLogRepository extends JpaRepository<XmppMessageLog, Long> {
    XmppMessageLog findTop1ByMessageIdOrderBySentDateTimeDesc(String messageId);
}
