-- A payout reference is kept as JSON (JsonReferenceDataJpaConverterJson): a duty's trips, debits or
-- tickets outgrow the varchar(255) that the entity's String column gets from the schema update.
ALTER TABLE pilot_payout_reference MODIFY reference_data TEXT;
ALTER TABLE pilot_payout_reference_AUD MODIFY reference_data TEXT;
