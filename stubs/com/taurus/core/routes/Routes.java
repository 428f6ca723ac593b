// Stand-in for the host framework's route table (com.taurus), which cannot be had.
package com.taurus.core.routes;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.taurus.web.Controller;

/** Controller classes by key (a URL path prefix such as "group/room"), and one interceptor. */
public class Routes {

	private final Map<String, Class<? extends Controller>> controllers = new ConcurrentHashMap<>();
	private volatile Interceptor interceptor;

	public void setInterceptor(Interceptor interceptor) {
		this.interceptor = interceptor;
	}

	public void add(String key, Class<? extends Controller> controller) {
		controllers.put(key, controller);
	}

	public Interceptor getInterceptor() {
		return interceptor;
	}

	public Map<String, Class<? extends Controller>> getControllers() {
		return controllers;
	}
}
