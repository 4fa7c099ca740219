/*
 * Checks NmpAdNetwork's HTTP calls against a local HttpServer that records each request and
 * answers with the status and body the test sets. The JVM's http proxy properties point at that
 * server, so the client's requests reach it whatever host its URLs name, and the handler keeps
 * only the path. Each test sets status or reply, calls the NmpAdNetwork singleton, waits on a
 * Reply, then checks the callback values and the recorded form body.
 */
package com.brirero.adnetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class NmpAdNetworkTest {

	private HttpServer server;
	// each request as "METHOD path?body"
	private final LinkedBlockingQueue<String> requests = new LinkedBlockingQueue<String>();
	/**
	 * Volatile because the server's handler thread reads these while the test thread changes them
	 * between calls.
	 */
	private volatile int status = 200;
	private volatile String reply = "1";

	@Before
	public void startServer() throws Exception {
		// Port 0 takes any free port, and the proxy setting below reads the real port back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + "?" + body);
			byte[] out = reply.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, out.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(out);
			}
		});
		server.start();
		// This JVM's plain-HTTP connections now go to this server; they are cleared after each
		// test so later tests don't inherit them.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@After
	public void stopServer() {
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** Records the callback and waits, bounded, for it on the main looper. */
	static class Reply implements NmpAdNetwork.AdApiCallback {
		volatile boolean done;
		String exceptionMessage;
		String result;

		@Override
		public void onCompleted(String exceptionMessage, String result) {
			this.exceptionMessage = exceptionMessage;
			this.result = result;
			done = true;
		}

		/**
		 * Idling the main looper runs callbacks posted there on the test thread. It gives up after
		 * 10 s and then fails.
		 */
		void await() throws InterruptedException {
			long end = System.currentTimeMillis() + 10000;
			while (!done && System.currentTimeMillis() < end) {
				Shadows.shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			assertTrue("no callback", done);
		}
	}

	/**
	 * Splits the part after the first '?' on '&', so "POST /a?page=2&userId=u" gives [page=2,
	 * userId=u]. The tests use containsAll, so parameter order does not matter.
	 */
	private static List<String> params(String request) {
		return Arrays.asList(request.substring(request.indexOf('?') + 1).split("&"));
	}

	@Test
	public void initRewardApiPostsBothKeysAndHandsOnTheResult() throws Exception {
		// The server answers with this constant, and the callback must pass it on unchanged as
		// "1300".
		reply = NmpAdNetwork.RC_EXPIRE_APP_AD_KEY;
		Reply r = new Reply();
		NmpAdNetwork.getInstance().initRewardApi("user 1", "key-1", r);
		r.await();
		assertNull(r.exceptionMessage);
		assertEquals("1300", r.result);
		String request = requests.poll();
		assertTrue(request, request.startsWith("POST /wifi/callback/addNmpAdRewardTime.do?"));
		// The space in "user 1" arrives form-encoded as "+".
		assertTrue(request, params(request).containsAll(Arrays.asList("userId=user+1", "appAdKey=key-1")));
	}

	@Test
	public void initRewardApiErrorPaths() throws Exception {
		Reply r = new Reply();
		// These checks need no await because code 1000 for an empty userId and code 1100 for a
		// null key arrive before any request is sent, which the empty queue then confirms.
		NmpAdNetwork.getInstance().initRewardApi("", "key-1", r);
		assertEquals(Arrays.asList(null, "1000"), Arrays.asList(r.exceptionMessage, r.result));
		r = new Reply();
		NmpAdNetwork.getInstance().initRewardApi("user-1", null, r);
		assertEquals(Arrays.asList(null, "1100"), Arrays.asList(r.exceptionMessage, r.result));
		assertTrue(requests.isEmpty());

		// A 500 status gives code "100" with no exception message.
		status = 500;
		r = new Reply();
		NmpAdNetwork.getInstance().initRewardApi("user-1", "key-1", r);
		r.await();
		assertEquals(Arrays.asList(null, "100"), Arrays.asList(r.exceptionMessage, r.result));

		// With the server stopped the connection fails, and that failure arrives as a non-null
		// exception message.
		server.stop(0);
		r = new Reply();
		NmpAdNetwork.getInstance().initRewardApi("user-1", "key-1", r);
		r.await();
		assertNotNull(r.exceptionMessage);
	}

	@Test
	public void setRequestSendsCallerParamsWithBothKeys() throws Exception {
		NmpAdNetwork ad = NmpAdNetwork.getInstance();
		Reply init = new Reply();
		// getInstance returns one shared object, so the userId and appAdKey that setRequest adds
		// come from this initRewardApi call. Clearing the queue drops the request that this call
		// made.
		ad.initRewardApi("user-2", "key-2", init);
		init.await();
		requests.clear();
		reply = "{\"point\":5}";
		Map<String, String> own = new HashMap<String, String>();
		own.put("page", "2");
		Reply r = new Reply();
		ad.setRequest("/wifi/point.do", own, r);
		r.await();
		assertNull(r.exceptionMessage);
		assertEquals("{\"point\":5}", r.result);
		String request = requests.poll();
		assertTrue(request, request.startsWith("POST /wifi/point.do?"));
		assertTrue(request, params(request).containsAll(Arrays.asList("page=2", "userId=user-2", "appAdKey=key-2")));
	}

	@Test
	public void getUserIdIsTheAndroidId() {
		Context context = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		assertEquals("device-1", NmpAdNetwork.getUserId(context));
	}
}
