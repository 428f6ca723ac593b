// Stand-in for the host framework's request interceptor (com.taurus), which cannot be had.
package com.taurus.core.routes;

/** Runs before every action of a route; throwing stops the request. */
public interface Interceptor {

	void intercept(Action action, IController controller, Object... args) throws Exception;
}
