/*
 * Stand-in for the IBM i server's JDBC driver (jt400, jdbc:as400: urls): a java.sql.Driver for
 * urls jdbc:ibmi-standin:<seed>.sql. It opens an in-memory HSQLDB database with DB2 syntax named
 * after the url, runs the seed script (a classpath resource) the first time that url connects in
 * the JVM, and hands every SQL string on with IBM i's named arguments (NAME => value) removed,
 * since HSQLDB takes only positional ones.
 */
package com.brivoza.mgmt.stubs;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class IbmiStandInDriver implements Driver {

	private static final String PREFIX = "jdbc:ibmi-standin:";
	private static final Pattern NAMED_ARGUMENT = Pattern.compile("\\b[A-Za-z_][A-Za-z0-9_]*\\s*=>\\s*");
	private static final Set<String> seeded = new HashSet<>();

	static {
		try {
			DriverManager.registerDriver(new IbmiStandInDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) return null;
		String seed = url.substring(PREFIX.length());
		Connection con = DriverManager.getConnection("jdbc:hsqldb:mem:" + seed.replaceAll("\\W", "_") + ";sql.syntax_db2=true", "SA", "");
		synchronized (seeded) {
			if (seeded.add(url)) runScript(con, seed);
		}
		return (Connection) rewriting(con, Connection.class);
	}

	private static void runScript(Connection con, String seed) throws SQLException {
		InputStream in = IbmiStandInDriver.class.getResourceAsStream("/" + seed);
		if (in == null) throw new SQLException("Seed script " + seed + " not found");
		try (Scanner statements = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter(";\\s*(\\r?\\n|$)");
				Statement stmt = con.createStatement()) {
			while (statements.hasNext()) {
				String sql = statements.next().replaceAll("(?m)^\\s*--.*$", "").trim();
				if (!sql.isEmpty()) stmt.execute(sql);
			}
		}
	}

	/** Wraps a Connection or Statement so that the SQL it is handed loses its argument names. */
	private static Object rewriting(Object target, Class<?> type) {
		return Proxy.newProxyInstance(IbmiStandInDriver.class.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			String name = method.getName();
			if (args != null && args.length > 0 && args[0] instanceof String
					&& (name.startsWith("prepare") || name.startsWith("execute") || name.equals("addBatch") || name.equals("nativeSQL"))) {
				args[0] = NAMED_ARGUMENT.matcher((String) args[0]).replaceAll("");
			}
			Object result;
			try {
				result = method.invoke(target, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
			return method.getReturnType() == Statement.class ? rewriting(result, Statement.class) : result;
		});
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
