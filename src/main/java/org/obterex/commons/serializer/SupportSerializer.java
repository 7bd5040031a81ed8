/*
 * Lists the formats the factory method can build; HESSIAN is the only constant.
 */
package org.obterex.commons.serializer;

/**
 * ObjectSerializationUtils 可以创建的序列化方式。
 */
public enum SupportSerializer {

	HESSIAN

}
