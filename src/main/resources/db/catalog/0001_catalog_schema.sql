-- Schema ibm: the software catalog that the import core keeps.
-- The migrator records the scripts applied to it in ibm.schema_migrations.
CREATE SCHEMA ibm;
