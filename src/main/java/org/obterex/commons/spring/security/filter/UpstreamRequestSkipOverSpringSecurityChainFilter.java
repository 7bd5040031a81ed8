/*
 * Marks a request as carrying an upstream security context when its UpstreamSecurityContext header
 * is non-blank, and wraps requests so that getUserPrincipal is read from that header. The wrapper
 * Base64-decodes the header value, deserializes it into a SecurityContext with JDK serialization
 * and returns that context's Authentication. The serializer resolves classes through a class
 * loader that admits only java.* and org.springframework.security.* classes.
 */
package org.obterex.commons.spring.security.filter;

import java.security.Principal;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.springframework.data.redis.serializer.JdkSerializationRedisSerializer;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;

public class UpstreamRequestSkipOverSpringSecurityChainFilter extends SkipOverSpringSecurityFilterChainFilter {

	private static final String SECURITY_CONTEXT_HEADER_NAME = "UpstreamSecurityContext";

	private RedisSerializer redisSerializer;

	public UpstreamRequestSkipOverSpringSecurityChainFilter() {
		// 反序列化只加载 java.* 与 spring security 的类
		redisSerializer = new JdkSerializationRedisSerializer(new ClassLoader(getClass().getClassLoader()) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				// The pattern must match the whole class name, so java.util.ArrayList passes while
				// javax.servlet.Filter or com.example.Foo throw ClassNotFoundException, and any
				// other class in the stream fails to resolve.
				if (!name.matches("(java|org\\.springframework\\.security)\\..+")) {
					throw new ClassNotFoundException(name);
				}
				return super.loadClass(name, resolve);
			}
		});
	}

	@Override
	protected boolean isSkipOver(HttpServletRequest request) {
		String securityContextHeader = request.getHeader(SECURITY_CONTEXT_HEADER_NAME);
		return StringUtils.isNotBlank(securityContextHeader);
	}

	@Override
	protected HttpServletRequest wrapRequest(HttpServletRequest request) {
		return new UpstreamSecurityContextAwareRequestWrapper(request);
	}

	private class UpstreamSecurityContextAwareRequestWrapper extends HttpServletRequestWrapper {

		public UpstreamSecurityContextAwareRequestWrapper(HttpServletRequest request) {
			super(request);
		}

		@Override
		public Principal getUserPrincipal() {
			// The header is read again on every call, so each getUserPrincipal call decodes and
			// deserializes anew; a missing or blank header falls back to the wrapped request's own
			// principal.
			String securityContextVal = super.getHeader(SECURITY_CONTEXT_HEADER_NAME);
			if (StringUtils.isBlank(securityContextVal)) {
				return super.getUserPrincipal();
			}

			byte[] bytes = Base64.decodeBase64(securityContextVal);
			// If deserialize returns null, the method returns a null principal rather than the
			// wrapped request's principal.
			SecurityContext securityContext = (SecurityContext) redisSerializer.deserialize(bytes);
			Authentication auth = null;
			if (Objects.nonNull(securityContext)) {
				auth = securityContext.getAuthentication();
			}
			return auth;
		}
	}
}
