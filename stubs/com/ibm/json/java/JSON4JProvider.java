/*
 * Stand-in for the JAX-RS entity provider of IBM JSON4J that IBM's runtime supplies beside the
 * JSON4J classes: reads and writes JSONObject and JSONArray entities as JSON text in UTF-8.
 * Apache Wink registers it from META-INF/wink-application, where it reads such providers.
 */
package com.ibm.json.java;

import com.ibm.license.mgmt.pdf.Copyright;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

@Provider
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class JSON4JProvider implements MessageBodyReader<Object>, MessageBodyWriter<Object> {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static boolean isJson(Class<?> type) {
		return JSONObject.class.isAssignableFrom(type) || JSONArray.class.isAssignableFrom(type);
	}

	@Override
	public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return type == JSONObject.class || type == JSONArray.class;
	}

	@Override
	public Object readFrom(Class<Object> type, Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException {
		String text = new String(entityStream.readAllBytes(), StandardCharsets.UTF_8);
		return JSONArray.class.equals(type) ? JSONArray.parse(text) : JSONObject.parse(text);
	}

	@Override
	public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return isJson(type);
	}

	@Override
	public long getSize(Object t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return -1;
	}

	@Override
	public void writeTo(Object t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException {
		entityStream.write(t.toString().getBytes(StandardCharsets.UTF_8));
	}
}
