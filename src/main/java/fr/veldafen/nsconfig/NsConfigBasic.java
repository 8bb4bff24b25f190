package fr.veldafen.nsconfig;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * Basic configuration: a bean of this type in the context turns the per-session code arrays on.
 */
public class NsConfigBasic {

	/**
	 * @return the id of the current HTTP session, or null outside a request.
	 */
	public static String getSessionId() {
		RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
		// Null when no request is bound to the calling thread, such as at startup.
		return attributes == null ? null : attributes.getSessionId();
	}
}
