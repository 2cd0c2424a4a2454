/*
 * Runs the agent end to end on oradb targets and checks the printed results for a healthy
 * database, unreachable ones, a missing manifest or schema, user account states and configuration
 * warnings. Most targets use an in-memory H2 database in Oracle mode, seeded by ora-job.sql and
 * then altered by extra statements, so each test changes one or a few values from the healthy
 * baseline. Results are picked out by their position in the printed output, which depends on how
 * many lines each earlier target prints.
 */
package com.brivoza.mgmt.targets.oradb;

import static com.brivoza.mgmt.agent.AgentRun.line;
import static com.brivoza.mgmt.agent.AgentRun.run;
import static com.brivoza.mgmt.agent.AgentRun.target;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OradbHealthCheckTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private File targets;

	@Before
	public void setUp() {
		targets = folder.getRoot();
	}

	/** An H2 url in Oracle mode seeded by ora-job.sql, then by the given statements. */
	private static String seeded(String name, String... statements) {
		// H2 runs the INIT commands when the in-memory database is first opened. Inside the url
		// each extra statement must be joined with an escaped semicolon (the Java literal gives
		// backslash and semicolon), because a bare semicolon would end the INIT setting.
		StringBuilder init = new StringBuilder("RUNSCRIPT FROM 'classpath:/ora-job.sql'");
		for (String statement : statements) init.append("\\;").append(statement);
		// Each name opens its own in-memory database, so targets in one run share no data.
		// NON_KEYWORDS lets the UPDATE statements below use limit and value as plain column names.
		return "jdbc:h2:mem:" + name + ";MODE=Oracle;NON_KEYWORDS=LIMIT,VALUE;INIT=" + init;
	}

	@Test
	public void checksHealthyTarget() throws Exception {
		// An empty manifestDir writes the manifest with no extra folder name, while null, as for
		// NEW below, writes none.
		target(targets, "ORA", "oradb", seeded("ora"), "SHARED,PROD", "");
		assertEquals(Arrays.asList(
				line("ORA", "HealthCheckName", "Connection", "Result", "Passed"),
				line("ORA", "HealthCheckName", "Configuration", "Result", "Passed", "DB Processes", "1500",
						"File I/O", "SETALL", "Log Mode", "ARCHIVELOG", "Password Lifetime", "UNLIMITED"),
				line("ORA", "HealthCheckName", "Schema Deployment", "Result", "Passed",
						"Schemas", "[SY920, SVM920, OL920, DD920, PD920, PRODDTA, PRODCTL]"),
				line("ORA", "HealthCheckName", "E1 User Account", "Result", "Passed")),
				run(targets, "ORA"));
	}

	@Test
	public void unreachableDatabase() throws Exception {
		// Binding port 0 takes a free port, and the try closes it at once, so nothing is listening
		// there when the agent connects.
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		// A refused connection on the thin url is reported as the listener not being started,
		// while a url that no driver accepts gives the generic connection message. Both targets
		// then fail Configuration and Schema Deployment for lack of a connection, and neither
		// prints an E1 User Account line.
		target(targets, "DOWN", "oradb", "jdbc:oracle:thin:@localhost:" + closedPort + "/ORCL", "SHARED", "");
		target(targets, "NODRIVER", "oradb", "jdbc:nosuchdb:x", "SHARED", "");
		assertEquals(Arrays.asList(
				line("DOWN", "HealthCheckName", "Connection", "Result", "Failed", "Message", "DB listener not started"),
				line("DOWN", "HealthCheckName", "Configuration", "Result", "Failed", "Message", "DB connection not available"),
				line("DOWN", "HealthCheckName", "Schema Deployment", "Result", "Failed", "Message", "DB connection not available"),
				line("NODRIVER", "HealthCheckName", "Connection", "Result", "Failed", "Message", "Unable to establish DB Connection"),
				line("NODRIVER", "HealthCheckName", "Configuration", "Result", "Failed", "Message", "DB connection not available"),
				line("NODRIVER", "HealthCheckName", "Schema Deployment", "Result", "Failed", "Message", "DB connection not available")),
				run(targets, "DOWN", "NODRIVER"));
	}

	@Test
	public void schemaDeploymentNeedsManifestAndEverySchema() throws Exception {
		// NEW has no manifest, and DEV carries the DEV flag, whose expected schema DV920 the agent
		// reports as missing.
		target(targets, "NEW", "oradb", seeded("new"), "SHARED,PROD", null);
		target(targets, "DEV", "oradb", seeded("dev"), "SHARED,DEV", "");
		List<String> lines = run(targets, "NEW", "DEV");
		assertEquals(line("NEW", "HealthCheckName", "Schema Deployment", "Result", "Failed",
				"Message", "App version of DB component not found"), lines.get(2));
		// NEW prints no E1 User Account line after its schema check fails, so index 3 already
		// holds DEV's Connection line, and DEV's last two results fall at 5 and 6.
		assertFalse(lines.get(3).startsWith("NEW"));
		// The shared schemas were found before the missing one, so the user account is still checked.
		assertEquals(Arrays.asList(
				line("DEV", "HealthCheckName", "Schema Deployment", "Result", "Failed", "Message", "Schema DV920 does not exist"),
				line("DEV", "HealthCheckName", "E1 User Account", "Result", "Passed")),
				lines.subList(5, 7));
	}

	@Test
	public void accountAboutToExpirePassesLockedFails() throws Exception {
		// An EXPIRED(GRACE) status passes with a warning, while LOCKED fails. contains is used
		// because only the presence of each line is checked, not its position.
		target(targets, "GRACE", "oradb", seeded("grace", "UPDATE dba_users SET account_status = 'EXPIRED(GRACE)' WHERE username = 'JDE'"), "SHARED", "");
		target(targets, "LOCKED", "oradb", seeded("locked", "UPDATE dba_users SET account_status = 'LOCKED' WHERE username = 'JDE'"), "SHARED", "");
		List<String> lines = run(targets, "GRACE", "LOCKED");
		assertTrue(lines.contains(line("GRACE", "HealthCheckName", "E1 User Account", "Result", "Passed",
				"Warning", "Account status for JDE is about to expire. Status is EXPIRED(GRACE)")));
		assertTrue(lines.contains(line("LOCKED", "HealthCheckName", "E1 User Account", "Result", "Failed",
				"Message", "Account status for JDE is LOCKED")));
	}

	@Test
	public void configurationWarningsKeepOnlyTheLast() throws Exception {
		// FEW lowers only processes to 300 and gets that single warning. ALL changes all four
		// settings, yet only the password-lifetime warning, the last one, appears in its line.
		target(targets, "FEW", "oradb", seeded("few", "UPDATE v$parameter SET value = '300' WHERE name = 'processes'"), "SHARED", "");
		target(targets, "ALL", "oradb", seeded("all", "UPDATE v$parameter SET value = '300' WHERE name = 'processes'",
				"UPDATE v$parameter SET value = 'ASYNCH' WHERE name = 'filesystemio_options'",
				"UPDATE v$database SET log_mode = 'NOARCHIVELOG'", "UPDATE dba_profiles SET limit = '180'"), "SHARED", "");
		// With no profile rows the password lifetime can't be read, so Configuration fails and its
		// line has no Password Lifetime key.
		target(targets, "NOPROFILE", "oradb", seeded("noprofile", "DELETE FROM dba_profiles"), "SHARED", "");
		List<String> lines = run(targets, "FEW", "ALL", "NOPROFILE");
		// FEW, ALL and NOPROFILE each print four lines, so their Configuration lines fall at
		// indices 1, 5 and 9.
		assertEquals(line("FEW", "HealthCheckName", "Configuration", "Result", "Passed", "DB Processes", "300",
				"File I/O", "SETALL", "Log Mode", "ARCHIVELOG", "Password Lifetime", "UNLIMITED",
				"Warning", "No of DB processes set to 300. Recommended value 1500 or above"), lines.get(1));
		assertEquals(line("ALL", "HealthCheckName", "Configuration", "Result", "Passed", "DB Processes", "300",
				"File I/O", "ASYNCH", "Log Mode", "NOARCHIVELOG", "Password Lifetime", "180",
				"Warning", "Password profile lifetime is  set to 180. Recommended value UNLIMITED"), lines.get(5));
		assertEquals(line("NOPROFILE", "HealthCheckName", "Configuration", "Result", "Failed", "DB Processes", "1500",
				"File I/O", "SETALL", "Log Mode", "ARCHIVELOG", "Message", "PASSWORD_LIFE_TIME is not set in profile JDEPROFILE."), lines.get(9));
	}
}
