/*
 * Mutable holder for a configured service's name, service object and property map, all filled
 * through setters. The getters return the held objects themselves. The property map starts out
 * empty rather than null.
 */
package org.n52.security.service.config;

import java.util.HashMap;
import java.util.Map;

/**
 * A service configured by name in security-config.xml: the service object and its properties.
 */
public class ServiceConfig {

	private String m_name;

	private Object m_instance;

	private Map<String, Object> m_properties = new HashMap<String, Object>();

	public String getName() {
		return m_name;
	}

	public void setName(String name) {
		m_name = name;
	}

	public Object getInstance() {
		return m_instance;
	}

	public void setInstance(Object instance) {
		m_instance = instance;
	}

	public Map<String, Object> getProperties() {
		return m_properties;
	}

	public void setProperties(Map<String, Object> properties) {
		m_properties = properties;
	}
}
