/*
 * A saved request that also stores the client's full URL, computed once from the live request at
 * construction.
 */
package org.obterex.commons.spring.web;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.web.PortResolver;
import org.springframework.security.web.savedrequest.DefaultSavedRequest;
import org.springframework.security.web.util.UrlUtils;

/**
 * 另外记下客户端原始请求的完整URL（含查询字符串）。
 */
public class OriginalRequestUrlSavedRequest extends DefaultSavedRequest {

	private final String originalRequestUrl;

	public OriginalRequestUrlSavedRequest(HttpServletRequest request, PortResolver portResolver) {
		super(request, portResolver);
		this.originalRequestUrl = UrlUtils.buildFullRequestUrl(request);
	}

	public String getOriginalRequestUrl() {
		return originalRequestUrl;
	}

}
