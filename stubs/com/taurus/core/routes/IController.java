// Stand-in for the host framework's controller interface (com.taurus), which cannot be had.
package com.taurus.core.routes;

/** What an interceptor is handed; the web controller implements it. */
public interface IController {
}
