/*
 * Implements Authentication by forwarding every call, including setAuthenticated, to one
 * Authentication fixed at construction. It keeps no state of its own, so its answers change
 * whenever the wrapped object's answers change. Being a separate class, it still lets code tell a
 * wrapped authentication apart from a plain one by its type.
 */
package org.obterex.commons.spring.security;

import java.util.Collection;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;

/**
 * 认证信息包装类，所有调用都交给被包装的认证信息。
 */
public class AuthenticationWrapper implements Authentication {

	/**
	 * Never reassigned and never checked; a null here makes every method throw
	 * NullPointerException.
	 */
	private final Authentication authentication;

	public AuthenticationWrapper(Authentication authentication) {
		this.authentication = authentication;
	}

	@Override
	public String getName() {
		return authentication.getName();
	}

	@Override
	public Collection<? extends GrantedAuthority> getAuthorities() {
		return authentication.getAuthorities();
	}

	@Override
	public Object getCredentials() {
		return authentication.getCredentials();
	}

	@Override
	public Object getDetails() {
		return authentication.getDetails();
	}

	@Override
	public Object getPrincipal() {
		return authentication.getPrincipal();
	}

	@Override
	public boolean isAuthenticated() {
		return authentication.isAuthenticated();
	}

	@Override
	public void setAuthenticated(boolean isAuthenticated) {
		// Writes through, so the wrapped object itself changes, not just this view.
		authentication.setAuthenticated(isAuthenticated);
	}

}
