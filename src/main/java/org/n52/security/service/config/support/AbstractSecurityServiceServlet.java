package org.n52.security.service.config.support;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.n52.security.service.config.SecurityConfig;
import org.n52.security.service.config.ServiceConfig;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Servlet that loads security-config.xml from the classpath and hands the service configured
 * under the servlet's name to {@link #init(ServletConfig, ServiceConfig, SecurityConfig)}.
 */
public abstract class AbstractSecurityServiceServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	public void init(ServletConfig servletConfig) throws ServletException {
		// Must come first: getServletName() reads the ServletConfig that super.init stores.
		super.init(servletConfig);
		// Every init builds a new application context, so a re-init reads the file again. getBean
		// fails unless exactly one SecurityConfig bean exists.
		SecurityConfig secConfig =
				new ClassPathXmlApplicationContext("security-config.xml").getBean(SecurityConfig.class);
		// A servlet name with no configured service passes null; the subclass decides what that
		// means.
		init(servletConfig, secConfig.getServiceConfig(getServletName()), secConfig);
	}

	/**
	 * @param serviceConfig the service configured under the servlet's name, null when none is
	 */
	protected abstract void init(ServletConfig servletConfig, ServiceConfig serviceConfig, SecurityConfig secConfig);
}
