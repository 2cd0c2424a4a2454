package com.brivoza.mgmt.targets.db2db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * An IBM i DB2 target, made from its instance name and its target.properties (url, user,
 * password and schemaFlags, the names of the flags that are set, comma-separated).
 */
public class DB2db {

	private static Logger logger = Logger.getLogger("com.brivoza.mgmt.targets.db2db.DB2db");
	private String instanceName = null;
	private Properties props = null;

	public DB2db(String instanceName, Properties props){
		this.instanceName = instanceName;
		this.props = props;
	}

	public String getInstanceName(){
		return instanceName;
	}

	/**
	 * The flags named in schemaFlags, in that order, each set to true.
	 */
	public Map<String,Boolean> getSchemaFlags(){
		Map<String,Boolean> flagMap = new LinkedHashMap<>();
		for(String flag:props.getProperty("schemaFlags", "").split(",")){
			if(!flag.trim().isEmpty()) flagMap.put(flag.trim(), Boolean.TRUE);
		}
		return flagMap;
	}

	/**
	 * Opens a new connection on each call.
	 */
	public Connection getDBConnection() throws SQLException{
		logger.fine("DB2db:getDBConnection -  Connecting to "+props.getProperty("url"));
		return DriverManager.getConnection(props.getProperty("url"), props.getProperty("user"), props.getProperty("password"));
	}

	/**
	 * Returns "current:peak" of the prestart job entry of the program in the subsystem, or null
	 * when there is none. Reads them over a connection of its own.
	 */
	public String getPreStartJobCurrentAndPeakValue(String subsystem, String program) throws SQLException{
		String sql = "SELECT CURRENT_JOBS, PEAK_JOBS FROM TABLE(QSYS2.PRESTART_JOB_STATISTICS(SUBSYSTEM_NAME => ?, PRESTART_JOB_PROGRAM_LIBRARY => 'QSYS', PRESTART_JOB_PROGRAM => ?)) X";
		logger.fine("DB2db:getPreStartJobCurrentAndPeakValue -  Getting prestart job "+program+" of subsystem "+subsystem);
		try(Connection con = getDBConnection(); PreparedStatement stmt = con.prepareStatement(sql)){
			stmt.setString(1, subsystem);
			stmt.setString(2, program);
			try(ResultSet rs = stmt.executeQuery()){
				return rs.next() ? rs.getInt(1)+":"+rs.getInt(2) : null;
			}
		}
	}
}
