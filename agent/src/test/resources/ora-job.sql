-- Oracle target seed of the tests: a healthy shared database of release 920 with PROD schemas.
CREATE TABLE dba_all_tables (owner VARCHAR(128), table_name VARCHAR(128));
CREATE TABLE dba_users (username VARCHAR(128), account_status VARCHAR(32), default_tablespace VARCHAR(30));
CREATE TABLE dba_profiles (profile VARCHAR(128), resource_name VARCHAR(32), limit VARCHAR(128));
CREATE TABLE v$database (log_mode VARCHAR(12));
CREATE TABLE v$parameter (name VARCHAR(80), value VARCHAR(4000));
CREATE SCHEMA SY920;
CREATE TABLE SY920.F98OWSEC (SCUSER VARCHAR(10), SCSECUSR VARCHAR(10), SCSECF1 CHAR(1));
INSERT INTO dba_all_tables VALUES ('SY920', 'F98OWSEC');
INSERT INTO dba_users VALUES ('SYS', 'OPEN', 'SYSTEM'), ('JDE', 'OPEN', 'USERS'), ('SY920', 'OPEN', 'SYT'), ('SVM920', 'OPEN', 'SVMT'),
	('OL920', 'OPEN', 'OLT'), ('DD920', 'OPEN', 'DDT'), ('PD920', 'OPEN', 'PDT'), ('PRODDTA', 'OPEN', 'DTAT'), ('PRODCTL', 'OPEN', 'CTLT');
INSERT INTO dba_profiles VALUES ('JDEPROFILE', 'PASSWORD_LIFE_TIME', 'UNLIMITED');
INSERT INTO v$database VALUES ('ARCHIVELOG');
INSERT INTO v$parameter VALUES ('processes', '1500'), ('filesystemio_options', 'SETALL');
INSERT INTO SY920.F98OWSEC VALUES ('JDE', 'jde ', ' '), ('JDE', 'OTHER', 'X');
