-- An e-way bill row keeps the e-way bill service's answer as JSON (PilotAppEWayBillServiceImpl):
-- the parties, their addresses and the items outgrow the varchar(255) that the entity's String
-- column gets from the schema update.
ALTER TABLE eway_bill MODIFY ewb_response TEXT;
