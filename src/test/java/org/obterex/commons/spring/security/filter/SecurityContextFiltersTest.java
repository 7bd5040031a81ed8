/*
 * Checks the gateway-to-service handoff of a security context from end to end. Headers are
 * produced by running the real Zuul pre filter, and the skip-over filters are initialised against
 * a stub springSecurityFilterChain bean that counts its calls. The tests cover skipping, falling
 * back to the chain, rejecting context classes outside Spring Security, and the thread-local
 * lifetime in the deprecated filter. Both SecurityContextHolder and Zuul's RequestContext are per
 * thread, so every test resets them.
 */
package org.obterex.commons.spring.security.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.obterex.commons.spring.cloud.netflix.zuul.filter.CarrySecurityContextFilter;
import org.obterex.commons.spring.security.AuthenticationWrapper;
import org.springframework.data.redis.serializer.JdkSerializationRedisSerializer;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.context.SecurityContextImpl;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.GenericWebApplicationContext;

import com.netflix.zuul.context.RequestContext;
import com.netflix.zuul.monitoring.MonitoringHelper;

class SecurityContextFiltersTest {

	/**
	 * Built with the three-argument constructor, so it counts as authenticated and has two roles
	 * in order.
	 */
	private final Authentication alice = new UsernamePasswordAuthenticationToken("alice", null,
			AuthorityUtils.createAuthorityList("ROLE_USER", "ROLE_ADMIN"));

	/**
	 * Incremented each time the stub chain runs; 0 proves a request was skipped, and 1 proves it
	 * went through.
	 */
	private final AtomicInteger springSecurityChainCalls = new AtomicInteger();

	@AfterEach
	void clear() {
		SecurityContextHolder.clearContext();
		// Without this, Zuul headers and context from one test would leak into the next on the
		// same thread.
		RequestContext.getCurrentContext().unset();
	}

	/** 按网关的方式（Zuul pre filter）生成 SecurityContext header，没有header时返回null */
	private String gatewayHeader(Authentication authentication) {
		// Zuul filters need monitoring set up before runFilter; mocks suffice here.
		MonitoringHelper.initMocks();
		SecurityContextHolder.getContext().setAuthentication(authentication);
		new CarrySecurityContextFilter(1).runFilter();
		String header = RequestContext.getCurrentContext().getZuulRequestHeaders().get("securitycontext");
		// Clears the thread so the authentication set above cannot reach the service-side filter
		// by any path other than the header.
		clear();
		return header;
	}

	/** 模拟微服务的 web 应用：上下文里有 springSecurityFilterChain bean */
	private <F extends SkipOverSpringSecurityFilterChainFilter> F init(F filter) throws Exception {
		GenericWebApplicationContext context = new GenericWebApplicationContext();
		context.registerBean("springSecurityFilterChain", Filter.class, () -> (request, response, chain) -> {
			springSecurityChainCalls.incrementAndGet();
			// Continuing the chain lets passOn still capture the request even when the stub runs.
			chain.doFilter(request, response);
		});
		context.refresh();
		MockServletContext servletContext = new MockServletContext();
		// DelegatingFilterProxy finds its web application context through this servlet context
		// attribute when init runs.
		servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, context);
		filter.init(new MockFilterConfig(servletContext));
		return filter;
	}

	private HttpServletRequest passOn(Filter filter, MockHttpServletRequest request) throws Exception {
		MockFilterChain chain = new MockFilterChain();
		filter.doFilter(request, new MockHttpServletResponse(), chain);
		// MockFilterChain records the request it was given: the wrapper if the filter skipped, the
		// original otherwise.
		return (HttpServletRequest) chain.getRequest();
	}

	private MockHttpServletRequest withHeader(String name, String value) {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addHeader(name, value);
		return request;
	}

	@Test
	void gatewayUserReachesServiceAndSkipsSpringSecurityChain() throws Exception {
		Filter filter = init(new APIGatewayRequestSkipOverSpringSecurityChainFilter());
		Authentication user = (Authentication) passOn(filter, withHeader("SecurityContext", gatewayHeader(alice)))
				.getUserPrincipal();

		assertEquals("alice", user.getName());
		// Copying into an ArrayList compares contents and order regardless of the collection type
		// produced after the round trip.
		assertEquals(alice.getAuthorities(), new ArrayList<>(user.getAuthorities()));
		assertEquals(0, springSecurityChainCalls.get());
	}

	@Test
	void gatewayCarriesNoAnonymousUnauthenticatedOrMissingUser() {
		assertNull(gatewayHeader(null));
		// The two-argument constructor leaves the token unauthenticated, so, like null and
		// anonymous, it yields no header.
		assertNull(gatewayHeader(new UsernamePasswordAuthenticationToken("alice", "secret")));
		assertNull(gatewayHeader(new AnonymousAuthenticationToken("key", "anonymousUser",
				AuthorityUtils.createAuthorityList("ROLE_ANONYMOUS"))));
	}

	@Test
	void requestWithBlankGatewayHeaderGoesThroughSpringSecurityChain() throws Exception {
		// A header holding only a space is not treated as a gateway request, so the chain runs
		// once.
		passOn(init(new APIGatewayRequestSkipOverSpringSecurityChainFilter()), withHeader("SecurityContext", " "));

		assertEquals(1, springSecurityChainCalls.get());
	}

	@Test
	void upstreamServiceUserSkipsSpringSecurityChain() throws Exception {
		Filter filter = init(new UpstreamRequestSkipOverSpringSecurityChainFilter());
		// This header carries a Java-serialized SecurityContextImpl in Base64, a different header
		// name and payload from the gateway's.
		String header = Base64.encodeBase64String(
				new JdkSerializationRedisSerializer().serialize(new SecurityContextImpl(alice)));

		assertEquals("alice", passOn(filter, withHeader("UpstreamSecurityContext", header)).getUserPrincipal().getName());
		assertEquals(0, springSecurityChainCalls.get());
		// The same filter instance sends a request without the header through the chain, moving
		// the count from 0 to 1.
		passOn(filter, new MockHttpServletRequest());
		assertEquals(1, springSecurityChainCalls.get());
	}

	/**
	 * Lives in a test package, outside org.springframework.security.
	 */
	static class OtherSecurityContext extends SecurityContextImpl {
	}

	@Test
	void contextOfClassOutsideSpringSecurityIsNotDeserialized() throws Exception {
		String upstreamHeader = Base64.encodeBase64String(
				new JdkSerializationRedisSerializer().serialize(new OtherSecurityContext()));
		// gatewayHeader sets alice on this context object, so the gateway header carries an
		// OtherSecurityContext.
		SecurityContextHolder.setContext(new OtherSecurityContext());
		HttpServletRequest gateway = passOn(init(new APIGatewayRequestSkipOverSpringSecurityChainFilter()),
				withHeader("SecurityContext", gatewayHeader(alice)));
		HttpServletRequest upstream = passOn(init(new UpstreamRequestSkipOverSpringSecurityChainFilter()),
				withHeader("UpstreamSecurityContext", upstreamHeader));

		// Neither filter call threw; the failure surfaces only when the principal is read from the
		// wrapped request.
		assertThrows(RuntimeException.class, gateway::getUserPrincipal);
		assertThrows(RuntimeException.class, upstream::getUserPrincipal);
	}

	@Test
	void deprecatedFilterHoldsGatewayUserOnlyWhileRequestRuns() throws Exception {
		AtomicReference<Authentication> seen = new AtomicReference<>();
		// Records what the holder contains while the downstream chain runs.
		FilterChain chain = (request, response) -> seen.set(SecurityContextHolder.getContext().getAuthentication());
		new UpstreamServiceSecurityContextFilter().doFilter(withHeader("SecurityContext", gatewayHeader(alice)),
				new MockHttpServletResponse(), chain);

		assertEquals("alice", seen.get().getName());
		// After doFilter returns, the holder no longer has the gateway user.
		assertNull(SecurityContextHolder.getContext().getAuthentication());
	}

	@Test
	void deprecatedFilterClearsOnlyWrappedAuthenticationOnDirectRequest() throws Exception {
		AtomicReference<Authentication> seen = new AtomicReference<>();
		FilterChain chain = (request, response) -> seen.set(SecurityContextHolder.getContext().getAuthentication());
		SecurityContextHolder.getContext().setAuthentication(new AuthenticationWrapper(alice));
		new UpstreamServiceSecurityContextFilter().doFilter(new MockHttpServletRequest(), new MockHttpServletResponse(), chain);
		// With no header, a wrapped authentication already in the holder is removed before the
		// chain runs.
		assertNull(seen.get());

		SecurityContextHolder.getContext().setAuthentication(alice);
		new UpstreamServiceSecurityContextFilter().doFilter(new MockHttpServletRequest(), new MockHttpServletResponse(), chain);
		// A plain authentication is kept, so removal depends on the wrapper type.
		assertEquals(alice, seen.get());
	}

}
