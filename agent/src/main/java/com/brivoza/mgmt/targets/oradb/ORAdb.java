package com.brivoza.mgmt.targets.oradb;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * An Oracle database target, made from its instance name and its target.properties (url, user,
 * password and schemaFlags, the names of the flags that are set, comma-separated).
 */
public class ORAdb {

	private static Logger logger = Logger.getLogger("com.brivoza.mgmt.targets.oradb.ORAdb");
	private String instanceName = null;
	private Properties props = null;

	public ORAdb(String instanceName, Properties props){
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
		logger.fine("ORAdb:getDBConnection -  Connecting to "+props.getProperty("url"));
		return DriverManager.getConnection(props.getProperty("url"), props.getProperty("user"), props.getProperty("password"));
	}
}
