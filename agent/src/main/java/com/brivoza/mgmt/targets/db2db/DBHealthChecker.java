/*
 * Runs a series of health checks against a DB2 database reached through a DB2db target and returns
 * one result map per check, each holding a HealthCheckName with Result, Message, Warning and
 * detail keys. check opens a connection into the iHcCon field, then runs the connection,
 * configuration and schema deployment checks in that order, and runs the E1 user account check
 * only when a shared schema was found; it closes the connection at the end. Sub-checks write into
 * a map they are given, and the caller skips later sub-checks once Result is "Failed". Expected
 * schemas come from the DB2db schema flags and a version read from the instance's install
 * manifest, and the schema check's isShared flag decides whether the user check runs.
 */
package com.brivoza.mgmt.targets.db2db;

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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBHealthChecker extends HealthChecker {
    /**
     * Static, so one logger serves all instances; progress goes out at FINE and failures at
     * SEVERE.
     */
    private static Logger logger = Logger.getLogger("com.brivoza.mgmt.targets.db2db.DBHealthChecker");
    /**
     * Connection opened by getDBConnection and passed to every query check during one check run;
     * it is null when opening failed, which is how check knows to skip the remaining checks, and
     * check closes it in its finally block.
     */
    private Connection iHcCon = null;
    /**
     * Target that supplies connections, schema flags, the instance name and prestart job figures;
     * setDB2db must be called before check, because getDBConnection, getAppVersion,
     * getDeploySchemas and checkDBProcesses all dereference it.
     */
    private DB2db db2db = null;
    /**
     * Set to true by getSchemaDeployment when a SY-prefixed shared schema is expected or present;
     * check reads it afterwards to decide whether to run the E1 user account check, so the schema
     * check must run first.
     */
    private boolean isShared = false;

    /**
     * Empty constructor; the target is supplied later through setDB2db.
     */
    public DBHealthChecker() {

    }

    private DB2db getDB2db() {
        return db2db;
    }

    public void setDB2db(DB2db aDB2db) {
        this.db2db =  aDB2db;
    }
    
    
    /**
     * Finds the schema that owns F98OWSEC by querying the SYSIBM.TABLES catalog; if several
     * schemas hold a table of that name, the loop keeps the last row returned. The result stays
     * null when no row matches or the query throws, since the SQLException is only logged.
     */
    private String getF98OWSECObjectOwner(Connection aCon) {
		String owner = null;
		String sql = null;

		Statement stmt = null;
		ResultSet rs = null;

		try {
			logger.fine("DBHealthChecker:getF98OWSECObjectOwner -  Getting OWNER of table F98OWSEC");
			
			sql = "SELECT TABLE_SCHEMA FROM SYSIBM.TABLES WHERE TABLE_NAME = 'F98OWSEC'";
			stmt = aCon.createStatement();
			rs = stmt.executeQuery(sql);

			while(rs.next()) {
				owner = rs.getString(1);
				logger.fine("DBHealthChecker:getF98OWSECObjectOwner -  OWNER of table F98OWSEC is '" + owner + "'");
			}
			
		} catch (SQLException sqlEx) {
			logger.severe("DBHealthChecker:getF98OWSECObjectOwner :: Unable to get owner of table F98OWSEC:: " + sqlEx.getMessage());
		}
        finally
        {
        	// The result set and statement are closed in separate try blocks, so a failure closing
        	// one still lets the other be closed.
        	try
        	{
        		if (rs!=null)
        			rs.close();
        	}
        	catch(Exception e)
        	{
        		logger.severe("DBHealthChecker.getF98OWSECObjectOwner : Unable to close resultset : "+e.getMessage());        		    
        	}
        	try
        	{
        		if (stmt!=null)
        			stmt.close();
        	}
        	catch(Exception e)
        	{
        		logger.severe("DBHealthChecker.getF98OWSECObjectOwner : Unable to close statement : "+e.getMessage());        		    
        	}        	
        }
		return owner;
	}

	/**
	 * Looks up the user's STATUS in QSYS2.USER_INFO with a bound parameter and records the outcome
	 * in aResult: a missing user, or any status other than *ENABLED or *DISABLED, gives Failed
	 * with a Message, and a query error gives Failed with a generic Message.
	 */
	private void getDBUserAccountStatus(Map<String,String> aResult, Connection aCon, String aUser) {
		String status = null;
		String sql = null;

		PreparedStatement prepStmt = null;
		ResultSet rs = null;

		try {
			logger.fine("DBHealthChecker:getDBUserAccountStatus -  Getting account status for user " + aUser);

			sql = "SELECT STATUS FROM QSYS2.USER_INFO WHERE AUTHORIZATION_NAME = ?";
			prepStmt = aCon.prepareStatement(sql);
			prepStmt.setString(1, aUser);
			rs = prepStmt.executeQuery();

			if (!rs.next()) {
				logger.fine("DBHealthChecker:getDBUserAccountStatus -  User " + aUser + " does not exist.");
				aResult.put("Result", "Failed");
				aResult.put("Message", "User " + aUser + " does not exist.");
			} else {
				// Status is trimmed before comparison, so a padded value such as "*ENABLED  "
				// still matches; the comparisons below also ignore case.
				status = rs.getString(1).trim();

				logger.fine("DBHealthChecker:getDBUserAccountStatus -  Account status for user " + aUser + "is " + status);

				if (status.equalsIgnoreCase("*ENABLED"))
					// Account is enabled
					aResult.put("Result", "Passed");
				else if (status.equalsIgnoreCase("*DISABLED")) {
					// Account is disabled
					aResult.put("Result", "Passed");
					// A disabled account still passes but carries a Warning; this put replaces any
					// earlier Warning value instead of appending to it as the configuration
					// sub-checks do.
					aResult.put("Warning", "Account status for " + aUser + " is Disabled. Status is " + status);
				} else {
					aResult.put("Result", "Failed");
					aResult.put("Message", "Account status for " + aUser + " is " + status);
				}
			}

		} catch (SQLException sqlEx) {
			aResult.put("Result", "Failed");
			aResult.put("Message", "Unable to get user account status for user " + aUser);
			logger.severe("DBHealthChecker:getDBUserAccountStatus Unable to get E1 User account status for user :: " + aUser + sqlEx.getMessage());
		}
        finally
        {
        	try
        	{
        		if (rs!=null)
        			rs.close();
        	}
        	catch(Exception e)
        	{
        		logger.severe("DBHealthChecker.getDBUserAccountStatus : Unable to close resultset : "+e.getMessage());        		    
        	}
        	try
        	{
        		if (prepStmt!=null)
        			prepStmt.close();
        	}
        	catch(Exception e)
        	{
        		logger.severe("DBHealthChecker.getDBUserAccountStatus : Unable to close statement : "+e.getMessage());        		    
        	}        	
        }
	}
	
	/**
	 * Reads SET_PASSWORD_TO_EXPIRE for the fixed users JDE, JDEADMIN and ONEWORLD and records it
	 * as Password Lifetime; Failed is set only when none of those users is found or the query
	 * throws, and otherwise Result is left for getConfiguration to decide.
	 */
	private void getPwdProfileInfo(Map<String,String> aResult, Connection aCon) {
		String pwdExpire = null;
		String user = null;
		String sql = null;

		Statement stmt = null;
		ResultSet rs = null;

		try {
			logger.fine("DBHealthChecker:getPwdProfileInfo -  Getting Getting Password profile information");
			
			sql = "SELECT AUTHORIZATION_NAME, SET_PASSWORD_TO_EXPIRE FROM QSYS2.USER_INFO WHERE AUTHORIZATION_NAME IN ('JDE', 'JDEADMIN', 'ONEWORLD')";
			stmt = aCon.createStatement();
			rs = stmt.executeQuery(sql);

			if (!rs.next()) {
				logger.fine("DBHealthChecker:getPwdProfileInfo -  PASSWORD_TO_EXPIRE parameter is not set for users JDE, ONEWORLD & JDEADMIN");
				aResult.put("Result", "Failed");
				aResult.put("Message", "PASSWORD_TO_EXPIRE parameter is not set for users JDE, ONEWORLD & JDEADMIN.");
			} else {
				// A do-while is used because the first row was already consumed by the rs.next()
				// test above.
				do {
					user = rs.getString(1);
					pwdExpire = rs.getString(2);

					logger.fine("DBHealthChecker:getPwdProfileInfo -  PASSWORD_TO_EXPIRE is set to " + pwdExpire + " for user " + user);

					// Each row writes the same key, so with several users the value from the last
					// row returned is what remains.
					aResult.put("Password Lifetime", pwdExpire);

					String pwdExpireWarning = "Password expire not set to NO for user " + user;
					// Only the exact value YES produces a warning, and each one is appended on a
					// new line after any Warning already in the map; with JDE and ONEWORLD both
					// set to YES the map ends with two warning lines after any earlier journal
					// warning.
					if (pwdExpire.equals("YES"))
						// Log a warning
						aResult.put("Warning", aResult.get("Warning") != null ? aResult.get("Warning") + "\n" + pwdExpireWarning : pwdExpireWarning);
				} while(rs.next());
			}
		} catch (SQLException sqlEx) {
			aResult.put("Result", "Failed");
			aResult.put("Message", "Unable to get password profile info");
			logger.severe("DBHealthChecker:getPwdProfileInfo Unable to get Password profile info :: " + sqlEx.getMessage());
		}
        finally
        {
        	try
        	{
        		if (rs!=null)
        			rs.close();
        	}
        	catch(Exception e)
        	{
        		logger.severe("DBHealthChecker.getLogMode : Unable to close resultset : "+e.getMessage());        		    
        	}
        	try
        	{
        		if (stmt!=null)
        			stmt.close();
        	}
        	catch(Exception e)
        	{
        		logger.severe("DBHealthChecker.getLogMode : Unable to close statement : "+e.getMessage());        		    
        	}        	
        }

	}	

	/**
	 * Reads the state of journal OW_JRNL in library OWJRNL from QSYS2.JOURNAL_INFO and stores it
	 * as Log Mode; a non-active journal adds a warning line but leaves Result untouched, and only
	 * a query error sets Failed.
	 */
	private void getLogMode(Map<String,String> aResult, Connection aCon) {
		String logMode = null;
		String sql = null;
		
		Statement stmt = null;
		ResultSet rs = null;

		try {
			logger.fine("DBHealthChecker:getLogMode -  Getting database journal mode");
			
			sql = "SELECT JOURNAL_STATE FROM QSYS2.JOURNAL_INFO WHERE JOURNAL_NAME = 'OW_JRNL' AND JOURNAL_LIBRARY = 'OWJRNL'";
			stmt = aCon.createStatement();
			rs = stmt.executeQuery(sql);

			while(rs.next()) {
				// The journal state (ACTIVE or *ACTIVE, else not) is reduced to two values. When no
				// journal row is found, no Log Mode key and no warning are added.
				logMode = rs.getString(1).trim().matches("\\*?ACTIVE") ? "ACTIVE":"NOTACTIVE";
				logger.fine("DBHealthChecker:getLogMode -  Database journal is set to " + logMode);
				aResult.put("Log Mode", logMode);

				String logModeWarning = "Journal mode not set to ACTIVE";
				if (!logMode.equalsIgnoreCase("ACTIVE"))
					// Log a warning
					aResult.put("Warning", aResult.get("Warning") != null ? aResult.get("Warning") + "\n" + logModeWarning : logModeWarning);
			}
		} catch (SQLException sqlEx) {
			aResult.put("Result", "Failed");
			aResult.put("Message", "Unable to get database journal log mode");
			logger.severe("DBHealthChecker:getLogMode Unable to get database Log Mode :: " + sqlEx.getMessage());
		}
        finally
        {
        	try
        	{
        		if (rs!=null)
        			rs.close();
        	}
        	catch(Exception e)
        	{
        		logger.severe("DBHealthChecker.getLogMode : Unable to close resultset : "+e.getMessage());        		    
        	}
        	try
        	{
        		if (stmt!=null)
        			stmt.close();
        	}
        	catch(Exception e)
        	{
        		logger.severe("DBHealthChecker.getLogMode : Unable to close statement : "+e.getMessage());        		    
        	}        	
        }
	}	
	
        /**
         * Checks that aUser maps to itself in F98OWSEC: the table's schema is looked up first and
         * spliced into the SQL text, while the user name is bound as a parameter, and only rows
         * whose SCSECF1 is a single blank are considered.
         */
        private void getE1UserMapping(Map<String,String> aResult, Connection aCon, String aUser) {
                String sql = null;
                String scuser = null;
                
                PreparedStatement prepStmt = null;
                ResultSet rs = null;

                try {
                        logger.fine("DBHealthChecker:getE1UserMapping -  Checking if user " + aUser + " is an E1 user");
                        
                        String owner = getF98OWSECObjectOwner(aCon);
                        
                        sql = "SELECT SCSECUSR FROM " + owner + ".F98OWSEC WHERE SCUSER= ? AND SCSECF1 = ' '";
                        prepStmt = aCon.prepareStatement(sql);
                        prepStmt.setString(1, aUser);
                        
                        rs = prepStmt.executeQuery();

                        // No matching row means the user is not registered, which gives Failed
                        // with a Message.
                        if (!rs.next()) {
                                logger.fine("DBHealthChecker:getE1UserMapping -  User " + aUser + " is not an E1 user");
                                aResult.put("Result", "Failed");
                                aResult.put("Message", "User " + aUser + " is not an E1 user.");                                
                        } else {
                                // Only the first row is examined; its SCSECUSR is trimmed and
                                // compared ignoring case, so "jde " matches JDE, and a different
                                // mapped name sets Failed without a Message.
                                scuser = rs.getString(1).trim();
                                if (scuser.equalsIgnoreCase(aUser))
                                        aResult.put("Result", "Passed");
                                else
                                        aResult.put("Result", "Failed");
                        }
                } catch (SQLException sqlEx) {
                        aResult.put("Result", "Failed");
                        aResult.put("Message", "Unable to get user mapping info for user " + aUser);
                        logger.severe("DBHealthChecker:getE1UserMapping Unable to get user mapping info:: " + sqlEx.getMessage());
                }
        finally
        {
            try
            {
                if (rs!=null)
                    rs.close();
            }
            catch(Exception e)
            {
                logger.severe("DBHealthChecker.getE1UserMapping : Unable to close resultset : "+e.getMessage());                    
            }
            try
            {
                if (prepStmt!=null)
                    prepStmt.close();
            }
            catch(Exception e)
            {
                logger.severe("DBHealthChecker.getE1UserMapping : Unable to close statement : "+e.getMessage());                    
            }           
        }
        }
        
        /**
         * Builds the Schema Deployment result by comparing the application schemas present in the
         * database with the schemas expected from the target's flags, and sets isShared as a side
         * effect.
         */
        private Map<String, String> getSchemaDeployment(Connection aCon)
        {
            Map<String,String> resultMap = new HashMap<String,String>();
            String sql = null;
            Statement stmt = null;
            ResultSet rs = null;
            List<String> actualSchemas = new ArrayList<String>();
            List<String> definedSchemas;
            String message = "Unable to get schema deployment details";
            String schema = null;
            resultMap.put("HealthCheckName", "Schema Deployment");
            
            try {
                logger.fine("DBHealthChecker:getSchemaDeployment -  Getting schema deployment status");

                // Schemas whose system name starts with #, Q or SYS are excluded, leaving
                // application schemas only.
                sql = "SELECT DISTINCT TABLE_SCHEM FROM SYSIBM.SQLSCHEMAS WHERE SYSTEM_TABLE_SCHEMA NOT LIKE '#%' AND SYSTEM_TABLE_SCHEMA NOT LIKE 'Q%' AND SYSTEM_TABLE_SCHEMA NOT LIKE 'SYS%'";
                stmt = aCon.createStatement();
                rs = stmt.executeQuery(sql);

                while (rs.next()) {
                                actualSchemas.add(rs.getString(1));
                }
                // getDeploySchemas reads the version itself and returns an empty list when it is
                // missing, so a non-empty list means a version was found there.
                definedSchemas = getDeploySchemas();
                String appVersion = getAppVersion();

                //If  Schema Flag details are available, check whether those schemas are deployed or not
                if (definedSchemas.size() > 0 && appVersion != null) {
                                Iterator<String> iterator = definedSchemas.iterator();
                                while (iterator.hasNext()) {
                                        schema = iterator.next();
                                        
                                        // With version 910 the shared schema is SY910; finding it
                                        // in the expected list marks the deployment as shared even
                                        // if a later schema turns out to be missing.
                                        if(schema.equalsIgnoreCase("SY" +appVersion))
                                            {
                                                isShared = true;
                                                logger.fine("DBHealthChecker:getSchemaDeployment - Deployed shared schmea:"+schema);
                                            }
                                        // The first expected schema not present ends the check
                                        // with Failed naming that schema, and which one is
                                        // reported depends on the flag map's key order;
                                        // List.contains compares with exact case, unlike the
                                        // equalsIgnoreCase above.
                                        if (!actualSchemas.contains(schema)){
                                                logger.severe("DBHealthChecker:getSchemaDeployment -  Schema " + schema + " does not exist");
                                                message = "Schema " + schema + " does not exist";
                                                resultMap.put("Result", "Failed");
                                                resultMap.put("Message", message);
                                                return resultMap;                    
                                        }
                                }

                                resultMap.put("Schemas", definedSchemas.toString());
                                resultMap.put("Result", "Passed");
                                return resultMap;
                } else if (actualSchemas.size() > 0) {      //No Schema Flag details available
                                // Without expected schemas, any present schema whose name begins
                                // with SY counts as a shared deployment: [SY910, PRODDTA] passes
                                // and lists both, while [PRODDTA] alone fails as no schemas
                                // deployed.
                                for(String schemaName: actualSchemas)
                                {
                                    if (schemaName.startsWith("SY")) {                                                                                  
                                        isShared = true;
                                        logger.fine("DBHealthChecker:getSchemaDeployment - Deployed shared schema:"+schemaName);
                                    }
                                }
                                
                                if(isShared)
                                {
                                    resultMap.put("Schemas", actualSchemas.toString());
                                    resultMap.put("Result", "Passed");
                                }
                                else {
                                    logger.fine("DBHealthChecker:getSchemaDeployment -  No schemas deployed in database");
                                    message ="No schemas deployed";
                                    resultMap.put("Result", "Failed");
                                    resultMap.put("Message", message);
                                }
                            } 
                            else {
                                logger.fine("DBHealthChecker:getSchemaDeployment -  No schemas deployed in database");
                                message ="No schemas deployed";
                                resultMap.put("Result", "Failed");
                                resultMap.put("Message", message);
                            }
                            
                        } catch (SQLException ex) {
                                // message still holds its initial generic text here, because each
                                // path that changes it does so after the last query.
                                logger.severe("DBHealthChecker.getSchemaDeployment : Exception getting schema deployment details : " + ex.getMessage());
                                resultMap.put("Result", "Failed");
                                resultMap.put("Message", message);
                        }
            finally{
                    try
                    {
                        if (rs!=null)
                            rs.close();
                    }
                    catch(Exception e)
                    {
                        logger.severe("DBHealthChecker.getSchemaDeployment : Unable to close resultset : "+e.getMessage());  
                    }
                    try
                    {
                        if (stmt!=null)
                            stmt.close();
                    }
                    catch(Exception e)
                    {
                        logger.severe("DBHealthChecker.getSchemaDeployment : Unable to close statement : "+e.getMessage());  
                    }   
                }
            
            // Reached on the fallback and error paths; the expected-schema path returns earlier
            // from inside the try, with the finally block still closing the result set and
            // statement.
            return resultMap;
        }
        
	/**
	 * Reads the version attribute of the scf-manifest root element from <targets
	 * directory>/<instance name>/install/scf-manifest.xml and returns null when extractXMLValue
	 * yields nothing.
	 */
	private String getAppVersion()
	{
		logger.fine("DBHealthChecker:getAppVersion -  Getting app version of DB schemas");
		String aVersion = null;
		String targetLocation = E1Agent.getAgent().getTargetsDirectory().getAbsolutePath()+File.separatorChar+db2db.getInstanceName();
		String file = targetLocation + File.separatorChar + "install" + File.separatorChar + "scf-manifest.xml";

		Object object = E1AgentUtils.extractXMLValue(file, "/scf-manifest/@version", "java.lang.String", null);
		if (object != null) {
			aVersion = (String) object;
			logger.fine("DBHealthChecker:getAppVersion -  App version of DB schemas is " + aVersion);
		}
        else
            {
			logger.fine("DBHealthChecker:getAppVersion -  App version of DB schemas not found. The DB instance might have been just registered.");
		}
		return aVersion;
	}

	/**
	 * Turns each flag set to true into the schema names it needs, with the app version as suffix:
	 * for version 910, SHARED gives SY910, SVM910, OL910 and DD910, PROD gives COPD910, PRODDTA
	 * and PRODCTL, and PRIST gives COPS910, PS910DTA and PS910CTL. Unknown flags and flags set to
	 * false add nothing, and a missing version yields an empty list.
	 */
	private List<String> getDeploySchemas() {
                List<String> deploySchemas = new ArrayList<String>();
		String appVersion = getAppVersion();
		
		if (appVersion != null) {
			Map<String,Boolean> schemaFlags = db2db.getSchemaFlags();
			// The list order follows the flag map's key iteration order, which decides which
			// missing schema getSchemaDeployment reports first.
			for (String flag: schemaFlags.keySet()){
				if (schemaFlags.get(flag)){
					if (flag.equalsIgnoreCase("SHARED")) {
						deploySchemas.add("SY"+appVersion);
						deploySchemas.add("SVM"+appVersion);
						deploySchemas.add("OL"+appVersion);
                        deploySchemas.add("DD"+appVersion);
					} else if (flag.equalsIgnoreCase("DEV")) {
                        deploySchemas.add("CODV"+appVersion);
						deploySchemas.add("TESTDTA");
						deploySchemas.add("TESTCTL");
					} else if (flag.equalsIgnoreCase("PROD")) {
                        deploySchemas.add("COPD"+appVersion);
						deploySchemas.add("PRODDTA");
						deploySchemas.add("PRODCTL");
					} else if (flag.equalsIgnoreCase("CRP")) {
                        deploySchemas.add("COPY"+appVersion);
						deploySchemas.add("CRPDTA");
						deploySchemas.add("CRPCTL");
					} else if (flag.equalsIgnoreCase("PRIST")) {
                        deploySchemas.add("COPS"+appVersion);
						deploySchemas.add("PS"+appVersion+"DTA");
						deploySchemas.add("PS"+appVersion+"CTL");
					} else if (flag.equalsIgnoreCase("RTE")) {
                        deploySchemas.add("RTE_WLS");
					}
                }
			}
                }
		return deploySchemas;
	}

	/**
	 * Counts active QZDASOINIT jobs in QUSRWRK and QSQSRVR jobs in QSYSWRK through
	 * QSYS2.ACTIVE_JOB_INFO, then judges the configuration from the current and peak prestart
	 * values that DB2db reports for QZDASOINIT.
	 */
	private void checkDBProcesses(Map<String,String> aResult, Connection aCon) {
		Statement stmt = null;
		ResultSet rs = null;
        
		int peakCount = 0;       
        int currentCount = 0;
		int dbProcessCount = 0;
        int qzdasoinitJobCount = 0;
        int qsqsrvJobCount = 0;
        
        
        //for QZDASOINIT
        String jobNameFilter = "QZDASOINIT";
        String subSystemListFilter = "QUSRWRK";

        String qzdasoinitJobProcessQuery = "SELECT COUNT(*) FROM TABLE(QSYS2.ACTIVE_JOB_INFO(JOB_NAME_FILTER => '"+jobNameFilter+"',SUBSYSTEM_LIST_FILTER => '"+subSystemListFilter+"')) X";
           
        // for QSQSRVR jobs 
        String qsqsrvrSubsystemQuery = "SELECT COUNT(*) FROM TABLE(QSYS2.ACTIVE_JOB_INFO(JOB_NAME_FILTER => 'QSQSRVR',SUBSYSTEM_LIST_FILTER => 'QSYSWRK')) X";

        try {
            logger.fine("DBHealthChecker:checkDBProcesses -  Checking no of DB processes");

            stmt = aCon.createStatement();
            rs = stmt.executeQuery(qzdasoinitJobProcessQuery);

            while (rs.next()) {
                            qzdasoinitJobCount = rs.getInt(1);
                            logger.fine("DBHealthChecker:checkDBProcesses -  Number of QZDASOINIT DB processes is " + qzdasoinitJobCount);
                            
            }
            // Running a second query on the same Statement closes its first result set under JDBC
            // rules, so the single finally block covers both.
            rs = stmt.executeQuery(qsqsrvrSubsystemQuery);
            
            while (rs.next()) {
                            qsqsrvJobCount = rs.getInt(1);
                            logger.fine("DBHealthChecker:checkDBProcesses -  Number of QSQSRVR DB processes is " + qsqsrvJobCount);
            }
            
            dbProcessCount = qzdasoinitJobCount + qsqsrvJobCount;
            
            // Expected in the form "current:peak", for example "12:40"; null or empty means no
            // figures were available.
            String currentAndPeakValue = getDB2db().getPreStartJobCurrentAndPeakValue(subSystemListFilter,jobNameFilter); 
            
            if(currentAndPeakValue != null && !currentAndPeakValue.equals(""))
            {
                logger.fine("DBHealthChecker:checkDBProcesses -  Number of DB processes is " + currentAndPeakValue);
                
                // With "12:40", current is 12 and peak is 40; a value without a colon or with
                // non-numeric parts throws an unchecked exception that the SQLException handler
                // does not catch, so it reaches check's catch block.
                currentCount = Integer.parseInt(currentAndPeakValue.split(":")[0]);
                peakCount = Integer.parseInt(currentAndPeakValue.split(":")[1]);
                
                // "12:40" warns because 12 is below 40, and "0:0" warns because the current count
                // is zero, while "40:40" passes. The warning path returns without a Result, so
                // getConfiguration continues with the next sub-checks and later marks the map
                // Passed unless one of them fails.
                if(currentCount == 0 || currentCount < peakCount)
                {
                    aResult.put("DB Processes",Integer.toString(currentCount));
                    String warningMsg = "Current("+currentCount+") PreStart Job of QZDASOINIT is lesser than Peak Value("+peakCount+")";
                    aResult.put("Warning", aResult.get("Warning") != null ? aResult.get("Warning") + "\n" + warningMsg : warningMsg);
                    
                    return;
                }

                aResult.put("Result", "Passed");
                aResult.put("DB Processes",Integer.toString(currentCount));
            }
            else
            {
                // Without current and peak values, neither Result nor DB Processes is set, and the
                // configuration check continues.
                logger.fine("DBHealthChecker:checkDBProcesses - No Current/Peak value for Pre start job ");
            }   
            
        } catch (SQLException ex) {
            logger.severe("DBHealthChecker.checkDBProcesses : Exception checking no of DB processes : " + ex.getMessage());
            
            aResult.put("Result", "Failed");
            aResult.put("Message", "Unable to check DB processes");
        }
        finally{
                try
                {
                    if (rs!=null)
                        rs.close();
                }
                catch(Exception e)
                {
                    logger.severe("DBHealthChecker.checkDBProcesses : Unable to close resultset : "+e.getMessage());  
                }
                try
                {
                    if (stmt!=null)
                        stmt.close();
                }
                catch(Exception e)
                {
                    logger.severe("DBHealthChecker.checkDBProcesses : Unable to close statement : "+e.getMessage());  
                }   
            }
            
        }

		
	/**
	 * Sub-check that always passes and marks File I/O as NA; the connection is not used.
	 */
	private void checkFileSystemIO(Map<String,String> aResult, Connection aCon) {
		logger.warning("DBHealthChecker.checkFileSystemIO : File I/O option not applicable for DB2 OS400");
		aResult.put("Result", "Passed");
		aResult.put("File I/O","NA");
	}

	/**
	 * Opens the connection through DB2db and stores it in iHcCon for check's later steps; any
	 * exception is caught here, leaving iHcCon null and the result Failed.
	 */
	private Map<String,String> getDBConnection() {
		Map<String,String> connResult = new HashMap<String,String>();
		connResult.put("HealthCheckName", "Connection");

		try {
			logger.fine("DBHealthChecker:getDBConnection -  Getting DB connection");
			// Get Connection
			iHcCon = getDB2db().getDBConnection();

			logger.fine("DBHealthChecker:getDBConnection -  DB connection is obtained");
			connResult.put("Result", "Passed");
		} catch (Exception ex) {
			logger.severe("DBHealthChecker.getDBConnection : Exception getting DB Connection : " + ex.getMessage());
			iHcCon = null;
			
			connResult.put("Result", "Failed");
			connResult.put("Message", "Unable to establish DB Connection");

			// Messages containing "IO Error" or "ORA-12514" replace the generic message with one
			// saying the listener is not started.
			if (ex.getMessage() != null && (ex.getMessage().contains("IO Error") || ex.getMessage().contains("ORA-12514"))) {
				logger.fine("DBHealthChecker:getDBConnection -  DB listener not started");
				connResult.put("Result", "Failed");
				connResult.put("Message", "DB listener not started");
			}
		}

		return connResult;
	}

	/**
	 * Runs the process, file I/O, journal and password sub-checks against one map so their
	 * warnings and details accumulate; each later step is skipped once Result is Failed, and
	 * Objects.equals treats a Result that is still missing as not failed.
	 */
	private Map<String,String> getConfiguration(Connection aCon) {
		Map<String,String> configResult = new HashMap<String,String>();
		configResult.put("HealthCheckName", "Configuration");

		checkDBProcesses(configResult, aCon);

		if (!Objects.equals(configResult.get("Result"), "Failed"))
			checkFileSystemIO(configResult, aCon);

		if (!Objects.equals(configResult.get("Result"), "Failed"))
                        getLogMode(configResult, aCon);
		
		if (!Objects.equals(configResult.get("Result"), "Failed"))
                        getPwdProfileInfo(configResult, aCon);

		// Result of "Configuration" Health check is failed if any of it's sub
		// health check failed
		if (!Objects.equals(configResult.get("Result"), "Failed"))
			configResult.put("Result", "Passed");

		return configResult;
	}

	/**
	 * Runs the mapping check first and the account status check only when the mapping did not
	 * fail, both writing into one map.
	 */
	private Map<String,String> getE1UserAccount(Connection aCon, String aUser) {
            Map<String,String> e1UserResult = new HashMap<String,String>();
            e1UserResult.put("HealthCheckName", "E1 User Account");
            
            getE1UserMapping(e1UserResult, aCon, aUser);
        		
            if (!Objects.equals(e1UserResult.get("Result"), "Failed"))
                getDBUserAccountStatus(e1UserResult, aCon, aUser);
            return e1UserResult;
	}
	
        /**
         * The parameters are not used; the returned list starts with the Connection entry, and the
         * other checks are added only when a connection was obtained.
         */
        @Override
        public List<Map<String,String>> check(String instanceId, String instanceType, String checkLevel) {
		List<Map<String,String>> resultList = new ArrayList<Map<String,String>>();
		logger.log(Level.FINE, "DBHealthChecker's Check Method is invoked");

		try {
			logger.log(Level.FINE, "DBHealthChecker -  About to Invoke getDBConnection");
			Map<String,String> dbConnResult = getDBConnection();
			resultList.add(dbConnResult);
			logger.log(Level.FINE, "DBHealthChecker -  getDBConnection Completed");

			// If connection was successful, run the remaining checks
			if (iHcCon != null) {
				logger.log(Level.FINE, "DBHealthChecker -  About to Invoke getConfiguration");
				Map<String,String> configResult = getConfiguration(iHcCon);
				resultList.add(configResult);
				logger.log(Level.FINE, "DBHealthChecker -  getConfiguration Completed");

				logger.log(Level.FINE, "DBHealthChecker -  About to Invoke getSchemaDeployment");
				Map<String,String> schemaDepResult = getSchemaDeployment(iHcCon);
				resultList.add(schemaDepResult);
				logger.log(Level.FINE, "DBHealthChecker -  getSchemaDeployment Invoke Completed");
                
                if (isShared) {
                    logger.log(Level.FINE, "DBHealthChecker -  About to Invoke getE1UserAccount");
                    // The account check uses the fixed user JDE.
                    Map<String,String> userResult = getE1UserAccount(iHcCon,"JDE");
                    resultList.add(userResult);
                    logger.log(Level.FINE, "DBHealthChecker -  getE1UserAccount Completed"); 
                }
			}

		} catch (Exception ex) {
			// An unexpected exception stops the remaining checks, but the results gathered so far
			// are still returned.
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			logger.severe("DBHealthChecker caught Exception:: " + ex + "\n " + sw.toString());
		} finally {
			// Close the DB Connection
			try {
				// iHcCon is closed here whatever happened above; the field keeps the closed
				// connection until the next getDBConnection call replaces it.
				if (iHcCon != null)
					iHcCon.close();

			} catch (SQLException sqlEx) {
				StringWriter sw = new StringWriter();
				sqlEx.printStackTrace(new PrintWriter(sw));
				logger.severe("DBHealthChecker: Unable to close DB HealthCheck connection:: " + sqlEx	+ "\n " + sw.toString());
			}
		}

		return resultList;
	}
}
