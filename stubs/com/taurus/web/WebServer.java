// Stand-in for the host framework's web server main class (com.taurus), which cannot be had.
package com.taurus.web;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.routes.Action;
import com.taurus.core.routes.ActionKey;
import com.taurus.core.routes.Extension;
import com.taurus.core.routes.Interceptor;
import com.taurus.core.routes.Routes;

/**
 * Starts an extension and serves its routes over HTTP: POST /controller-key/action-key, headers
 * "session" and "token", a JSON object body. Usage: java -Dport=8080 com.taurus.web.WebServer
 * com.group.MainServer. main returns once the server runs; its threads keep the process alive.
 */
public final class WebServer {

	private static final int THREADS = 64;

	/** Action methods by action key, per controller class. */
	private static final Map<Class<?>, Map<String, Method>> ACTIONS = new ConcurrentHashMap<>();

	private WebServer() {
	}

	public static void main(String[] args) {
		if (args.length < 1) {
			throw new IllegalArgumentException("usage: WebServer <extension class name>");
		}
		int port = Integer.getInteger("port", 8080);
		try {
			Extension ext = (Extension) Class.forName(args[0]).getDeclaredConstructor().newInstance();
			Routes routes = new Routes();
			ext.configRoute(routes);
			ext.onStart();

			HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
			ExecutorService pool = Executors.newFixedThreadPool(THREADS);
			server.setExecutor(pool);
			server.createContext("/", exchange -> handle(routes, exchange));
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				ext.onStop();
				server.stop(0);
				pool.shutdownNow();
			}));
			server.start();
			System.out.println("WebServer: " + args[0] + " on port " + port);
		} catch (ReflectiveOperationException | IOException e) {
			throw new IllegalStateException("cannot start " + args[0] + " on port " + port, e);
		}
	}

	private static void handle(Routes routes, HttpExchange exchange) throws IOException {
		try {
			if (!"POST".equals(exchange.getRequestMethod())) {
				exchange.sendResponseHeaders(405, -1);
				return;
			}
			// Longest controller key that is a prefix of the path; the rest is the action key.
			String path = exchange.getRequestURI().getPath().replaceAll("^/+", "");
			String controllerKey = null;
			for (String key : routes.getControllers().keySet()) {
				if (path.startsWith(key + "/") && (controllerKey == null || key.length() > controllerKey.length())) {
					controllerKey = key;
				}
			}
			Class<? extends Controller> cls = controllerKey == null ? null : routes.getControllers().get(controllerKey);
			Method method = cls == null ? null : actions(cls).get(path.substring(controllerKey.length() + 1));
			if (method == null) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}

			ITObject params;
			try {
				String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
				params = body.isEmpty() ? TObject.newInstance() : TObject.newFromJsonData(body);
			} catch (RuntimeException e) {
				exchange.sendResponseHeaders(400, -1);
				return;
			}

			ITObject reply = run(routes.getInterceptor(), cls, method, exchange, params);
			byte[] out = reply.toJson().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(200, out.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(out);
			}
		} finally {
			exchange.close();
		}
	}

	/** Runs the interceptor and the action on a new controller; returns the reply object. */
	private static ITObject run(Interceptor interceptor, Class<? extends Controller> cls, Method method,
			HttpExchange exchange, ITObject params) {
		try {
			Controller controller = cls.getDeclaredConstructor().newInstance();
			controller.session = exchange.getRequestHeaders().getFirst("session");
			controller.tokens = exchange.getRequestHeaders().getFirst("token");
			controller.params = params;
			if (interceptor != null) {
				interceptor.intercept(new Action(method.getAnnotation(ActionKey.class)), controller);
			}
			method.invoke(controller);
			if (controller.reply == null) {
				controller.sendResponse(0, null);
			}
			return controller.reply;
		} catch (Exception e) {
			Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
			ITObject reply = TObject.newInstance();
			if (cause instanceof WebException) {
				reply.putInt("result", ((WebException) cause).getCode());
			} else {
				cause.printStackTrace();
				reply.putInt("result", 500);
			}
			return reply;
		}
	}

	private static Map<String, Method> actions(Class<?> cls) {
		return ACTIONS.computeIfAbsent(cls, c -> {
			Map<String, Method> map = new HashMap<>();
			for (Method m : c.getMethods()) {
				ActionKey key = m.getAnnotation(ActionKey.class);
				if (key != null) {
					map.put(key.value(), m);
				}
			}
			return map;
		});
	}
}
