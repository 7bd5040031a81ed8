/*
 * Tests the login success handler against requests saved by
 * OriginalRequestUrlHttpSessionRequestCache. A request saved in a session is expected to redirect
 * back to its full original URL after login. A request without a saved one is expected to go to
 * the default target, and alwaysUseDefaultTargetUrl is expected to override a saved URL.
 */
package org.obterex.commons.spring.security.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.obterex.commons.spring.web.OriginalRequestUrlHttpSessionRequestCache;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.authentication.TestingAuthenticationToken;

class RedirectOriginalRequestUrlAuthSuccessHandlerTest {

	private final RedirectOriginalRequestUrlAuthSuccessHandler handler = new RedirectOriginalRequestUrlAuthSuccessHandler();

	private String redirectAfterLogin(MockHttpServletRequest request) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		// The returned value is the redirect URL recorded on the mock response.
		handler.onAuthenticationSuccess(request, response, new TestingAuthenticationToken("alice", null));
		return response.getRedirectedUrl();
	}

	@Test
	void loginGoesBackToUrlFirstAskedFor() throws Exception {
		MockHttpServletRequest asked = new MockHttpServletRequest("GET", "/orders");
		asked.setQueryString("id=7");
		// Stores an OriginalRequestUrlSavedRequest in the session of the asked request, creating
		// that session.
		new OriginalRequestUrlHttpSessionRequestCache().saveRequest(asked, new MockHttpServletResponse());
		MockHttpServletRequest login = new MockHttpServletRequest("POST", "/login");
		// Sharing the session is what lets the handler find the saved request.
		login.setSession(asked.getSession());
		handler.setDefaultTargetUrl("/home");

		assertEquals("http://localhost/orders?id=7", redirectAfterLogin(login));
		// A fresh request has no session and so nothing saved, which leaves the default target.
		assertEquals("/home", redirectAfterLogin(new MockHttpServletRequest("POST", "/login")));
		handler.setAlwaysUseDefaultTargetUrl(true);
		// The same login request, whose session still holds a saved request, now gets the default.
		assertEquals("/home", redirectAfterLogin(login));
	}

}
