/*
 * Servlet filter, run once per request, that takes a SecurityContext from the SecurityContext
 * header and installs it in SecurityContextHolder for the rest of the chain. The header is
 * Base64-decoded by a Hessian serializer unless another serializer is injected. For requests
 * without the header, an AuthenticationWrapper found in the current context is removed. After a
 * request that carried the header, the finally block clears the installed authentication and the
 * holder, even if the chain throws.
 */
package org.obterex.commons.spring.security.filter;

import java.io.IOException;
import java.util.Objects;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.obterex.commons.serializer.ObjectSerializationUtils;
import org.obterex.commons.serializer.ObjectSerializer;
import org.obterex.commons.serializer.SupportSerializer;
import org.obterex.commons.spring.security.AuthenticationWrapper;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;

@Deprecated
public class UpstreamServiceSecurityContextFilter extends OncePerRequestFilter {

	private ObjectSerializer<SecurityContext> objectSerializer;

	public UpstreamServiceSecurityContextFilter() {
		objectSerializer = ObjectSerializationUtils.newObjectSerializer(
				SupportSerializer.HESSIAN, SecurityContext.class);
	}

	public UpstreamServiceSecurityContextFilter(ObjectSerializer objectSerializer) {
		this.objectSerializer = objectSerializer;
	}

	@Override
	protected void doFilterInternal(HttpServletRequest request,
			HttpServletResponse response, FilterChain filterChain)
			throws ServletException, IOException {
		String securityContextHeader = request.getHeader("SecurityContext");
		boolean requestFromGateway = StringUtils.isNotBlank(securityContextHeader);
		// 从网关转发过来的请求从header中获取SecurityContext
		SecurityContext upstreamSecurityContext = null;
		try {
			if (requestFromGateway) {
				upstreamSecurityContext = objectSerializer
						.deserializeBase64String(securityContextHeader);
				SecurityContextHolder.setContext(upstreamSecurityContext);
			} else {
				// 直接访问目标服务的请求，则清空SecurityContextHolder中的认证信息
				SecurityContext securityContext = SecurityContextHolder.getContext();
				Authentication authentication = securityContext.getAuthentication();
				// Only AuthenticationWrapper instances are cleared; any other authentication
				// already in the holder is left in place.
				if (Objects.nonNull(securityContext) && Objects.nonNull(authentication)
						// 当前认证信息为请求网关后生成的认证信息包装类则清空
						&& authentication instanceof AuthenticationWrapper) {
					clearSecurityContext(securityContext);
				}

			}
			filterChain.doFilter(request, response);
		} finally {
			// 从网关转发过来的请求，当前认证信息继续向后传递需要清理掉SecurityContextHolder中的Authentication
			if (requestFromGateway) {
				// If deserialization threw, upstreamSecurityContext is still null here, so only
				// clearContext runs.
				clearSecurityContext(upstreamSecurityContext);
			}
		}
	}

	/**
	 * Sets the authentication to null on the context object itself before clearing the holder, so
	 * any other reference to that same object also sees no authentication.
	 */
	private void clearSecurityContext(SecurityContext securityContext) {
		if (Objects.nonNull(securityContext)) {
			securityContext.setAuthentication(null);
			SecurityContextHolder.setContext(securityContext);
		}
		SecurityContextHolder.clearContext();
	}

}
