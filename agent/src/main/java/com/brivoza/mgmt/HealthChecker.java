package com.brivoza.mgmt;

import java.util.List;
import java.util.Map;

/**
 * Base of the checkers that the agent runs on a registered target. Each map of the returned list
 * is one health check with its HealthCheckName, Result and optional Message and Warning.
 */
public abstract class HealthChecker {

	public abstract List<Map<String,String>> check(String instanceId, String instanceType, String checkLevel);

}
