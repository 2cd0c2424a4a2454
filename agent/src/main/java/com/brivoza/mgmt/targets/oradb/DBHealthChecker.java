/*
 * Runs a fixed series of health checks against an Oracle database target and returns one result
 * map per check. Each map holds HealthCheckName, a Result of "Passed" or "Failed", and may hold
 * Message, Warning and detail entries. check opens a connection through the ORAdb given to
 * setORAdb and reads the schema version from the instance's scf-manifest.xml. It then runs the
 * configuration and schema deployment checks, and runs the E1 user account check only when a
 * shared schema was detected. The fields conn, appVersion and isShared carry state between these
 * steps, so the order of calls inside check matters.
 */
package com.brivoza.mgmt.targets.oradb;

import com.brivoza.mgmt.HealthChecker;
import com.brivoza.mgmt.agent.E1Agent;
import com.brivoza.mgmt.agent.E1AgentUtils;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class to perform checks in the ORADB Target
 */
public class DBHealthChecker extends HealthChecker{
	
	private static Logger logger = Logger.getLogger("com.brivoza.mgmt.targets.oradb.DBHealthChecker");
	/**
	 * Must be set through setORAdb before check runs, since getDBConnection, getAppVersion and
	 * getDeploySchemas all dereference it.
	 */
	private ORAdb oradb = null;
	/**
	 * Filled by getDBConnection and left null when connecting fails; the checks that follow test
	 * for null and report "DB connection not available" instead of querying.
	 */
	private Connection conn = null;
	/**
	 * Set to true only inside getSchemaDeployment; check reads it afterwards to decide whether the
	 * E1 user account check runs.
	 */
	private boolean isShared = false;
	/**
	 * Assigned from getAppVersion at the start of each check and used to build versioned schema
	 * names, e.g. "SY" + "920" gives "SY920".
	 */
	private String appVersion = null;

	
	private ORAdb getORAdb(){
		return oradb;
	}
	
	public void setORAdb(ORAdb oradb){
		this.oradb = oradb;
	}
	
	/**
	 * Looks up which schema owns F98OWSEC in dba_all_tables; if several rows come back the last
	 * one read wins, and on no rows or an SQLException (logged, not thrown) the result is null.
	 */
	private String getF98OWSECObjectOwner(Connection conn){
		Statement stmt = null;
		ResultSet rs = null;
		String owner = null;
		try{
			logger.fine("DBHealthChecker:getF98OWSECObjectOwner -  Getting OWNER of table F98OWSEC");
			String sql = "select owner from dba_all_tables where table_name = 'F98OWSEC'";
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			while(rs.next()){
				owner = rs.getString(1);
				logger.fine("DBHealthChecker:getF98OWSECObjectOwner -  OWNER of table F98OWSEC is "+owner );
			}
		}catch(SQLException e){
			logger.severe("DBHealthChecker:getF98OWSECObjectOwner :: Unable to get owner of table F98OWSEC:: "+e.getMessage());
		}finally{
			// Each close has its own try so a failure closing the result set still lets the
			// statement be closed.
			try{
				if(rs != null) rs.close();
			}catch(Exception e){
				logger.severe("DBHealthChecker.getF98OWSECObjectOwner : Unable to close resultset : "+e.getMessage());
			}
			try{
				if(stmt != null) stmt.close();
			}catch(Exception e){
				logger.severe("DBHealthChecker.getF98OWSECObjectOwner : Unable to close statement : "+e.getMessage());
			}
			
		}
		return owner;
	}
	
	/**
	 * Writes the outcome into the caller's map: a missing user fails, OPEN passes, EXPIRED(GRACE)
	 * passes with a Warning, and any other status such as LOCKED fails with the status in Message.
	 */
	private void getDBUserAccountStatus(Map<String, String> resultMap, Connection conn, String user){
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		
		
		try{
			logger.fine("DBHealthChecker:getDBUserAccountStatus -  Getting account status for user "+user);
			String sql = "select account_status from dba_users where username = ?";
			stmt = conn.prepareStatement(sql);
			// The user name is bound as a parameter rather than concatenated into the SQL text.
			stmt.setString(1, user);
			rs = stmt.executeQuery();
			
			if(!rs.next()){
				logger.fine("DBHealthChecker:getDBUserAccountStatus -  User "+user+" does not exist.");
				resultMap.put("Result", "Failed");
				resultMap.put("Message","User "+user+" does not exist.");
			}else{
				String accStatus = rs.getString(1);
				logger.fine("DBHealthChecker:getDBUserAccountStatus -  Account status for user "+user+" is "+accStatus);
				if(accStatus.equalsIgnoreCase("OPEN")){
					resultMap.put("Result", "Passed");
				}else if (accStatus.equalsIgnoreCase("EXPIRED(GRACE)")){
					resultMap.put("Result", "Passed");
					resultMap.put("Warning","Account status for "+user+" is about to expire. Status is "+accStatus);
				}else{
					resultMap.put("Result", "Failed");
					resultMap.put("Message","Account status for "+user+" is "+accStatus);
				}
			}
			
			
		}catch(SQLException e){
			resultMap.put("Result", "Failed");
			resultMap.put("Message","Unable to get user account status for user "+user);
			logger.severe("DBHealthChecker:getDBUserAccountStatus Unable to get E1 User account status for user :: "+user+e.getMessage());
		}finally{
			try{
				if(rs != null) rs.close();
			}catch(Exception e){
				logger.severe("DBHealthChecker.getDBUserAccountStatus : Unable to close resultset : "+e.getMessage());
			}
			try{
				if(stmt != null) stmt.close();
			}catch(Exception e){
				logger.severe("DBHealthChecker.getDBUserAccountStatus : Unable to close statement : "+e.getMessage());
			}
			
		}
		
	}
	
	/**
	 * Reads the PASSWORD_LIFE_TIME limit of JDEPROFILE; no row fails, while a non-UNLIMITED value
	 * only adds a Warning and leaves Result untouched, e.g. "180" gives "Password profile lifetime
	 * is  set to 180. Recommended value UNLIMITED".
	 */
	private void getPwdProfileInfo(Map<String, String> resultMap, Connection conn){
		Statement stmt = null;
		ResultSet rs = null;
		
		try{
			logger.fine("DBHealthChecker:getPwdProfileInfo -  Getting Password profile information");
			String sql = "select limit from dba_profiles where profile='JDEPROFILE' and resource_name='PASSWORD_LIFE_TIME'";
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			
			if(!rs.next()){
				logger.fine("DBHealthChecker:getPwdProfileInfo -  PASSWORD_LIFE_TIME parameter is not set");
				resultMap.put("Result", "Failed");
				resultMap.put("Message", "PASSWORD_LIFE_TIME is not set in profile JDEPROFILE.");
			}else{
				String pwd_life_time = rs.getString(1);
				logger.fine("DBHealthChecker:getPwdProfileInfo -  PASSWORD_LIFE_TIME is set to "+pwd_life_time);
				resultMap.put("Password Lifetime", pwd_life_time);
				// A row can exist with a null limit, so null is tested before equalsIgnoreCase to
				// avoid dereferencing it.
				if(pwd_life_time == null){
					resultMap.put("Warning", "Password profile lifetime is not set. Recommended value UNLIMITED");
				}else if(!pwd_life_time.equalsIgnoreCase("UNLIMITED")){
					resultMap.put("Warning", "Password profile lifetime is  set to "+pwd_life_time+". Recommended value UNLIMITED");
				}
			}
			
		}catch(SQLException e){
			resultMap.put("Result", "Failed");
			resultMap.put("Message","Unable to get password profile info");
			logger.severe("DBHealthChecker:getPwdProfileInfo Unable to get Password profile info :: "+e.getMessage());
		}finally{
			try{
				if(rs != null) rs.close();
			}catch(Exception e){
				logger.severe("DBHealthChecker.getPwdProfileInfo : Unable to close resultset : "+e.getMessage());
			}
			try{
				if(stmt != null) stmt.close();
			}catch(Exception e){
				logger.severe("DBHealthChecker.getPwdProfileInfo : Unable to close statement : "+e.getMessage());
			}
			
		}
	}
	
	/**
	 * v$database has one row; the mode is recorded under "Log Mode" and any value other than
	 * ARCHIVELOG adds a Warning without failing the check.
	 */
	private void getLogMode(Map<String, String> resultMap, Connection conn){
		Statement stmt = null;
		ResultSet rs = null;
		
		try{
			logger.fine("DBHealthChecker:getLogMode -  Getting databaselog mode");
			String sql = "select log_mode from v$database";
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			
			while(rs.next()){
				String log_mode = rs.getString(1);
				logger.fine("DBHealthChecker:getLogMode -  Database log mode is set to "+log_mode);
				resultMap.put("Log Mode", log_mode);
				if(!log_mode.equalsIgnoreCase("ARCHIVELOG")){
					resultMap.put("Warning", "ARCHIVELOG mode is not enabled");
				}
			}
			
		}catch(SQLException e){
			resultMap.put("Result", "Failed");
			resultMap.put("Message","Unable to get database archive log mode");
			logger.severe("DBHealthChecker:getLogMode Unable to get database Log Mode :: "+e.getMessage());
		}finally{
			try{
				if(rs != null) rs.close();
			}catch(Exception e){
				logger.severe("DBHealthChecker.getLogMode : Unable to close resultset : "+e.getMessage());
			}
			try{
				if(stmt != null) stmt.close();
			}catch(Exception e){
				logger.severe("DBHealthChecker.getLogMode : Unable to close statement : "+e.getMessage());
			}
			
		}
	}
	
	
	/**
	 * Resolves the F98OWSEC owner first, then passes only when the first matching row's SCSECUSR,
	 * trimmed and compared case-insensitively, equals the given user.
	 */
	private void getE1UserMapping(Map<String, String> resultMap, Connection conn, String user){
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try{
			logger.fine("DBHealthChecker:getE1UserMapping -  Checking if user "+user+" is an E1 user");
			String f98OWSECObjectOwner = getF98OWSECObjectOwner(conn);
			// The owner is concatenated into the SQL because a schema prefix cannot be bound as a
			// parameter; only SCUSER is bound.
			String sql = "select SCSECUSR from "+f98OWSECObjectOwner+".F98OWSEC where SCUSER = ? and SCSECF1 = ' '"; 
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, user);
			rs = stmt.executeQuery();
			
			if(!rs.next()){
				logger.fine("DBHealthChecker:getE1UserMapping -  User "+user+" is not an E1 user");
				resultMap.put("Result", "Failed");
				resultMap.put("Message","User "+user+" is not an E1 user.");
			}else{
				String e1_user_mapping = rs.getString(1);
				// trim is needed because the column value can carry trailing blanks, e.g. "JDE   "
				// still matches "JDE".
				if(e1_user_mapping.trim().equalsIgnoreCase(user)){
					resultMap.put("Result", "Passed");
				}else{
					resultMap.put("Result", "Failed");
				}
			}
		}catch(SQLException e){
			resultMap.put("Result", "Failed");
			resultMap.put("Message","Unable to get user mapping info for user "+user);
			logger.severe("DBHealthChecker:getE1UserMapping Unable to get user mapping info:: "+e.getMessage());
		}finally{
			try{
				if(rs != null) rs.close();
			}catch(Exception e){
				logger.severe("DBHealthChecker.getE1UserMapping : Unable to close resultset : "+e.getMessage());
			}
			try{
				if(stmt != null) stmt.close();
			}catch(Exception e){
				logger.severe("DBHealthChecker.getE1UserMapping : Unable to close statement : "+e.getMessage());
			}
			
		}
		
	}
	
	/**
	 * Builds its own result map; both preconditions are tested and, when both fail, the app
	 * version message overwrites the connection message.
	 */
	private Map<String, String> getSchemaDeployment(Connection conn){
		Statement stmt = null;
		ResultSet rs = null;
		Map <String, String> resultMap = new HashMap<>();
		List<String> defaultTableSpaceList = new ArrayList<>();
		
		resultMap.put("HealthCheckName", "Schema Deployment");
		
		if(conn == null){
			resultMap.put("Result","Failed");
			resultMap.put("Message","DB connection not available");			
		}
		if(appVersion == null){
			resultMap.put("Result","Failed");
			resultMap.put("Message","App version of DB component not found");
		}
		
		// The query runs only when neither precondition failed, so conn and appVersion are
		// non-null from here on.
		if(!Objects.equals(resultMap.get("Result"), "Failed")){
			try{
				logger.fine("DBHealthChecker:getSchemaDeployment -  Getting schema deployment status");
				// Users whose default tablespace is outside USERS, SYSTEM and SYSAUX are taken to
				// be deployed schemas.
				String sql = "select username from dba_users where default_tablespace not in ('USERS', 'SYSTEM','SYSAUX')";
				stmt = conn.createStatement();	
				rs = stmt.executeQuery(sql);
				while(rs.next())defaultTableSpaceList.add(rs.getString(1));				
				List<String> deployedSchemasList = getDeploySchemas();
				// With schema flags set, every expected schema must appear in the query result;
				// otherwise the branches below fall back to reporting whatever was found.
				if(deployedSchemasList.size() > 0 && appVersion != null){
					for(String schema:deployedSchemasList){
						// isShared is set before the existence test, so an expected SY schema
						// counts as shared even if it turns out missing; schemas after a break are
						// not examined.
						if(schema.equalsIgnoreCase("SY"+appVersion))isShared = true;
						// List.contains is case-sensitive, so expected names must match the case
						// returned by dba_users.
						if(!defaultTableSpaceList.contains(schema)){
							logger.severe("DBHealthChecker:getSchemaDeployment -  Schema "+schema+" does not exist");
							resultMap.put("Result", "Failed");
							resultMap.put("Message", "Schema "+schema+" does not exist");							
							// Stops at the first missing schema, so Message names only that one.
							break;							
						}					
					}
					if(!Objects.equals(resultMap.get("Result"), "Failed")){						
						resultMap.put("Schemas",deployedSchemasList.toString());
						resultMap.put("Result", "Passed");
					}
				}else if(defaultTableSpaceList.size() > 0){
					for(String schema:defaultTableSpaceList){
						if(schema.startsWith("SY"))isShared = true;
					}
					resultMap.put("Schemas",defaultTableSpaceList.toString());
					resultMap.put("Result", "Passed");
				}else{
					logger.fine("DBHealthChecker:getSchemaDeployment -  No schemas deployed in database");
					resultMap.put("Result", "Failed");
					resultMap.put("Message", "No schemas deployed");
				}
				

			}catch(SQLException e){
				logger.severe("DBHealthChecker.getSchemaDeployment : Exception getting schema deployment details : "+e.getMessage());
				resultMap.put("Result","Failed");
				resultMap.put("Message", "Unable to get schema deployment details");				
			}finally{
				try{
					if(rs != null) rs.close();
				}catch(Exception e){
					logger.severe("DBHealthChecker.getSchemaDeployment : Unable to close resultset : "+e.getMessage());
				}
				try{
					if(stmt != null) stmt.close();
				}catch(Exception e){
					logger.severe("DBHealthChecker.getSchemaDeployment : Unable to close statement : "+e.getMessage());
				}
				
			}
		}
		return resultMap;		
	}
	
	
	
	
	private String getAppVersion(){
		logger.fine("DBHealthChecker:getAppVersion -  Getting app version of DB schemas");
		// This local shadows the field; check stores the returned value into the field.
		String appVersion = null; 
		String instanceDirPath = E1Agent.getAgent().getTargetsDirectory().getAbsolutePath()+File.separatorChar+oradb.getInstanceName();
		String scfFilePath = instanceDirPath+File.separatorChar+"scf-manifest.xml";
		Object retObj = E1AgentUtils.extractXMLValue(scfFilePath, "/scf-manifest/@version", "java.lang.String", null);
		if (retObj != null){
			appVersion = (String) retObj;
			logger.fine("DBHealthChecker:getAppVersion -  App version of DB schemas is "+appVersion );
		}else{
			logger.fine("DBHealthChecker:getAppVersion -  App version of DB schemas not found. The DB instance might have been just registered.");
		}
		
		return appVersion;
	}
	
	/**
	 * Maps each schema flag set to true onto fixed schema names, e.g. with appVersion "920", CRP
	 * gives PY920, CRPDTA and CRPCTL; keys match case-insensitively and unknown keys add nothing.
	 */
	private List<String> getDeploySchemas(){ 
		List<String> deploySchemaList = new ArrayList<>();
		Map <String,Boolean> flagMap = oradb.getSchemaFlags();		
		// The list order follows the key iteration order of the map returned by getSchemaFlags,
		// which decides which missing schema getSchemaDeployment reports first.
		for (String key:flagMap.keySet()){
			if(flagMap.get(key)){
				if(key.equalsIgnoreCase("SHARED")){
					deploySchemaList.add("SY"+appVersion);
					deploySchemaList.add("SVM"+appVersion);
					deploySchemaList.add("OL"+appVersion);
					deploySchemaList.add("DD"+appVersion);
				}else if(key.equalsIgnoreCase("DEV")){
					deploySchemaList.add("DV"+appVersion);
					deploySchemaList.add("TESTDTA");
					deploySchemaList.add("TESTCTL");
				}else if(key.equalsIgnoreCase("PROD")){
					deploySchemaList.add("PD"+appVersion);
					deploySchemaList.add("PRODDTA");
					deploySchemaList.add("PRODCTL");
				}else if(key.equalsIgnoreCase("CRP")){
					deploySchemaList.add("PY"+appVersion);
					deploySchemaList.add("CRPDTA");
					deploySchemaList.add("CRPCTL");
				}else if(key.equalsIgnoreCase("PRIST")){
					deploySchemaList.add("PS"+appVersion);
					deploySchemaList.add("PS"+appVersion+"DTA");
					deploySchemaList.add("PS"+appVersion+"CTL");
				}else if(key.equalsIgnoreCase("RTE")){
					deploySchemaList.add("RTE_WLS");
				}
			}
		}
		
		return deploySchemaList;
	}
	
	/**
	 * Reads the processes parameter and records it under "DB Processes"; a value below 1500 adds a
	 * Warning but does not fail, e.g. 1000 warns while 1500 does not.
	 */
	private void checkDBProcesses(Map<String, String> resultMap, Connection conn){
		Statement stmt = null;
		ResultSet rs = null;
		
		String sql = "select value from v$parameter where name = 'processes'";
		try{
			logger.fine("DBHealthChecker:checkDBProcesses -  Checking no of DB processes");
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);	

			while(rs.next()){
				int dbProcesses = rs.getInt(1);
				logger.fine("DBHealthChecker:checkDBProcesses -  Number of DB processes is "+dbProcesses);
				resultMap.put("DB Processes", Integer.toString(dbProcesses));
				if(dbProcesses < 1500) {
					resultMap.put("Warning", "No of DB processes set to "+dbProcesses+". Recommended value 1500 or above");					
				}
			}

		}catch(SQLException e){
			logger.severe("DBHealthChecker.checkDBProcesses : Exception checking no of DB processes : "+e.getMessage());
			resultMap.put("Result","Failed");
			resultMap.put("Message", "Unable to check DB processes");
		}finally{
			try{
				if(rs != null) rs.close();
			}catch(Exception e){
				logger.severe("DBHealthChecker.checkDBProcesses : Unable to close resultset : "+e.getMessage());
			}
			try{
				if(stmt != null) stmt.close();
			}catch(Exception e){
				logger.severe("DBHealthChecker.checkDBProcesses : Unable to close statement : "+e.getMessage());
			}
			
		}
		
	}

	/**
	 * Reads filesystemio_options into "File I/O" and warns when it is null or anything other than
	 * SETALL, case-insensitively; the check itself still passes.
	 */
	private void checkFileSystemIO(Map<String, String> resultMap, Connection conn){
		Statement stmt = null;
		ResultSet rs = null;
		
		String sql = "select value from v$parameter where name = 'filesystemio_options'";
		try{
			logger.fine("DBHealthChecker:checkFileSystemIO -  Checking File System I/O options of DB");
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);	

			while(rs.next()){
				String ioOptions = rs.getString(1);
				resultMap.put("File I/O", ioOptions);
				logger.fine("DBHealthChecker:checkFileSystemIO -  File System I/O options of DB is set to "+ioOptions);
				
				if(ioOptions == null) {
					resultMap.put("Warning", "File I/O option is set to NULL. Recommended value SETALL");					
				}else if(!ioOptions.equalsIgnoreCase("SETALL")){
					resultMap.put("Warning", "File I/O option set to "+ioOptions+". Recommended value SETALL");
				}
			}

		}catch(SQLException e){
			logger.severe("DBHealthChecker.checkFileSystemIO : Exception getting File System I/O options of DB : "+e.getMessage());
			resultMap.put("Result","Failed");
			resultMap.put("Message", "Unable to get file system I/O option");
		}finally{
			try{
				if(rs != null) rs.close();
			}catch(Exception e){
				logger.severe("DBHealthChecker.checkFileSystemIO : Unable to close resultset : "+e.getMessage());
			}
			try{
				if(stmt != null) stmt.close();
			}catch(Exception e){
				logger.severe("DBHealthChecker.checkFileSystemIO : Unable to close statement : "+e.getMessage());
			}
			
		}
			
	}
	
	
	/**
	 * Stores the connection in the field conn for the later checks; on any exception conn is reset
	 * to null and the check fails.
	 */
	private Map<String, String> getDBConnection(){
		Map <String, String> resultMap = new HashMap<>();
		resultMap.put("HealthCheckName", "Connection");
		
		try{
			logger.fine("DBHealthChecker:getDBConnection -  Getting DB connection");
			conn = getORAdb().getDBConnection();
			logger.fine("DBHealthChecker:getDBConnection -  DB connection is obtained");
			resultMap.put("Result","Passed");
		}catch(Exception e){			
			logger.severe("DBHealthChecker.getDBConnection : Exception getting DB Connection : "+e.getMessage());
			conn = null;
			resultMap.put("Result", "Failed");
			resultMap.put("Message", "Unable to establish DB Connection");
			// An "IO Error" or ORA-12514 text in the exception message replaces the generic
			// message with the listener message.
			if (e.getMessage().contains("IO Error") || e.getMessage().contains("ORA-12514") ){
				logger.fine("DBHealthChecker:getDBConnection -  DB listener not started");
				resultMap.put("Result", "Failed");
				resultMap.put("Message", "DB listener not started");
			}			
		}
		return resultMap;
	}
	
	/**
	 * Runs four sub-checks in order, each skipped once an earlier one set Result to Failed;
	 * because the sub-checks write the same "Warning" key, only the last warning raised survives.
	 */
	private Map<String, String> getConfiguration(Connection conn){
		Map <String, String> resultMap = new HashMap<>();
		resultMap.put("HealthCheckName", "Configuration");
		
		if(conn == null){
			resultMap.put("Result","Failed");
			resultMap.put("Message","DB connection not available");			
		}
		
		if(!Objects.equals(resultMap.get("Result"), "Failed")) this.checkDBProcesses(resultMap, conn);
		if(!Objects.equals(resultMap.get("Result"), "Failed")) this.checkFileSystemIO(resultMap, conn);
		if(!Objects.equals(resultMap.get("Result"), "Failed")) this.getLogMode(resultMap, conn);
		if(!Objects.equals(resultMap.get("Result"), "Failed")) this.getPwdProfileInfo(resultMap, conn);
		// None of the sub-checks set Passed themselves, so Result is set here when no failure
		// occurred.
		if(!Objects.equals(resultMap.get("Result"), "Failed")) resultMap.put("Result", "Passed");
		return resultMap;
		
	}
	
	/**
	 * The mapping check must pass before the account status is read; getDBUserAccountStatus then
	 * replaces Result with its own outcome.
	 */
	private Map<String, String> getE1UserAccount(Connection conn, String user){
		Map <String, String> resultMap = new HashMap<>();
		resultMap.put("HealthCheckName", "E1 User Account");
		
		if(conn == null){
			resultMap.put("Result","Failed");
			resultMap.put("Message","DB connection not available");			
		}
		if(appVersion == null){
			resultMap.put("Result","Failed");
			resultMap.put("Message","App version of DB component not found");
		}
				
		
		if(!Objects.equals(resultMap.get("Result"), "Failed")) this.getE1UserMapping(resultMap, conn, user);
		if(!Objects.equals(resultMap.get("Result"), "Failed")) this.getDBUserAccountStatus(resultMap, conn, user);
		
		
		return resultMap;
		
	}
	

	
	@Override
	public List<Map<String,String>> check(String instanceId, String instanceType, String checkLevel) {
		List<Map <String, String>> resultList = new ArrayList<>();
		logger.log(Level.FINE, "DBHealthChecker's Check Method is invoked");
		try{
			logger.log(Level.FINE, "DBHealthChecker -  About to Invoke getDBConnection");
			// The connection result is added even when it failed; the checks after it then each
			// report that no connection is available.
			resultList.add(getDBConnection());
			logger.log(Level.FINE, "DBHealthChecker -  getDBConnection Completed");
			
			logger.log(Level.SEVERE, "DBHealthChecker -  getting App Version");
			appVersion = getAppVersion();
			logger.log(Level.SEVERE, "DBHealthChecker -  got App Version");
			
			logger.log(Level.FINE, "DBHealthChecker -  About to Invoke getConfiguration");
			resultList.add(getConfiguration(conn));
			logger.log(Level.FINE, "DBHealthChecker -  getConfiguration Completed");
			
			logger.log(Level.FINE, "DBHealthChecker -  About to Invoke getSchemaDeployment");
			resultList.add(getSchemaDeployment(conn));
			logger.log(Level.FINE, "DBHealthChecker -  getSchemaDeployment Invoke Completed");
			
			if(isShared){
				logger.log(Level.FINE, "DBHealthChecker -  About to Invoke getE1UserAccount");
				// The E1 account check always uses the fixed user "JDE".
				resultList.add(getE1UserAccount(conn,"JDE"));			
				logger.log(Level.FINE, "DBHealthChecker -  getE1UserAccount Completed");
			}
			
		} catch (Exception e) {

			// Any unexpected exception is logged with its full stack trace, and the results
			// gathered so far are still returned.
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			String error = errors.toString();
			logger.severe("DBHealthChecker caught Exception:: "+e+"\n "+error);

		}finally{
			try{
				// Closed in finally so every run releases its connection; the next call to check
				// opens a new one through getDBConnection.
				if (conn != null)conn.close();
			}catch(SQLException e){
				StringWriter errors = new StringWriter();
				e.printStackTrace(new PrintWriter(errors));
				String error = errors.toString();
				logger.severe("DBHealthChecker: Unable to close DB HealthCheck connection:: "+e+"\n "+error);
			}
			
		}
		return resultList;
	}

}
