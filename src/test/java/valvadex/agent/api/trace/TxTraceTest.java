/*
 * Drives TxTrace through whole transactions and checks the ProfilePack each one sends, found
 * through SentProfiles by service name. HTTP transactions use servlet objects made with Proxy;
 * service transactions and executor child tasks are also covered. It also covers URL and method
 * filters that mark a request static so nothing is sent, sampling, throttling and error rules. The
 * settings live on the shared Configure and static Conf classes, and several tests restore theirs
 * in finally.
 */
package valvadex.agent.api.trace;

import static org.junit.Assert.*;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import valvadex.agent.Configure;
import valvadex.agent.conf.ConfThrottle;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.SentProfiles;
import valvadex.agent.instrumentation.executor.advice.ExecutorContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceSamplingManager;
import valvadex.agent.trace.sql.TraceSQL;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.step.MessageStepX;
import valvadex.lang.step.SqlStepX;
import valvadex.lang.step.Step;
import valvadex.util.HashUtil;

public class TxTraceTest {

	static Configure conf = Configure.getInstance();

	@BeforeClass
	public static void init() {
		// Run once before any test, so the profiles sent by each test can be looked up by name.
		SentProfiles.init();
	}

	/** A javax.servlet request and response made with Proxy; status and body are kept in maps. */
	static Object[] servlet(final String method, final String uri, final int status) {
		final Map<String, Object> attrs = new HashMap<String, Object>();
		final StringWriter body = new StringWriter();
		InvocationHandler req = new InvocationHandler() {
			public Object invoke(Object p, Method m, Object[] a) {
				String n = m.getName();
				// Attributes are kept in attrs, so whatever TxTrace sets on the request it can
				// read back.
				if (n.equals("getAttribute"))
					return attrs.get(a[0]);
				if (n.equals("setAttribute"))
					return attrs.put((String) a[0], a[1]);
				if (n.equals("getRequestURI"))
					return uri;
				// The host is fixed; only the path comes from uri.
				if (n.equals("getRequestURL"))
					return new StringBuffer("http://localhost:8080" + uri);
				if (n.equals("getMethod"))
					return method;
				if (n.equals("getRemoteAddr"))
					return "127.0.0.1";
				// Only User-Agent has a value, and the header name list is empty.
				if (n.equals("getHeader") && "User-Agent".equals(a[0]))
					return "junit";
				if (n.equals("getHeaderNames"))
					return Collections.enumeration(Collections.emptyList());
				return null;
			}
		};
		InvocationHandler res = new InvocationHandler() {
			public Object invoke(Object p, Method m, Object[] a) {
				if (m.getName().equals("getStatus"))
					return status;
				// Each getWriter wraps the same StringWriter, so text the agent writes to the
				// response can be read through the third array element.
				if (m.getName().equals("getWriter"))
					return new PrintWriter(body);
				return null;
			}
		};
		ClassLoader cl = TxTraceTest.class.getClassLoader();
		Object rq = Proxy.newProxyInstance(cl, new Class[] { javax.servlet.http.HttpServletRequest.class }, req);
		Object rs = Proxy.newProxyInstance(cl, new Class[] { javax.servlet.http.HttpServletResponse.class }, res);
		// The body writer is returned third, next to the agent's Request and Response wrappers.
		return new Object[] { new Request(rq), new Response(rs), body };
	}

	static TraceContext startHttp(String method, String uri, int status) {
		Object[] s = servlet(method, uri, status);
		return TxTrace.startHttpTx((Request) s[0], (Response) s[1]);
	}

	@Test
	public void httpTransactionBecomesProfilePackWithItsSqlStep() {
		// The ";jsessionid=1" path parameter is cut from the service name, which is also the key
		// used to find the pack.
		TraceContext ctx = startHttp("GET", "/shop/item;jsessionid=1", 200);
		assertEquals("/shop/item", ctx.service_name);
		// A SQL statement started and ended while the transaction is open becomes its one SqlStepX
		// and counts toward sqlCount.
		Object stat = TraceSQL.start(new Object(), "select * from item where id=?");
		TraceSQL.end(stat, null, -1);
		assertTrue(TxTrace.endHttpTx(ctx, null));

		ProfilePack p = SentProfiles.find("/shop/item");
		assertNotNull(p);
		assertEquals(ctx.txid, p.transaction.txid);
		assertEquals(200, p.transaction.status);
		assertEquals(1, p.transaction.sqlCount);
		Step[] steps = SentProfiles.steps(p);
		assertEquals(1, steps.length);
		// The step holds the hash of the SQL text, not the text.
		assertEquals(HashUtil.hash("select * from item where id=?"), ((SqlStepX) steps[0]).hash);
	}

	@Test
	public void serviceTransactionBecomesProfilePack() {
		TraceContext ctx = TxTrace.startTx("nightly-report");
		assertNotNull(ctx);
		// While a transaction is open on this thread, a second startTx returns null rather than
		// nesting.
		assertNull("nested start on the same thread", TxTrace.startTx("inner"));
		TxTrace.endTx(ctx, new IllegalStateException("boom"));
		ProfilePack p = SentProfiles.find("nightly-report");
		assertNotNull(p);
		// An exception passed to endTx gives errorLevel 20; a biz exception in
		// errorRulesIgnoreBizAndStatus gives 10.
		assertEquals(20, p.transaction.errorLevel);
		assertEquals(IllegalStateException.class.getName(), p.transaction.error_class);
	}

	@Test
	public void executorTaskBecomesChildTransactionOfItsParent() throws Exception {
		final TraceContext parent = TxTrace.startTx("submit-orders");
		// Made on the submitting thread from the parent context, and given the child task's name
		// before the task runs.
		final ExecutorContext ec = new ExecutorContext(parent);
		ec.initChildTransaction("OrderTask");
		ExecutorService pool = Executors.newSingleThreadExecutor();
		pool.submit(new Runnable() {
			public void run() {
				// On the pool thread the child transaction is opened and closed, then sent as
				// "parent name : task name" with mcaller set to the parent's txid.
				ec.activateContext();
				ec.deactivateContext(null);
			}
		});
		pool.shutdown();
		// Waiting for the pool makes sure the child has ended before the parent ends.
		assertTrue(pool.awaitTermination(5, TimeUnit.SECONDS));
		TxTrace.endTx(parent, null);

		ProfilePack child = SentProfiles.find("submit-orders : OrderTask");
		assertNotNull(child);
		assertEquals(parent.txid, child.transaction.mcaller);
		Step[] ps = SentProfiles.steps(SentProfiles.find("submit-orders"));
		// The parent's profile starts with a MessageStepX.
		assertTrue(ps[0] instanceof MessageStepX);
	}

	@Test
	public void ignoredStaticAndMethodFilteredRequestsSendNothing() {
		// Four ways to be static: an exact URL by hash, a URL prefix, a file such as .css, and an
		// ignored HTTP method.
		conf.trace_ignore_url_set.put(HashUtil.hash("/ping"));
		conf.trace_ignore_url_prefix = "/health/";
		conf._has_trace_ignore_url_prefix = true;
		conf._ignore_http_method.put("OPTIONS", 1);
		String[][] cases = { { "GET", "/ping" }, { "GET", "/health/db" }, { "GET", "/css/site.css" },
				{ "OPTIONS", "/cart" } };
		for (String[] c : cases) {
			TraceContext ctx = startHttp(c[0], c[1], 200);
			// Each request is marked static and nothing is sent under its URI.
			assertTrue(c[1], ctx.isStaticContents);
			TxTrace.endHttpTx(ctx, null);
			assertNull(c[1], SentProfiles.find(c[1]));
		}
		// "/health" lacks the prefix's trailing slash, so this request is not static.
		TraceContext ctx = startHttp("GET", "/health", 200);
		assertFalse(ctx.isStaticContents);
		TxTrace.endHttpTx(ctx, null);
	}

	@Test
	public void staticFileStaysStaticWithMethodInName() {
		// Putting the method into the name must not stop the .css path from being seen as static.
		ConfTrace.trace_tx_name_with_method_enabled = true;
		try {
			TraceContext ctx = startHttp("GET", "/css/app.css", 200);
			assertTrue(ctx.isStaticContents);
			TxTrace.endHttpTx(ctx, null);
		} finally {
			ConfTrace.trace_tx_name_with_method_enabled = false;
		}
	}

	@Test
	public void sampledOutStartEndedAnywayLetsTheNextStartThrough() {
		// A tps of 0 with sampling on means the start is sampled out. Ending it with endTxAnyway
		// must still free the thread, or the next startTx would get null as if nested.
		ConfTrace.trace_sampling_tps = 0;
		ConfTrace.trace_sampling_enabled = true;
		try {
			TxTrace.endTxAnyway(TxTrace.startTx("sampled-anyway"), null);
			TraceContext next = TxTrace.startTx("sampled-anyway");
			assertNotNull(next);
			TxTrace.endTx(next, null);
		} finally {
			// Clears this thread's sampling state so it does not carry into later tests.
			TxTrace.sampling.remove();
			ConfTrace.trace_sampling_enabled = false;
			ConfTrace.trace_sampling_tps = 10000;
		}
	}

	@Test
	public void throttleRejectsOverLimitAndSamplingCapsTps() {
		ConfThrottle.throttle_enabled = true;
		// A limit of 0 puts the first request over it. reject returns REJECT, writes "Too many
		// requests" to the body, and a profile for /busy is still sent.
		ConfThrottle.throttle_limit = 0;
		try {
			Object[] s = servlet("GET", "/busy", 200);
			TraceContext ctx = TxTrace.startHttpTx((Request) s[0], (Response) s[1]);
			assertSame(TxTrace.REJECT, TxTrace.reject(ctx));
			assertEquals("Too many requests", s[2].toString());
			assertNotNull(SentProfiles.find("/busy"));
		} finally {
			ConfThrottle.throttle_enabled = false;
		}

		ConfTrace.trace_sampling_tps = 2;
		// Draws until traceOk refuses, so the budget of 2 is spent before sampling is turned on.
		while (TraceSamplingManager.traceOk())
			;
		assertFalse(TraceSamplingManager.traceOk());
		ConfTrace.trace_sampling_enabled = true;
		try {
			TraceContext fake = TxTrace.startTx("sampled-out");
			// Over budget, startTx returns a fake context rather than null, and that fake context
			// still blocks a nested start on the thread.
			assertTrue(fake.isFake());
			assertNull(TxTrace.startTx("nested"));
			TxTrace.endTx(fake, null);
		} finally {
			ConfTrace.trace_sampling_enabled = false;
			ConfTrace.trace_sampling_tps = 10000;
		}
	}

	@Test
	public void errorRulesIgnoreBizAndStatus() {
		// Exceptions are matched by their class name's hashCode: an ignored one leaves error 0,
		// and a biz one sets an error at level 10.
		conf.ignore_exceptions.put(UnsupportedOperationException.class.getName().hashCode());
		conf._enable_ignore_exceptions = true;
		conf.biz_exceptions.put(IllegalArgumentException.class.getName().hashCode());
		conf._enable_biz_exceptions = true;
		conf.status_ignore.put(404);

		TxTrace.endTx(TxTrace.startTx("err-ignored"), new UnsupportedOperationException());
		assertEquals(0, SentProfiles.find("err-ignored").transaction.error);

		TxTrace.endTx(TxTrace.startTx("err-biz"), new IllegalArgumentException());
		ProfilePack biz = SentProfiles.find("err-biz");
		assertTrue(biz.transaction.error != 0);
		assertEquals(10, biz.transaction.errorLevel);

		// A 404 listed in status_ignore sends no error, while a 500 is an error at level 20 with
		// no exception at all.
		TxTrace.endHttpTx(startHttp("GET", "/missing", 404), null);
		assertEquals(0, SentProfiles.find("/missing").transaction.error);
		TxTrace.endHttpTx(startHttp("GET", "/broken", 500), null);
		ProfilePack broken = SentProfiles.find("/broken");
		assertTrue(broken.transaction.error != 0);
		assertEquals(20, broken.transaction.errorLevel);
	}
}
