-- The simulation's slot tables that SimulatedLineHaulTripRepository and
-- SimulatedVehicleNodeTrackingMySqlRepository read: the rows of a slot run, with the columns of the
-- simulated tables the entities map. Run after those tables exist.
CREATE TABLE IF NOT EXISTS simulated_line_haul_trip_slots_original LIKE simulated_line_haul_trip;
CREATE TABLE IF NOT EXISTS simulated_vehicle_node_tracking_slots_run LIKE simulated_vehicle_node_tracking;
