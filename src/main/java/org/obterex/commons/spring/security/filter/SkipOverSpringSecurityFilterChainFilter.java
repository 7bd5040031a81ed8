/*
 * Sits where Spring's DelegatingFilterProxy for the security chain would sit. For each HTTP
 * request it asks the subclass whether to bypass the chain. It then either passes a subclass-built
 * wrapper to the rest of the servlet chain or delegates as usual.
 */
package org.obterex.commons.spring.security.filter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.springframework.web.filter.DelegatingFilterProxy;

/**
 * 替代代理 springSecurityFilterChain 的 DelegatingFilterProxy 使用。
 *
 * isSkipOver 接受的请求经 wrapRequest 包装后直接交给后续的 servlet filter，
 * 不经过 spring security filter chain；其余请求照常经过 spring security filter chain。
 */
public abstract class SkipOverSpringSecurityFilterChainFilter extends DelegatingFilterProxy {

	public SkipOverSpringSecurityFilterChainFilter() {
		// Makes the proxy target the bean named springSecurityFilterChain; the tests register a
		// stub under exactly this name.
		setTargetBeanName("springSecurityFilterChain");
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain)
			throws ServletException, IOException {
		// Requests are assumed to be HTTP; any other ServletRequest fails this cast with
		// ClassCastException.
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		if (isSkipOver(httpRequest)) {
			// The delegate bean is never called on this path; the response passes through
			// unchanged.
			filterChain.doFilter(wrapRequest(httpRequest), response);
		} else {
			super.doFilter(request, response, filterChain);
		}
	}

	/**
	 * Called once per request, before any delegation.
	 */
	protected abstract boolean isSkipOver(HttpServletRequest request);

	/**
	 * Only called when isSkipOver returned true; later filters and the servlet see whatever this
	 * returns, including its getUserPrincipal.
	 */
	protected abstract HttpServletRequest wrapRequest(HttpServletRequest request);

}
