package valvadex.agent.asm;

/**
 * jakarta.servlet HttpServlet.service(ServletRequest, ServletResponse) runs as an HTTP transaction.
 */
public class HttpJakartaASM extends HttpServiceASM {

	public HttpJakartaASM() {
		super("jakarta/servlet/http/HttpServlet", "service",
				"(Ljakarta/servlet/ServletRequest;Ljakarta/servlet/ServletResponse;)V");
	}
}
