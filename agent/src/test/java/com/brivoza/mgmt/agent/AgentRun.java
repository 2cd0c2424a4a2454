package com.brivoza.mgmt.agent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Test helper: registers targets in a folder and runs the agent's start on them, as a person
 * would, returning the lines it prints.
 */
public class AgentRun {

	/** Writes targets/instance/target.properties, and the manifest of version 920 in manifestDir when it isn't null. */
	public static void target(File targets, String instance, String type, String url, String schemaFlags, String manifestDir) throws IOException {
		File dir = new File(targets, instance);
		Properties props = new Properties();
		props.setProperty("type", type);
		props.setProperty("url", url);
		props.setProperty("user", "jde");
		props.setProperty("password", "test");
		props.setProperty("schemaFlags", schemaFlags);
		dir.mkdirs();
		try (OutputStream out = new FileOutputStream(new File(dir, "target.properties"))) {
			props.store(out, null);
		}
		if (manifestDir != null) {
			File manifest = new File(new File(dir, manifestDir), "scf-manifest.xml");
			manifest.getParentFile().mkdirs();
			Files.write(manifest.toPath(), "<scf-manifest version=\"920\"/>".getBytes(StandardCharsets.UTF_8));
		}
	}

	public static List<String> run(File targets, String... instances) {
		String[] args = new String[instances.length + 1];
		args[0] = targets.getPath();
		System.arraycopy(instances, 0, args, 1, instances.length);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(bytes, true));
		try {
			E1Agent.main(args);
		} finally {
			System.setOut(out);
		}
		return Arrays.asList(new String(bytes.toByteArray()).split("\\R"));
	}

	/** The line the agent prints for one result: the instance, then the map's keys and values in order. */
	public static String line(String instance, String... keysAndValues) {
		TreeMap<String, String> map = new TreeMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) map.put(keysAndValues[i], keysAndValues[i + 1]);
		return instance + " " + map;
	}
}
