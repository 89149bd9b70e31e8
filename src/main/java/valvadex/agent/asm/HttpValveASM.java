package valvadex.agent.asm;

/**
 * Tomcat's engine valve, the first to see each request, runs it as an HTTP transaction; the
 * servlet hook further in then finds the request already traced.
 */
public class HttpValveASM extends HttpServiceASM {

	public HttpValveASM() {
		super("org/apache/catalina/core/StandardEngineValve", "invoke",
				"(Lorg/apache/catalina/connector/Request;Lorg/apache/catalina/connector/Response;)V");
	}
}
