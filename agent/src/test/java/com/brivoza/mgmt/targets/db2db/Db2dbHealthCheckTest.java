/*
 * Runs the agent end to end on db2db targets registered in a temporary folder, and compares the
 * lines it prints for the four checks: Connection, Configuration, Schema Deployment and E1 User
 * Account, in that order. Each target's url names the SQL script that seeds the database being
 * checked, so each test picks its scenario through that script. Expected lines come from
 * AgentRun.line, which sorts each result's keys, so the order of keys in a call doesn't matter.
 */
package com.brivoza.mgmt.targets.db2db;

import static com.brivoza.mgmt.agent.AgentRun.line;
import static com.brivoza.mgmt.agent.AgentRun.run;
import static com.brivoza.mgmt.agent.AgentRun.target;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Db2dbHealthCheckTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private File targets;

	@Before
	public void setUp() {
		// JUnit creates the rule's folder before each test and deletes it afterwards, so targets
		// written in one test never reach another.
		targets = folder.getRoot();
	}

	@Test
	public void checksHealthyTarget() throws Exception {
		// The manifest is written under install with version 920, and the SHARED and PROD flags
		// lead the agent to expect the 920 schemas first, then PRODDTA and PRODCTL.
		target(targets, "IBMI", "db2db", "jdbc:ibmi-standin:ibmi-job.sql", "SHARED,PROD", "install");
		assertEquals(Arrays.asList(
				line("IBMI", "HealthCheckName", "Connection", "Result", "Passed"),
				line("IBMI", "HealthCheckName", "Configuration", "Result", "Passed", "DB Processes", "10",
						"File I/O", "NA", "Log Mode", "ACTIVE", "Password Lifetime", "NO"),
				line("IBMI", "HealthCheckName", "Schema Deployment", "Result", "Passed",
						"Schemas", "[SY920, SVM920, OL920, DD920, COPD920, PRODDTA, PRODCTL]"),
				line("IBMI", "HealthCheckName", "E1 User Account", "Result", "Passed")),
				run(targets, "IBMI"));
	}

	@Test
	public void prestartBelowPeakInactiveJournalDisabledAccountAndNoManifest() throws Exception {
		// BUSY gets no manifest, and its expected lines show fewer prestart jobs than the peak, a
		// journal mode other than ACTIVE and a disabled account, each reported as a warning while
		// the check still passes.
		target(targets, "BUSY", "db2db", "jdbc:ibmi-standin:ibmi-branches.sql", "SHARED,PROD", null);
		// The warnings are joined by a line break, so the lines are compared as one text.
		assertEquals(String.join("\n", Arrays.asList(
				line("BUSY", "HealthCheckName", "Connection", "Result", "Passed"),
				line("BUSY", "HealthCheckName", "Configuration", "Result", "Passed", "DB Processes", "3",
						"File I/O", "NA", "Log Mode", "NOTACTIVE", "Password Lifetime", "NO",
						"Warning", "Current(3) PreStart Job of QZDASOINIT is lesser than Peak Value(10)\nJournal mode not set to ACTIVE"),
				// Without a manifest, the schemas that exist are listed, as the database returns them.
				line("BUSY", "HealthCheckName", "Schema Deployment", "Result", "Passed",
						"Schemas", "[COPD920, DD920, OL920, PRODCTL, PRODDTA, SVM920, SY920]"),
				line("BUSY", "HealthCheckName", "E1 User Account", "Result", "Passed",
						"Warning", "Account status for JDE is Disabled. Status is *DISABLED"))),
				String.join("\n", run(targets, "BUSY")));
	}

	@Test
	public void userNotMappedFails() throws Exception {
		target(targets, "UNMAPPED", "db2db", "jdbc:ibmi-standin:ibmi-unmapped.sql", "SHARED", "install");
		// Index 3 is the fourth printed line, the E1 User Account result, because each of the
		// three earlier checks prints exactly one line here.
		assertEquals(line("UNMAPPED", "HealthCheckName", "E1 User Account", "Result", "Failed",
				"Message", "User JDE is not an E1 user."), run(targets, "UNMAPPED").get(3));
	}
}
