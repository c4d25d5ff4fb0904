-- A delivery row keeps the notification it sent as JSON (NotificationDispatcher): title, content,
-- landing URL and metadata outgrow the varchar(255) that the entity's String column gets from the
-- schema update.
ALTER TABLE notification_logs MODIFY data TEXT;
