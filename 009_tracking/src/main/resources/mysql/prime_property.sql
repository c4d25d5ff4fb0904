-- A property's value may be a JSON list (AUTO_ALLOCATION_V2_CONSTANTS/HUBS_FOR_V2, a node each):
-- more than the varchar(255) that the entity's String column gets from the schema update.
ALTER TABLE prime_property MODIFY variable_value TEXT;
ALTER TABLE prime_property_AUD MODIFY variable_value TEXT;
