package com.ibm.license.mgmt.vmmanager.kvm.rhevm;

import com.ibm.license.mgmt.pdf.Copyright;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.wink.client.ClientAuthenticationException;
import org.apache.wink.client.ClientRequest;
import org.apache.wink.client.ClientResponse;
import org.apache.wink.client.handlers.AbstractAuthSecurityHandler;
import org.apache.wink.client.handlers.ClientHandler;
import org.apache.wink.client.handlers.HandlerContext;

/**
 * Basic authentication for the RHEV-M REST API without the challenge round trip of Wink's
 * BasicAuthSecurityHandler: every request carries the credentials, and a 401 answer is not retried
 * but fails at once with a ClientAuthenticationException.
 */
public class BasicAuthSecurityNoOpHandler extends AbstractAuthSecurityHandler implements ClientHandler {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final int UNAUTHORIZED = 401;

	@Override
	public ClientResponse handle(ClientRequest request, HandlerContext context) throws Exception {
		// The user name and password are joined with a colon, encoded as UTF-8 and then as Base64.
		String credentials = handlerUsername + ":" + handlerPassword; //$NON-NLS-1$
		// Set before every request is sent, so no 401 challenge has to come first.
		request.getHeaders().putSingle("Authorization", //$NON-NLS-1$
				"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8))); //$NON-NLS-1$
		ClientResponse response = context.doChain(request);
		// A 401 is never retried or handed back as a response; it becomes an authentication
		// failure at once.
		if (response.getStatusCode() == UNAUTHORIZED) {
			throw new ClientAuthenticationException("The RHEV-M manager refused the credentials of the user " + handlerUsername); //$NON-NLS-1$
		}
		return response;
	}
}
