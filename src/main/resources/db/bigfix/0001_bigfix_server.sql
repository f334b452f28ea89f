-- The tables of a BigFix server's database (BFENTERPRISE) that this server reads (QuestionResultDAO,
-- ComputerReconciliationDAO, ComputerHealthStatusDAO, ScanFileDAO): the database of the BigFix stand-in,
-- a second DB2 stand-in database, not the schema of this server. Plain SQL for the BigFix stand-in to
-- run in order on that database, one statement per ';' at a line end, as the migrator's scripts.
-- Names are unquoted, so that DB2 keeps them in upper case, as BigFix has them (SYSCAT.COLUMNS
-- COMPUTERS.COMPUTERNAME).

CREATE SCHEMA dbo;

-- The version of the BigFix server (e.g. '10.0.7.52', or 'Enterprise 9.5.17').
CREATE TABLE dbo.DBINFO (
	Version VARCHAR(64) NOT NULL
);

-- Computers (agents) of the BigFix server.
CREATE TABLE dbo.COMPUTERS (
	ComputerID INTEGER NOT NULL PRIMARY KEY,
	ComputerName VARCHAR(255),
	LastReportTime TIMESTAMP,
	IsDeleted SMALLINT NOT NULL DEFAULT 0
);

-- Results of analysis properties per computer; Sequence grows with each change. Results longer than
-- QUESTIONRESULTS keeps (ResultsText null there) are in LONGQUESTIONRESULTS.
CREATE TABLE dbo.QUESTIONRESULTS (
	SiteID INTEGER NOT NULL,
	AnalysisID INTEGER NOT NULL,
	PropertyID INTEGER NOT NULL,
	ComputerID INTEGER NOT NULL,
	ResultsText VARCHAR(4000),
	IsFailure SMALLINT NOT NULL DEFAULT 0,
	IsPlural SMALLINT NOT NULL DEFAULT 0,
	ResultsCount INTEGER NOT NULL DEFAULT 1,
	Sequence BIGINT NOT NULL,
	PRIMARY KEY (SiteID, AnalysisID, PropertyID, ComputerID)
);

CREATE TABLE dbo.LONGQUESTIONRESULTS (
	SiteID INTEGER NOT NULL,
	AnalysisID INTEGER NOT NULL,
	PropertyID INTEGER NOT NULL,
	ComputerID INTEGER NOT NULL,
	ResultsText CLOB,
	PRIMARY KEY (SiteID, AnalysisID, PropertyID, ComputerID)
);

-- All results of analysis properties, short and long, in one place (BigFix's view of the two tables).
CREATE SCHEMA dss;

CREATE VIEW dss.property_results_unicode (SiteID, AnalysisID, PropertyID, ComputerID, ResultsText, IsFailure,
		IsPlural, Sequence) AS
	SELECT q.SiteID, q.AnalysisID, q.PropertyID, q.ComputerID, COALESCE(q.ResultsText, l.ResultsText),
		q.IsFailure, q.IsPlural, q.Sequence
	FROM dbo.QUESTIONRESULTS q
	LEFT JOIN dbo.LONGQUESTIONRESULTS l ON l.SiteID = q.SiteID AND l.AnalysisID = q.AnalysisID
		AND l.PropertyID = q.PropertyID AND l.ComputerID = q.ComputerID;

-- Files uploaded by the agents (FilePath relative to the server's upload folder, SHA1 of the content,
-- EncryptKey and EncryptIV when it is encrypted).
CREATE TABLE dbo.UPLOADS (
	ComputerID INTEGER NOT NULL,
	FilePath VARCHAR(2048) NOT NULL,
	FileSize BIGINT NOT NULL,
	SHA1 VARBINARY(20),
	EncryptKey VARBINARY(512),
	EncryptIV VARBINARY(512),
	IsDeleted SMALLINT NOT NULL DEFAULT 0
);

-- The BigFix servers (URL: the root server's address, e.g. http://host:52311).
CREATE TABLE dbo.REPLICATION_SERVERS (
	ServerID INTEGER NOT NULL PRIMARY KEY,
	URL VARCHAR(1024)
);
