/*
 * Chooses the redirect URL after a successful login. It returns the default target when
 * alwaysUseDefaultTargetUrl is set. Otherwise it uses the original request URL held in an
 * OriginalRequestUrlSavedRequest from the session request cache, and falls back to the default
 * when there is no such saved request or its URL is blank.
 */
package org.obterex.commons.spring.security.handler;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.obterex.commons.spring.web.OriginalRequestUrlHttpSessionRequestCache;
import org.obterex.commons.spring.web.OriginalRequestUrlSavedRequest;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationSuccessHandler;
import org.springframework.security.web.savedrequest.RequestCache;
import org.springframework.security.web.savedrequest.SavedRequest;

public class RedirectOriginalRequestUrlAuthSuccessHandler
		extends SimpleUrlAuthenticationSuccessHandler {

	/**
	 * The field is static, so every instance of this handler reads saved requests through the same
	 * cache object.
	 */
	private static final RequestCache REQUEST_CACHE = new OriginalRequestUrlHttpSessionRequestCache();

	@Override
	protected String determineTargetUrl(HttpServletRequest request,
			HttpServletResponse response) {
		 if (isAlwaysUseDefaultTargetUrl()) {
		        return super.getDefaultTargetUrl();
		 }
		 SavedRequest savedRequest = REQUEST_CACHE.getRequest(request, response);
		 if (Objects.isNull(savedRequest) || !(savedRequest instanceof OriginalRequestUrlSavedRequest)) {
			return super.getDefaultTargetUrl();
		 }
		 OriginalRequestUrlSavedRequest originalRequestUrlSavedRequest = (OriginalRequestUrlSavedRequest)savedRequest;
		 String originalRequestUrl = originalRequestUrlSavedRequest.getOriginalRequestUrl();
		 String targetUrl = null;
		 // isBlank also covers null, empty and whitespace-only values, so a stored URL of "  "
		 // leads to the default target URL.
		 if (Objects.isNull(originalRequestUrl) || StringUtils.isBlank(originalRequestUrl)) {
			targetUrl = super.getDefaultTargetUrl();
		 } else {
			targetUrl = originalRequestUrl;
		 }
		 return targetUrl;
	}

}
