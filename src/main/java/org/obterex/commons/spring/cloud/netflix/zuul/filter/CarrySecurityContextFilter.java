/*
 * A Zuul pre filter checks the current thread's Spring Security context on each request. When that
 * context holds a non-anonymous, authenticated Authentication, it serializes the whole context
 * with Hessian to Base64 and adds it as a "SecurityContext" header on the forwarded request.
 */
package org.obterex.commons.spring.cloud.netflix.zuul.filter;

import com.netflix.zuul.ZuulFilter;
import com.netflix.zuul.context.RequestContext;
import com.netflix.zuul.exception.ZuulException;

import java.util.Objects;

import org.obterex.commons.serializer.ObjectSerializationUtils;
import org.obterex.commons.serializer.ObjectSerializer;
import org.obterex.commons.serializer.SupportSerializer;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

public class CarrySecurityContextFilter extends ZuulFilter {

	/**
	 * One static serializer is shared by every instance of the filter.
	 */
	private static final ObjectSerializer<SecurityContext> serializer = ObjectSerializationUtils
			.newObjectSerializer(SupportSerializer.HESSIAN, SecurityContext.class);
	
	/**
	 * Set only by the constructor, this places the filter among the other pre filters.
	 */
	private int filterOrder;
	
	public CarrySecurityContextFilter(int filterOrder) {
		this.filterOrder = filterOrder;
	}
	
	@Override
	public String filterType() {
		return "pre";
	}

	@Override
	public int filterOrder() {
		return this.filterOrder;
	}

	@Override
	public boolean shouldFilter() {
		// Always true, so run executes on every request and does its own skipping.
		return true;
	}

	/**
	 * Passes an authenticated, non-anonymous security context on to the
	 * downstream service as a Base64-encoded serialized request header.
	 */
	@Override
	public Object run() throws ZuulException {
		SecurityContext securityContext = SecurityContextHolder.getContext();
		if (Objects.nonNull(securityContext)) {
			Authentication auth = securityContext.getAuthentication();
			// Anonymous tokens can report themselves as authenticated, so the class check excludes
			// them separately.
			boolean isAuthenticated = Objects.nonNull(auth) 
					&& !AnonymousAuthenticationToken.class.isAssignableFrom(auth.getClass())
					&& auth.isAuthenticated();
			
			if (isAuthenticated) {
				RequestContext rc = RequestContext.getCurrentContext();
				String base64String = serializer.serializeToBase64String(securityContext);
				rc.addZuulRequestHeader("SecurityContext", base64String);
			} 
		}
		// The added header is the filter's only effect; no result is returned.
		return null;
	}

}
