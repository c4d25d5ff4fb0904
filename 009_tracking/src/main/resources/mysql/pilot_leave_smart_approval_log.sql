-- A leave's approval log keeps the engine's initial and final state of the leave as JSON
-- (PilotLeaveSmartApprovalLogServiceImpl): more than the varchar(255) that the entity's String
-- column gets from the schema update.
ALTER TABLE pilot_leave_smart_approval_log MODIFY metadata TEXT;
