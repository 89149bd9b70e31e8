package example;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Host application for trying the agent: embedded Tomcat on 127.0.0.1 (port from the first
 * argument, 8080 by default). GET /items?id=N looks the item up in an in-memory H2 database and
 * calls /ping on this same server through HttpURLConnection. A non-numeric id makes the query
 * fail. Each request also runs one task on a thread pool.
 */
public class ExampleApp {
	/**
	 * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after its last connection closes,
	 * so each find call, which opens and closes its own connection, still sees the table created
	 * in main.
	 */
	static final String DB = "jdbc:h2:mem:example;DB_CLOSE_DELAY=-1";
	/**
	 * One worker thread: every /items request waits for its task here, so concurrent requests
	 * queue behind each other on this pool.
	 */
	static final ExecutorService pool = Executors.newFixedThreadPool(1);

	public static void main(String[] args) throws Exception {
		// A non-numeric first argument throws NumberFormatException before the database or server
		// is set up.
		final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;

		Connection con = DriverManager.getConnection(DB, "sa", "");
		Statement st = con.createStatement();
		st.execute("create table item(id int primary key, name varchar(40))");
		st.execute("insert into item values (1, 'apple'), (2, 'pear'), (3, 'plum')");
		st.close();

		Tomcat tomcat = new Tomcat();
		// The working directory carries the port, so instances on different ports use separate
		// directories under the temp dir.
		tomcat.setBaseDir(new File(System.getProperty("java.io.tmpdir"), "valvadex-example-" + port).getPath());
		tomcat.setPort(port);
		// Listens on the loopback address only, which is also where get sends the /ping call.
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		Context ctx = tomcat.addContext("", null);

		Tomcat.addServlet(ctx, "items", new HttpServlet() {
			protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
				String id = req.getParameter("id");
				String name;
				Integer task;
				try {
					// A missing id becomes "1"; when no row matches, find returns null and the
					// line reads item=null.
					name = find(id == null ? "1" : id);
					task = pool.submit(new Callable<Integer>() {
						public Integer call() {
							return 1;
						}
					}).get();
				} catch (Exception e) {
					// Wraps the SQLException from find and the checked exceptions of Future.get,
					// since this doGet may only throw IOException.
					throw new IOException(e);
				}
				String ping = get("http://127.0.0.1:" + port + "/ping");
				res.setContentType("text/plain");
				res.getWriter().println("item=" + name + " ping=" + ping + " task=" + task);
			}
		});
		ctx.addServletMappingDecoded("/items", "items");

		Tomcat.addServlet(ctx, "ping", new HttpServlet() {
			protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
				res.setContentType("text/plain");
				res.getWriter().print("pong");
			}
		});
		ctx.addServletMappingDecoded("/ping", "ping");

		tomcat.start();
		System.out.println("Example app: http://127.0.0.1:" + port + "/items?id=1");
		// Blocks until the server receives its shutdown command; only then is the setup connection
		// closed.
		tomcat.getServer().await();
		con.close();
	}

	/**
	 * Opens a fresh connection per call and closes it in finally; the id is bound as a string, so
	 * "2" returns pear.
	 */
	static String find(String id) throws SQLException {
		Connection con = DriverManager.getConnection(DB, "sa", "");
		try {
			PreparedStatement ps = con.prepareStatement("select name from item where id = ?");
			ps.setString(1, id);
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		} finally {
			con.close();
		}
	}

	/**
	 * Reads the whole response body in 1024-byte chunks; an HTTP error status makes getInputStream
	 * throw IOException.
	 */
	static String get(String url) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		InputStream in = con.getInputStream();
		try {
			StringBuilder sb = new StringBuilder();
			byte[] buf = new byte[1024];
			int n;
			// read returns -1 at end of stream, which ends the loop.
			while ((n = in.read(buf)) > 0) {
				sb.append(new String(buf, 0, n, "UTF-8"));
			}
			return sb.toString();
		} finally {
			in.close();
		}
	}
}
