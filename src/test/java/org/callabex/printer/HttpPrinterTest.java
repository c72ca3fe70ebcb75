/*
 * Starts a local HTTP server, points httpprinter at it, and checks that the posted bodies carry
 * the log name examplelog and both transactions with two events each.
 */
package org.callabex.printer;

import static org.junit.Assert.assertEquals;

import java.io.ObjectInputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.callabex.PerfLogFactory;
import org.callabex.TestSupport;
import org.callabex.log.AbstractPerfTransaction;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class HttpPrinterTest {

	@Test
	public void postsTheLogNameAndTheTransactionsWithTheirEvents() throws Exception {
		final Set<Object> names = new HashSet<Object>();
		final List<Object> received = new ArrayList<Object>();
		// Port 0 lets the system choose a free port, which is read back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/perflog", new HttpHandler() {
			public void handle(HttpExchange exchange) {
				try {
					// Each request body is a gzip-compressed serialized Object[] holding the log
					// name first and the list of transactions second.
					Object[] body = (Object[]) new ObjectInputStream(new GZIPInputStream(exchange.getRequestBody())).readObject();
					// Handlers run on the server's own thread, so the shared collections are
					// updated under one lock.
					synchronized (received) {
						names.add(body[0]);
						received.addAll((List<?>) body[1]);
					}
					// A length of -1 sends the response with no body.
					exchange.sendResponseHeaders(200, -1);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				exchange.close();
			}
		});
		server.start();
		TestSupport.workFolder("HttpPrinterTest");
		TestSupport.config.setProperty("httpprinter.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/perflog");
		TestSupport.config.setProperty("examplelog.printer", "httpprinter");
		PerfLogFactory.init();
		TestSupport.run("first", "second");
		PerfLogFactory.destroy();
		server.stop(0);

		assertEquals(Collections.singleton("examplelog"), names);
		assertEquals(2, received.size());
		for (Object item : received) {
			assertEquals(2, ((AbstractPerfTransaction) item).eventList.size());
		}
	}
}
