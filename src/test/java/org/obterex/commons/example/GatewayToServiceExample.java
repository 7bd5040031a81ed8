/*
 * Runnable walk-through in three steps on one thread. First, a logged-in user is put in the
 * security context, the gateway's Zuul pre filter turns it into a request header, and the thread
 * context is cleared. Second, that header is sent on a service request through the skip-over
 * filter, whose downstream chain prints the principal it sees. Third, a caller-written loader maps
 * URL patterns to roles, and the resulting metadata source is asked which attributes apply to one
 * URL.
 */
package org.obterex.commons.example;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.obterex.commons.spring.cloud.netflix.zuul.filter.CarrySecurityContextFilter;
import org.obterex.commons.spring.security.filter.APIGatewayRequestSkipOverSpringSecurityChainFilter;
import org.obterex.commons.spring.security.web.SecurityMetadataSourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.access.SecurityConfig;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.FilterInvocation;
import org.springframework.security.web.access.intercept.DefaultFilterInvocationSecurityMetadataSource;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;

import com.netflix.zuul.context.RequestContext;
import com.netflix.zuul.monitoring.MonitoringHelper;

/**
 * 示例：网关把已登录用户传给后面的微服务；微服务按URL规则加载安全元数据。
 *
 * 参数：用户名 逗号分隔的角色，默认 alice ROLE_USER,ROLE_ADMIN
 */
public class GatewayToServiceExample {

	/**
	 * The only unchecked cast is the loader's cast of its argument to Map.
	 */
	@SuppressWarnings("unchecked")
	public static void main(String[] args) throws Exception {
		// With no arguments the user is alice; one argument sets only the name.
		String name = args.length > 0 ? args[0] : "alice";
		String roles = args.length > 1 ? args[1] : "ROLE_USER,ROLE_ADMIN";

		// 1. 网关：已登录用户，Zuul 运行 pre filter CarrySecurityContextFilter（Zuul的监控由宿主程序初始化，这里用空实现）
		MonitoringHelper.initMocks();
		// The three-argument constructor marks the token authenticated; "ROLE_USER,ROLE_ADMIN"
		// becomes two authorities.
		SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(name, null,
				AuthorityUtils.commaSeparatedStringToAuthorityList(roles)));
		new CarrySecurityContextFilter(10).runFilter();
		// The header is read back under the lower-case key securitycontext.
		String header = RequestContext.getCurrentContext().getZuulRequestHeaders().get("securitycontext");
		// Clearing here means the service side can only learn the user from the header, not from
		// this thread's context.
		SecurityContextHolder.clearContext();
		System.out.println("gateway: user " + name + " " + roles);
		System.out.println("gateway: header SecurityContext: " + header);

		// 2. 微服务：带此header的请求跳过spring security filter chain，Principal是网关的用户
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/orders/7");
		request.addHeader("SecurityContext", header);
		// The lambda stands in for the rest of the servlet chain and receives whatever request the
		// filter passes on.
		new APIGatewayRequestSkipOverSpringSecurityChainFilter().doFilter(request, new MockHttpServletResponse(),
				(req, res) -> {
					// The cast assumes the principal is an Authentication, as the filters test
					// also asserts.
					Authentication user = (Authentication) ((HttpServletRequest) req).getUserPrincipal();
					System.out.println("service: principal " + user.getName() + " " + user.getAuthorities());
				});

		// 3. 调用方实现的 SecurityMetadataSourceLoader：URL模式 -> 角色
		Map<String, String> rules = new LinkedHashMap<>();
		// LinkedHashMap keeps insertion order, and the metadata source returns the attributes of
		// the first pattern that matches.
		rules.put("/orders/**", "ROLE_USER");
		rules.put("/admin/**", "ROLE_ADMIN");
		// Each value is split on commas, so "ROLE_USER,ROLE_ADMIN" would give one pattern two
		// attributes.
		SecurityMetadataSourceLoader loader = res -> {
			LinkedHashMap<RequestMatcher, Collection<ConfigAttribute>> metadata = new LinkedHashMap<>();
			((Map<String, String>) res).forEach((pattern, role) -> metadata.put(new AntPathRequestMatcher(pattern),
					SecurityConfig.createList(role.split(","))));
			return metadata;
		};
		DefaultFilterInvocationSecurityMetadataSource source = new DefaultFilterInvocationSecurityMetadataSource(
				loader.loadSecurityMetadataSource(rules));
		System.out.println("service: attributes for GET /orders/7: "
				+ source.getAttributes(new FilterInvocation(null, "/orders/7", "GET")));
	}

}
