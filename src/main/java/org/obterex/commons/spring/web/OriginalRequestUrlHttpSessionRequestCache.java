/*
 * Lets the parent cache decide whether and how to store a request, then swaps a plain saved
 * request for one that also keeps the full original URL. The swap only works because the session
 * key here matches the key the parent writes under.
 */
package org.obterex.commons.spring.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.security.web.PortResolverImpl;
import org.springframework.security.web.savedrequest.DefaultSavedRequest;
import org.springframework.security.web.savedrequest.HttpSessionRequestCache;

/**
 * 按 HttpSessionRequestCache 的规则保存请求，保存在session里的是 OriginalRequestUrlSavedRequest。
 */
public class OriginalRequestUrlHttpSessionRequestCache extends HttpSessionRequestCache {

	/**
	 * Must equal the key HttpSessionRequestCache stores under; if they differ, the swap below
	 * finds nothing and silently does nothing.
	 */
	private static final String SAVED_REQUEST = "SPRING_SECURITY_SAVED_REQUEST";

	@Override
	public void saveRequest(HttpServletRequest request, HttpServletResponse response) {
		super.saveRequest(request, response);
		// Passing false avoids creating a session; there is none when the parent chose not to
		// save.
		HttpSession session = request.getSession(false);
		Object savedRequest = session == null ? null : session.getAttribute(SAVED_REQUEST);
		// 父类刚保存的请求换成 OriginalRequestUrlSavedRequest
		if (savedRequest != null && savedRequest.getClass() == DefaultSavedRequest.class) {
			// Because the check uses exact class equality, objects that are already a subclass,
			// such as this one, are left as they are. A fresh PortResolverImpl is built for each
			// save.
			session.setAttribute(SAVED_REQUEST, new OriginalRequestUrlSavedRequest(request, new PortResolverImpl()));
		}
	}

}
