package com.ibm.license.mgmt.datacollector.rmi;

import com.ibm.ilmt.common.encryption.EncryptionUtils;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.license.mgmt.datacollector.configuration.ConfigurationHelper;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.logging.LT;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Remote calls over the TLS control socket of the running collector, one JSON object per line:
 * a request <code>{"method": name, "params": [texts]}</code>, an answer <code>{"result": text}</code>
 * or <code>{"error": text}</code>.
 * <ul>
 * <li>Server side: an instance runs (as a thread) for each accepted connection, calling the methods of
 * the interfaces the implementation has.</li>
 * <li>Client side: {@link #getClient(Class, InetAddress, int)} gives a proxy of the interface whose calls
 * are sent to the collector; it connects on the first call and trusts only the certificate of the
 * control socket's key store. {@link #close()} ends the connection.</li>
 * </ul>
 */
public class JSON_RMI implements InvocationHandler, Runnable {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASS_NAME = JSON_RMI.class.getName();

	private static final String METHOD = "method"; //$NON-NLS-1$
	private static final String PARAMS = "params"; //$NON-NLS-1$
	private static final String RESULT = "result"; //$NON-NLS-1$
	private static final String ERROR = "error"; //$NON-NLS-1$
	private static final String CONTROL_SOCKET_KEY_ALIAS = "clikey"; //$NON-NLS-1$

	/**
	 * Milliseconds a client waits for an answer (a reload reads all configuration files), and a served
	 * connection waits for the next request before it is closed.
	 */
	private static final int READ_TIMEOUT = 5 * 60 * 1000;

	private final InetAddress host;

	private final int port;

	private final Object implementation;

	private final SSLSocketFactory socketFactory;

	private Socket socket;

	private BufferedReader reader;

	private Writer writer;

	/**
	 * Server side: serves the requests of an accepted connection.
	 * 
	 * @param host
	 *            the address and
	 * @param port
	 *            the port of the control socket
	 */
	public JSON_RMI(InetAddress host, int port, Socket socket, Object implementation) {
		this.host = host;
		this.port = port;
		this.socket = socket;
		this.implementation = implementation;
		// Server side never calls invoke, so it needs no socket factory.
		this.socketFactory = null;
	}

	private JSON_RMI(InetAddress host, int port, SSLSocketFactory socketFactory) {
		this.host = host;
		this.port = port;
		// The socket stays null until the first call connects.
		this.implementation = null;
		this.socketFactory = socketFactory;
	}

	/**
	 * @return a proxy of the interface that calls the collector listening on the address and port
	 * @throws IOException
	 *             when the control socket's key store cannot be read
	 */
	public static <T> T getClient(Class<T> remoteInterface, InetAddress host, int port) throws IOException {
		// The key store is read here, so a missing or broken store fails getClient rather than the
		// first call.
		JSON_RMI handler = new JSON_RMI(host, port, trustingSocketFactory());
		return remoteInterface.cast(Proxy.newProxyInstance(remoteInterface.getClassLoader(), new Class<?>[] { remoteInterface }, handler));
	}

	/** A TLS socket factory that trusts the certificate of the control socket only. */
	private static SSLSocketFactory trustingSocketFactory() throws IOException {
		String storePath = ConfigurationHelper.getPrivateVMMANCLIStoreFilePath();
		try (InputStream in = new FileInputStream(storePath)) {
			KeyStore store = KeyStore.getInstance("PKCS12"); //$NON-NLS-1$
			// The password comes from the same EncryptionUtils.getRandom() call that gives keytool
			// its -storepass when the store is made.
			store.load(in, EncryptionUtils.getRandom().toCharArray());
			Certificate certificate = store.getCertificate(CONTROL_SOCKET_KEY_ALIAS);
			if (certificate == null) {
				throw new IOException("No certificate " + CONTROL_SOCKET_KEY_ALIAS + " in " + storePath); //$NON-NLS-1$ //$NON-NLS-2$
			}
			KeyStore trusted = KeyStore.getInstance("PKCS12"); //$NON-NLS-1$
			// An empty store holding only the clikey certificate, so no authority of the default
			// trust store is accepted.
			trusted.load(null, null);
			trusted.setCertificateEntry(CONTROL_SOCKET_KEY_ALIAS, certificate);
			TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagers.init(trusted);
			SSLContext context = SSLContext.getInstance("TLS"); //$NON-NLS-1$
			// No key managers: the client presents no certificate of its own.
			context.init(null, trustManagers.getTrustManagers(), null);
			return context.getSocketFactory();
		} catch (GeneralSecurityException e) {
			throw new IOException("The key store " + storePath + " cannot be used: " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	// ------------------------------------------------------------------ server side

	@Override
	public void run() {
		try {
			// A client silent for READ_TIMEOUT gets a SocketTimeoutException, which ends the loop
			// and closes the connection.
			socket.setSoTimeout(READ_TIMEOUT);
			openStreams();
			String line;
			// One request per line. Each answer is written as one line and flushed before the next
			// read, because the client blocks on it. The end of the stream ends the connection.
			while ((line = reader.readLine()) != null) {
				writer.write(answer(line).toString());
				writer.write('\n');
				writer.flush();
			}
		} catch (IOException e) {
			LT.debug(CLASS_NAME, "run()", "Control connection on " + host + ":" + port + " ended: " + e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		} finally {
			close();
		}
	}

	private JSONObject answer(String line) {
		JSONObject answer = new JSONObject();
		try {
			// Any parse or call failure becomes an "error" answer; the connection stays open for
			// the next request.
			JSONObject request = JSONObject.parse(line);
			Object name = request.get(METHOD);
			// Missing or non-array "params" counts as no parameters.
			JSONArray params = request.get(PARAMS) instanceof JSONArray ? (JSONArray) request.get(PARAMS) : new JSONArray();
			// A missing method name is looked up as "null" and answered as unknown.
			Method method = findMethod(String.valueOf(name), params.size());
			if (method == null) {
				answer.put(ERROR, "Unknown method " + name + " with " + params.size() + " parameters"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				return answer;
			}
			Object[] arguments = new Object[params.size()];
			for (int i = 0; i < arguments.length; i++) {
				// Every argument is passed as its text or null, matching the all-String rule of
				// findMethod; a JSON number 5 arrives as "5".
				arguments[i] = params.get(i) == null ? null : String.valueOf(params.get(i));
			}
			Object result = method.invoke(implementation, arguments);
			// A null result is sent as "result": null, which the client returns as null.
			answer.put(RESULT, result == null ? null : String.valueOf(result));
		} catch (InvocationTargetException e) {
			LT.error(CLASS_NAME, "answer(String)", e.getCause()); //$NON-NLS-1$
			answer.put(ERROR, String.valueOf(e.getCause()));
		} catch (IOException | ReflectiveOperationException | RuntimeException e) {
			LT.error(CLASS_NAME, "answer(String)", e); //$NON-NLS-1$
			answer.put(ERROR, e.toString());
		}
		return answer;
	}

	/** @return the method of a remote interface of the implementation taking the given number of texts */
	private Method findMethod(String name, int parameterCount) {
		// Only interfaces the class declares directly are searched, with their inherited methods.
		// Other public methods of the implementation cannot be called remotely.
		for (Class<?> remoteInterface : implementation.getClass().getInterfaces()) {
			for (Method method : remoteInterface.getMethods()) {
				if (method.getName().equals(name) && method.getParameterCount() == parameterCount) {
					boolean texts = true;
					// A method with any parameter that is not a String never matches.
					for (Class<?> type : method.getParameterTypes()) {
						texts &= type == String.class;
					}
					if (texts) {
						return method;
					}
				}
			}
		}
		return null;
	}

	// ------------------------------------------------------------------ client side

	@Override
	public synchronized Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// Object methods are answered locally and never sent; equals compares the proxies by
		// identity.
		if (method.getDeclaringClass() == Object.class) {
			switch (method.getName()) {
			case "equals": //$NON-NLS-1$
				return proxy == args[0];
			case "hashCode": //$NON-NLS-1$
				return System.identityHashCode(proxy);
			default:
				return "JSON_RMI client of " + host + ":" + port; //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		// Connects on first use, and again after close().
		if (socket == null) {
			SSLSocket sslSocket = (SSLSocket) socketFactory.createSocket(host, port);
			sslSocket.setSoTimeout(READ_TIMEOUT);
			// The handshake runs now, so an untrusted certificate fails here and not on the first
			// write.
			sslSocket.startHandshake();
			socket = sslSocket;
			openStreams();
		}
		JSONObject request = new JSONObject();
		request.put(METHOD, method.getName());
		JSONArray params = new JSONArray();
		if (args != null) {
			for (Object arg : args) {
				params.add(arg == null ? null : String.valueOf(arg));
			}
		}
		request.put(PARAMS, params);
		writer.write(request.toString());
		writer.write('\n');
		writer.flush();
		String line = reader.readLine();
		// Null means the collector closed the stream, for instance after READ_TIMEOUT without a
		// request.
		if (line == null) {
			throw new IOException("The collector closed the control connection without an answer to " + method.getName()); //$NON-NLS-1$
		}
		JSONObject answer = JSONObject.parse(line);
		// RMIInterface methods declare no IOException, so the proxy hands this to callers as an
		// UndeclaredThrowableException.
		if (answer.containsKey(ERROR)) {
			throw new IOException("The collector failed to do " + method.getName() + ": " + answer.get(ERROR)); //$NON-NLS-1$ //$NON-NLS-2$
		}
		Object result = answer.get(RESULT);
		return result == null ? null : String.valueOf(result);
	}

	private void openStreams() throws IOException {
		// Both ends use UTF-8, so non-ASCII paths and messages survive.
		reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
	}

	/**
	 * Ends the connection.
	 */
	public synchronized void close() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				LT.debug(CLASS_NAME, "close()", e.toString()); //$NON-NLS-1$
			}
			// A null socket makes the next invoke connect again.
			socket = null;
		}
	}
}
