-- Keyword rows the code always needs, applied at every start (MySQLConfig) after the schema is
-- brought up to the entities; each row is added only when missing.
-- @user_id: the single-pilot group of every custom notification (NotificationServiceImpl).
INSERT INTO notification_group_keyword_mapping (keyword, field_map, group_type)
SELECT 'user_id', 'User.id', 'PILOT' FROM DUAL
WHERE NOT EXISTS (SELECT 1 FROM notification_group_keyword_mapping
                  WHERE keyword = 'user_id' AND group_type = 'PILOT');
