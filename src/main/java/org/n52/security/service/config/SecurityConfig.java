package org.n52.security.service.config;

import java.util.ArrayList;
import java.util.List;

/**
 * The services configured in security-config.xml.
 */
public class SecurityConfig {

	private List<ServiceConfig> m_serviceConfigs = new ArrayList<ServiceConfig>();

	public void setServiceConfigs(List<ServiceConfig> serviceConfigs) {
		// Kept as given, without a copy.
		m_serviceConfigs = serviceConfigs;
	}

	/**
	 * @return the service configured under the name, or null when there is none
	 */
	public ServiceConfig getServiceConfig(String name) {
		for (ServiceConfig serviceConfig : m_serviceConfigs) {
			// The first match wins. getName() is called on every entry, so each entry needs a
			// name. A null argument matches none and gives null.
			if (serviceConfig.getName().equals(name)) {
				return serviceConfig;
			}
		}
		return null;
	}
}
