-- Indexes for the code's lookups, run by EntityDatabaseSchemaService after schema-entities.sql.
-- The point tables are found by their series, cluster or anomaly id, which leads their primary keys.

-- CachedTelemetryRepository finds a field's cached series by item ids.
CREATE INDEX IF NOT EXISTS idx_cached_telemetry_item_id ON cached_telemetry (item_id);
