// Stand-in for the host framework's game-server client (com.taurus), which cannot be had.
package com.taurus.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;

/**
 * A line-based JSON connection to a game server at "host:port". send writes one line
 * {"cmd", "session", "params"}; each line that comes back goes, through
 * NetManager.processEvents(), to the oldest callback still waiting on this client.
 */
public class TaurusClient {

	public enum ConnectionProtocol {
		Tcp
	}

	private static final int CONNECT_TIMEOUT_MS = 5_000;

	private final String host;
	private final int port;
	private final String game;
	private final Queue<Consumer<ITObject>> waiting = new ConcurrentLinkedQueue<>();
	private volatile Socket socket;
	private Writer out;
	private String session;

	public TaurusClient(String hostPort, String game, ConnectionProtocol protocol) {
		int colon = hostPort.lastIndexOf(':');
		this.host = hostPort.substring(0, colon);
		this.port = Integer.parseInt(hostPort.substring(colon + 1));
		this.game = game;
	}

	public void setSession(String session) {
		this.session = session;
	}

	public void connect() throws IOException {
		Socket s = new Socket();
		s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
		out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
		socket = s;
		Thread reader = new Thread(() -> read(s), "taurus-client-" + game);
		reader.setDaemon(true);
		reader.start();
	}

	public boolean isConnected() {
		Socket s = socket;
		return s != null && s.isConnected() && !s.isClosed();
	}

	public synchronized void send(String cmd, ITObject params, Consumer<ITObject> callback) throws IOException {
		if (!isConnected()) {
			throw new IOException("not connected to " + host + ":" + port);
		}
		ITObject msg = TObject.newInstance();
		msg.putString("cmd", cmd);
		msg.putString("session", session);
		msg.putTObject("params", params);
		waiting.add(callback);
		out.write(msg.toJson() + "\n");
		out.flush();
	}

	public void killConnection() {
		Socket s = socket;
		socket = null;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	private void read(Socket s) {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null) {
				if (line.isBlank()) {
					continue;
				}
				ITObject reply;
				try {
					reply = TObject.newFromJsonData(line);
				} catch (RuntimeException e) {
					System.err.println("TaurusClient " + host + ":" + port + ": not a JSON object: " + line);
					continue;
				}
				NetManager.post(() -> {
					Consumer<ITObject> callback = waiting.poll();
					if (callback != null) {
						callback.accept(reply);
					}
				});
			}
		} catch (IOException e) {
			if (!s.isClosed()) {
				System.err.println("TaurusClient " + host + ":" + port + ": " + e);
			}
		}
	}
}
