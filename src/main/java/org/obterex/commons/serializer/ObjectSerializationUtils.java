/*
 * Builds ObjectSerializer instances by format. The only format is Hessian, which writes an object
 * to Hessian bytes, encodes them as Base64 text, and reads such text back. Every serializer made
 * here shares one static SerializerFactory with its class whitelist switched on, and each one
 * keeps its own target class for the final cast.
 */
package org.obterex.commons.serializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.commons.codec.binary.Base64;

import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.Hessian2Output;
import com.caucho.hessian.io.SerializerFactory;

public final class ObjectSerializationUtils {

	private ObjectSerializationUtils() {
	}

	public static <T> ObjectSerializer<T> newObjectSerializer(SupportSerializer supportSerializer, Class<T> type) {
		// A null argument throws NullPointerException at this switch, before any case is tried.
		switch (supportSerializer) {
		case HESSIAN:
			return new HessianObjectSerializer<>(type);
		default:
			throw new IllegalArgumentException("Unsupported serializer: " + supportSerializer);
		}
	}

	private static class HessianObjectSerializer<T> implements ObjectSerializer<T> {

		// 反序列化只允许 java.* 与 spring security 的类，其余的类读成 Map
		private static final SerializerFactory SERIALIZER_FACTORY = new SerializerFactory();

		static {
			// Runs once when the class loads, so the whitelist is in place before any
			// deserializeBase64String call.
			SERIALIZER_FACTORY.getClassFactory().setWhitelist(true);
			SERIALIZER_FACTORY.getClassFactory().allow("org.springframework.security.*");
		}

		private final Class<T> type;

		HessianObjectSerializer(Class<T> type) {
			this.type = type;
		}

		@Override
		public String serializeToBase64String(T object) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			Hessian2Output output = new Hessian2Output(bytes);
			try {
				output.writeObject(object);
				// Closing before toByteArray pushes anything Hessian2Output still buffers into
				// bytes.
				output.close();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			return Base64.encodeBase64String(bytes.toByteArray());
		}

		@Override
		public T deserializeBase64String(String base64String) {
			Hessian2Input input = new Hessian2Input(new ByteArrayInputStream(Base64.decodeBase64(base64String)));
			// This must come before readObject so that the shared whitelisted factory decides
			// which classes get built.
			input.setSerializerFactory(SERIALIZER_FACTORY);
			try {
				// If the decoded object is not a T, the cast throws ClassCastException rather than
				// IOException, so that error leaves this method without being wrapped.
				return type.cast(input.readObject());
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

}
