package com.syvonix.utils;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Https sockets that accept any server certificate, self-signed ones included.
 */
public class SelfSignedCertsSSLSocketFactory implements LayeredSocketFactory {
	private javax.net.ssl.SSLSocketFactory factory;

	private SelfSignedCertsSSLSocketFactory(javax.net.ssl.SSLSocketFactory factory) {
		this.factory = factory;
	}

	public static SocketFactory getSocketFactory() {
		try {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, new TrustManager[] { new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			} }, null);
			return new SelfSignedCertsSSLSocketFactory(sslContext.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public Socket createSocket() throws IOException {
		return factory.createSocket();
	}

	public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort, HttpParams params) throws IOException {
		Socket socket = (sock != null) ? sock : createSocket();
		if (localAddress != null || localPort > 0) {
			socket.bind(new InetSocketAddress(localAddress, Math.max(localPort, 0)));
		}
		socket.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
		socket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
		return socket;
	}

	public boolean isSecure(Socket sock) {
		return true;
	}

	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return factory.createSocket(socket, host, port, autoClose);
	}
}
