-- Seed of the Oracle database stand-in (H2, Oracle mode) for the sample target ORADEMO:
-- the dictionary views and the F98OWSEC table that the oradb health checker reads.
CREATE TABLE dba_all_tables (owner VARCHAR(128), table_name VARCHAR(128));
CREATE TABLE dba_users (username VARCHAR(128), account_status VARCHAR(32), default_tablespace VARCHAR(30));
CREATE TABLE dba_profiles (profile VARCHAR(128), resource_name VARCHAR(32), limit VARCHAR(128));
CREATE TABLE v$database (log_mode VARCHAR(12));
CREATE TABLE v$parameter (name VARCHAR(80), value VARCHAR(4000));
CREATE SCHEMA SY920;
CREATE TABLE SY920.F98OWSEC (SCUSER VARCHAR(10), SCSECUSR VARCHAR(10), SCSECF1 CHAR(1));

INSERT INTO dba_all_tables VALUES ('SY920', 'F98OWSEC');
INSERT INTO dba_users VALUES ('SYS', 'OPEN', 'SYSTEM'), ('JDE', 'OPEN', 'USERS'),
	('SY920', 'OPEN', 'SYTAB'), ('SVM920', 'OPEN', 'SVMTAB'), ('OL920', 'OPEN', 'OLTAB'), ('DD920', 'OPEN', 'DDTAB'),
	('PD920', 'OPEN', 'PDTAB'), ('PRODDTA', 'OPEN', 'PRODDTAT'), ('PRODCTL', 'OPEN', 'PRODCTLT');
INSERT INTO dba_profiles VALUES ('JDEPROFILE', 'PASSWORD_LIFE_TIME', 'UNLIMITED'), ('DEFAULT', 'PASSWORD_LIFE_TIME', '180');
INSERT INTO v$database VALUES ('NOARCHIVELOG');
INSERT INTO v$parameter VALUES ('processes', '2000'), ('filesystemio_options', 'SETALL');
INSERT INTO SY920.F98OWSEC VALUES ('JDE', 'JDE', ' '), ('JDE', 'SYSTEM', 'X');
