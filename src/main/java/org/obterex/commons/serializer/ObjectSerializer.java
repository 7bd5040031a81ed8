/*
 * Contract for turning one T into Base64 text and back.
 */
package org.obterex.commons.serializer;

/**
 * 对象序列化器，序列化结果以Base64字符串表示，便于放在请求header里传递。
 */
public interface ObjectSerializer<T> {

	String serializeToBase64String(T object);

	T deserializeBase64String(String base64String);

}
