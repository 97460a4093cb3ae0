package com.syvonix;

import org.junit.rules.ExternalResource;

import retailstub.RetailServer;

/**
 * Runs the retail server stand-in on port 80 around a test class:
 * {@code @ClassRule public static StubServer server = new StubServer();}
 */
public class StubServer extends ExternalResource {
	@Override
	protected void before() throws Exception {
		// start also binds port 443 for https, so both ports must be free.
		RetailServer.start(80);
	}

	@Override
	protected void after() {
		RetailServer.stop();
	}
}
