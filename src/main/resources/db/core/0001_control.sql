-- Schema adm: the data of the import core.
-- The migrator records the scripts applied to it in adm.schema_migrations.
CREATE SCHEMA adm;

-- Controls of the server (ControlDAO): one value per name. DB_CREATION is the day (yyyy-MM-dd)
-- the schema was created.
CREATE TABLE adm.control (
	name VARCHAR(64) NOT NULL,
	"VALUE" VARCHAR(254),
	PRIMARY KEY (name)
);

INSERT INTO adm.control (name, "VALUE") VALUES ('DB_CREATION', TO_CHAR(CURRENT TIMESTAMP, 'YYYY-MM-DD'));

-- All controls, of the server and of the import core (ControlDAO reads the import core's through it).
CREATE VIEW adm.control_all_v (name, "VALUE") AS
	SELECT name, "VALUE" FROM adm.control;
