package com.brivoza.mgmt.agent;

import com.brivoza.mgmt.targets.db2db.DB2db;
import com.brivoza.mgmt.targets.oradb.ORAdb;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Logger;

/**
 * The management agent. Its start runs the health checks of the registered targets named on the
 * command line and prints their results.
 */
public class E1Agent {

	private static Logger logger = Logger.getLogger("com.brivoza.mgmt.agent.E1Agent");
	private static E1Agent agent = null;
	private File targetsDirectory = null;

	private E1Agent(File targetsDirectory){
		this.targetsDirectory = targetsDirectory;
	}

	public static E1Agent getAgent(){
		return agent;
	}

	/**
	 * The folder that holds one folder per registered target, named after its instance.
	 */
	public File getTargetsDirectory(){
		return targetsDirectory;
	}

	/**
	 * Arguments: the targets folder, then one or more instance names. Each instance's
	 * target.properties names its type (oradb or db2db), url, user, password and schemaFlags.
	 */
	public static void main(String[] args){
		if(args.length < 2){
			System.err.println("Usage: E1Agent <targets directory> <instance> [<instance> ...]");
			return;
		}
		agent = new E1Agent(new File(args[0]));
		for(int i = 1; i < args.length; i++){
			String instance = args[i];
			Properties props = new Properties();
			try(InputStream in = new FileInputStream(new File(new File(agent.getTargetsDirectory(), instance), "target.properties"))){
				props.load(in);
			}catch(IOException e){
				logger.severe("E1Agent.main : Unable to read target.properties of instance "+instance+" : "+e.getMessage());
				continue;
			}
			String type = props.getProperty("type");
			List<Map<String,String>> results;
			if("oradb".equals(type)){
				com.brivoza.mgmt.targets.oradb.DBHealthChecker checker = new com.brivoza.mgmt.targets.oradb.DBHealthChecker();
				checker.setORAdb(new ORAdb(instance, props));
				results = checker.check(instance, type, null);
			}else if("db2db".equals(type)){
				com.brivoza.mgmt.targets.db2db.DBHealthChecker checker = new com.brivoza.mgmt.targets.db2db.DBHealthChecker();
				checker.setDB2db(new DB2db(instance, props));
				results = checker.check(instance, type, null);
			}else{
				logger.severe("E1Agent.main : Unknown type "+type+" of instance "+instance);
				continue;
			}
			for(Map<String,String> result:results){
				System.out.println(instance+" "+new TreeMap<>(result));
			}
		}
	}
}
