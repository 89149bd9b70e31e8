package valvadex.util;

public class SocketAddr {
	public String host;
	public int port;

	public SocketAddr(String host, int port) {
		this.host = host;
		this.port = port;
	}
}
