-- The panel's native queries read a user's contact number as a number (NoticeAcceptanceView,
-- PrimePanelPilotData): the column is numeric, not the varchar(255) that the entity's String
-- column gets from the schema update.
ALTER TABLE User MODIFY contact_no BIGINT;
