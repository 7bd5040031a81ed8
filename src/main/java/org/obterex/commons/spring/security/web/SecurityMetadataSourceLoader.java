package org.obterex.commons.spring.security.web;

import java.util.Collection;
import java.util.LinkedHashMap;

import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.web.util.matcher.RequestMatcher;

/**
 * 安全元数据源加载器接口，提供从指定数据源加载安全元数据的方法。
 * 安全元数据是指对请求匹配器进行处理，并提供配置属性集合。
 *
 * 此接口通常用于实现在 Spring Security 中加载安全规则的逻辑。
 */
public interface SecurityMetadataSourceLoader {
    /**
     * 根据提供的资源加载安全元数据。
     *
     * @param res 用于加载安全元数据的资源，类型可以根据实现而有所不同
     * @return 加载的安全元数据，映射为请求匹配器和对应的配置属性集合
     */
    LinkedHashMap<RequestMatcher, Collection<ConfigAttribute>> loadSecurityMetadataSource(Object res);
}
