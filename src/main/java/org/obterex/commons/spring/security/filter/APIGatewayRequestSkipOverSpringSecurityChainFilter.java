/*
 * Lets requests forwarded by an upstream gateway bypass this service's Spring Security filter
 * chain when they carry a non-blank SecurityContext header. The inherited filter asks isSkipOver
 * whether to skip, then uses wrapRequest so later code can still get a principal. The wrapper
 * decodes the Base64 header with the shared serializer and returns the Authentication it contains.
 */
package org.obterex.commons.spring.security.filter;

import java.security.Principal;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.lang3.StringUtils;
import org.obterex.commons.serializer.ObjectSerializationUtils;
import org.obterex.commons.serializer.ObjectSerializer;
import org.obterex.commons.serializer.SupportSerializer;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;

/**
 * 此过滤器在微服务架构里使用，用于配合API网关使用。
 *
 * API网关在验证过用户身份后，
 * 将SecurityContext作序列化（Base64编码）放在header（命名为SecurityContext）里传递给API网关后面的某一个微服务实例。
 *
 * 在微服务内部添加此过滤器则那些带有此header的请求
 * 可以自动跳过此微服务内部的spring security filter chain。
 */
public class APIGatewayRequestSkipOverSpringSecurityChainFilter extends SkipOverSpringSecurityFilterChainFilter {

    /**
     * The skip check and the wrapper both read this header, so they always agree on which requests
     * came through the gateway.
     */
    private static final String SECURITY_CONTEXT_HEADER_NAME = "SecurityContext";

    private ObjectSerializer<SecurityContext> objectSerializer;

    public APIGatewayRequestSkipOverSpringSecurityChainFilter() {
        // Hessian is the default format, so the gateway must encode the header the same way.
        objectSerializer = ObjectSerializationUtils.newObjectSerializer(SupportSerializer.HESSIAN, SecurityContext.class);
    }

    public APIGatewayRequestSkipOverSpringSecurityChainFilter(ObjectSerializer objectSerializer) {
        this.objectSerializer = objectSerializer;
    }

    @Override
    protected boolean isSkipOver(HttpServletRequest request) {// 如果是来自上游API网关的请求，自动跳过此微服务内部的spring security filter chain
        String securityContextHeader = request.getHeader(SECURITY_CONTEXT_HEADER_NAME);
        // A whitespace-only header counts as absent, so such a request still goes through the
        // normal chain.
        return StringUtils.isNotBlank(securityContextHeader);
    }

    @Override
    protected HttpServletRequest wrapRequest(HttpServletRequest request) {
        return new UpstreamSecurityContextAwareRequestWrapper(request);// 由于原始请求因为自动跳过spring security filter chain仍有可能用到Principal，所以做request wrap
    }

    /**
     * This is a non-static inner class so it can use the enclosing filter's serializer.
     */
    private class UpstreamSecurityContextAwareRequestWrapper extends HttpServletRequestWrapper {

        public UpstreamSecurityContextAwareRequestWrapper(HttpServletRequest request) {
            super(request);
        }

        @Override
        public Principal getUserPrincipal() {
            // The header is decoded again on every call; nothing is cached.
            String securityContextVal = super.getHeader(SECURITY_CONTEXT_HEADER_NAME);
            if (StringUtils.isBlank(securityContextVal)) return super.getUserPrincipal();

            SecurityContext securityContext = objectSerializer.deserializeBase64String(securityContextVal);

            Authentication auth = null;
            // If decoding yields null, the result is null, not the container principal.
            if (Objects.nonNull(securityContext)) auth = securityContext.getAuthentication();
            return auth;
        }
    }

}
