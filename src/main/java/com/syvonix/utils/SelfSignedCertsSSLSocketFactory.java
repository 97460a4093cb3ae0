/*
 * Gives HttpClient a socket factory built on the platform's default TLS context and runs the
 * strict host name check on each socket it connects or layers. connectSocket binds, connects and
 * applies the request parameters' timeouts before it checks; createSocket with a socket wraps a
 * connection that is already open, for example a tunnel.
 */
package com.syvonix.utils;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Https sockets that check the server's certificate against the device's trusted ones, and its host
 * name.
 */
public class SelfSignedCertsSSLSocketFactory implements LayeredSocketFactory {
	private javax.net.ssl.SSLSocketFactory factory;

	private SelfSignedCertsSSLSocketFactory(javax.net.ssl.SSLSocketFactory factory) {
		this.factory = factory;
	}

	public static SocketFactory getSocketFactory() {
		try {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			// Null key managers, trust managers and random source make the context use the
			// platform defaults.
			sslContext.init(null, null, null);
			return new SelfSignedCertsSSLSocketFactory(sslContext.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
			// Callers get null when a TLS context cannot be made.
			return null;
		}
	}

	public Socket createSocket() throws IOException {
		return factory.createSocket();
	}

	public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort, HttpParams params) throws IOException {
		Socket socket = (sock != null) ? sock : createSocket();
		if (localAddress != null || localPort > 0) {
			// Reached with a local address or a positive port; a port of 0 or below becomes 0,
			// which binds to any free port.
			socket.bind(new InetSocketAddress(localAddress, Math.max(localPort, 0)));
		}
		socket.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
		socket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
		// The cast needs an SSL socket; a host name that does not match throws an SSLException,
		// which is an IOException.
		SSLSocketFactory.STRICT_HOSTNAME_VERIFIER.verify(host, (SSLSocket) socket);
		return socket;
	}

	public boolean isSecure(Socket sock) {
		return true;
	}

	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		Socket layered = factory.createSocket(socket, host, port, autoClose);
		SSLSocketFactory.STRICT_HOSTNAME_VERIFIER.verify(host, (SSLSocket) layered);
		return layered;
	}
}
