-- A handover keeps the asset ERP's tickets of its disputed items as JSON
-- (VehicleAssetHandoverServiceImpl): three tickets outgrow the varchar(255) that the entity's String
-- column gets from the schema update.
ALTER TABLE vehicle_asset_handover_v2 MODIFY meta_data TEXT;
ALTER TABLE vehicle_asset_handover_v2_AUD MODIFY meta_data TEXT;
