/*
 * Checks the REST helpers. It reads numbers from a serialized session, and maps exceptions to HTTP
 * status codes and JSON error bodies. It also validates id and boolean parameters, escapes LIKE
 * patterns, and reads the Range, Accept, Accept-Charset, Accept-Language and custom headers.
 * Headers come from `headers(...)`, a proxy whose only working method is `getRequestHeaders`.
 */
package com.ibm.license.mgmt.util.rest;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Locale;

import javax.ws.rs.core.HttpHeaders;

import org.junit.jupiter.api.Test;

import com.ibm.json.java.JSONObject;
import com.ibm.license.mgmt.rest.MultivaluedHashMap;
import com.ibm.license.mgmt.util.exceptions.BadRequestException;
import com.ibm.license.mgmt.util.exceptions.EntityNotFoundException;
import com.ibm.license.mgmt.util.exceptions.PermissionAuthenticationException;
import com.ibm.license.mgmt.util.exceptions.RequestedRangeTooLargeException;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.exceptions.TokenAuthenticationException;
import com.ibm.license.mgmt.util.exceptions.UnprocessableEntityException;

class RestUtilsTest {

	/**
	 * Marshal.dump (Ruby 4.8 format, written by JRuby 9.4) of a Rails session: {"session_id"=>"9f1c",
	 * "flash"=>{"discard"=>[], "flashes"=>{"notice"=>"Gespeichert ü"}}, "user_id"=>7,
	 * :last_visit_java=>1718000000 (a bignum in Marshal), "token"=>"x", "copy"=>(link to the flash)}
	 */
	private static final byte[] SESSION = HexFormat.of().parseHex("04087b0b49220f73657373696f6e5f6964063a064554492209"
			+ "39663163063b005449220a666c617368063b00547b0749220c64697363617264063b00545b0049220c666c61736865"
			+ "73063b00547b0649220b6e6f74696365063b0054492213476573706569636865727420c3bc063b005449220c7573"
			+ "65725f6964063b0054690c3a146c6173745f76697369745f6a6176616c2b078099666649220a746f6b656e063b00"
			+ "5449220678063b0054492209636f7079063b00544009");

	@Test
	void readsNumbersOfARailsSession() throws IOException {
		// Looks up the value stored under the key and returns it as a number.
		assertEquals(7L, RubySessionUnmarshaller.unmarshalIntNumber(SESSION, "user_id"));
		assertEquals(1718000000L, RubySessionUnmarshaller.unmarshalLongNumber(SESSION, "last_visit_java"));
		// A key that is not present gives null, not an exception.
		assertNull(RubySessionUnmarshaller.unmarshalIntNumber(SESSION, "no_such_key"));
		// The value under "token" is a string, so asking for a number throws.
		assertThrows(IOException.class, () -> RubySessionUnmarshaller.unmarshalLongNumber(SESSION, "token"));
		// Cut to its first 60 bytes, the data is incomplete, so reading it throws.
		assertThrows(IOException.class, () -> RubySessionUnmarshaller.unmarshalIntNumber(Arrays.copyOf(SESSION, 60), "user_id"));
		// JSON bytes are not in the expected binary format and are rejected.
		assertThrows(IOException.class, () -> RubySessionUnmarshaller.unmarshalIntNumber("{\"user_id\":7}".getBytes(), "user_id"));
	}

	@Test
	void errorStatusFollowsTheExceptionType() throws IOException {
		// Each exception subtype maps to its own status; the base `SlmException` falls back to
		// 500.
		assertEquals(400, status(new BadRequestException("CODIF2017E", null)));
		assertEquals(401, status(new TokenAuthenticationException("CODIF8163E")));
		assertEquals(403, status(new PermissionAuthenticationException("CODIF8162E")));
		assertEquals(404, status(new EntityNotFoundException("CODDB2002E", null)));
		assertEquals(416, status(new RequestedRangeTooLargeException("CODDB2023E", null)));
		assertEquals(422, status(new UnprocessableEntityException("CODDB2102E", null)));
		assertEquals(500, status(new SlmException("CODDB2001E")));
		// The overload that takes a code, a locale and null also gives 500.
		assertEquals(500, RestUtils.buildErrorResponse("CODIF2002E", Locale.US, null).getStatus());

		// The parameters {"limit", "x"} are filled into the message text for the code, in the
		// order the assertion shows.
		JSONObject body = JSONObject.parse((String) RestUtils.buildErrorResponse(
				new BadRequestException("CODIF2017E", new Object[] { "limit", "x" }), Locale.US).getEntity());
		assertEquals("CODIF2017E", body.get("errorCode"));
		assertEquals("The value \"x\" of the parameter \"limit\" is not valid.", body.get("message"));
		// a code without text (an exception made from a plain message) is shown as it is
		body = JSONObject.parse((String) RestUtils.buildErrorResponse(new SlmException("Disk full"), Locale.US).getEntity());
		assertEquals("Disk full", body.get("message"));
	}

	@Test
	void validatesParameters() throws BadRequestException {
		// The leading space is trimmed before parsing, giving 12.
		assertEquals(12L, RestUtils.getAndValidateIdValue(" 12", true, "computerGroupId"));
		// A missing optional value gives null.
		assertNull(RestUtils.getAndValidateIdValue(null, false, "computerGroupId"));
		// An empty required value is rejected, and the parameters for the error text are the name
		// and a single space.
		BadRequestException missing = assertThrows(BadRequestException.class, () -> RestUtils.getAndValidateIdValue("", true, "computerGroupId"));
		assertArrayEquals(new Object[] { "computerGroupId", " " }, missing.getTextParameters());
		// Negative numbers and exponent notation are both rejected as ids.
		assertThrows(BadRequestException.class, () -> RestUtils.getAndValidateIdValue("-1", false, "productId"));
		assertThrows(BadRequestException.class, () -> RestUtils.getAndValidateIdValue("1e3", false, "productId"));

		// Case is ignored for true, but other words such as "yes" are rejected.
		assertEquals(Boolean.TRUE, RestUtils.getAndValidateBooleanValue("TRUE", false, "clearCache"));
		assertNull(RestUtils.getAndValidateBooleanValue(null, false, "clearCache"));
		assertThrows(BadRequestException.class, () -> RestUtils.getAndValidateBooleanValue("yes", false, "clearCache"));

		// `%`, `_` and the backslash are each prefixed with a backslash, giving 100\%\_a\\b.
		assertEquals("100\\%\\_a\\\\b", RestUtils.getLikeEscapedString("100%_a\\b"));
	}

	@Test
	void readsRequestHeaders() throws BadRequestException {
		// The lowercase name still matches, so header names are compared without case.
		Range range = RestUtils.extractRange(headers("range", "items=5-24"));
		assertEquals(5, range.getStart());
		assertEquals(24, range.getEnd());
		// An open end becomes `Integer.MAX_VALUE`.
		assertEquals(Integer.MAX_VALUE, RestUtils.extractRange(headers("Range", "items=5-")).getEnd());
		assertNull(RestUtils.extractRange(headers()));
		// Only the "items" unit is accepted; "bytes" is a bad request.
		assertThrows(BadRequestException.class, () -> RestUtils.extractRange(headers("Range", "bytes=0-10")));

		// JSON without q counts as 1 and beats XML at 0.5; at 0.2 it loses to XML at 1. No Accept
		// header gives false.
		assertTrue(RestUtils.ifGenerateJsonResponse(headers("Accept", "application/xml;q=0.5, application/json")));
		assertFalse(RestUtils.ifGenerateJsonResponse(headers("Accept", "application/json;q=0.2, application/xml")));
		assertFalse(RestUtils.ifGenerateJsonResponse(headers()));

		// The unknown charset is skipped, and utf-8 at 0.8 beats iso-8859-1 at 0.5. The result is
		// the canonical name "UTF-8".
		assertEquals("UTF-8", RestUtils.getCharset(headers("Accept-Charset", "no-such-charset, iso-8859-1;q=0.5, utf-8;q=0.8")));
		// A bare wildcard gives null, so the caller keeps its default charset.
		assertNull(RestUtils.getCharset(headers("Accept-Charset", "*")));
		// The wildcard is skipped even though it has the highest q, so de-DE at 0.9 wins.
		assertEquals(Locale.GERMANY, RestUtils.getLocale(headers("Accept-Language", "*;q=1, de-DE;q=0.9, en;q=0.5")));
		// With no header the locale is US.
		assertEquals(Locale.US, RestUtils.getLocale(headers()));
		assertEquals(42L, RestUtils.extractLongValue(headers("USER_ID", "42"), "USER_ID"));
		// A header value that is not a number gives null, not an exception.
		assertNull(RestUtils.extractLongValue(headers("USER_ID", "me"), "USER_ID"));
	}

	/**
	 * Builds the error response in US English and returns only its status code.
	 */
	private static int status(SlmException e) {
		return RestUtils.buildErrorResponse(e, Locale.US).getStatus();
	}

	/** request headers of name/value pairs */
	private static HttpHeaders headers(String... nameValues) {
		MultivaluedHashMap<String, String> map = new MultivaluedHashMap<String, String>();
		// Reads the arguments as name, value pairs; an odd count would index past the end of the
		// array.
		for (int i = 0; i < nameValues.length; i += 2) {
			map.add(nameValues[i], nameValues[i + 1]);
		}
		// Any other `HttpHeaders` method throws, naming itself, so a helper that uses another
		// accessor fails visibly.
		return (HttpHeaders) Proxy.newProxyInstance(RestUtilsTest.class.getClassLoader(), new Class<?>[] { HttpHeaders.class },
				(proxy, method, args) -> {
					if (method.getName().equals("getRequestHeaders")) {
						return map;
					}
					throw new UnsupportedOperationException(method.getName());
				});
	}
}
