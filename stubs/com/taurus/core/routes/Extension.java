// Stand-in for the host framework's extension base class (com.taurus), which cannot be had.
package com.taurus.core.routes;

/** What the host loads: it calls configRoute, then onStart, and onStop at shutdown. */
public abstract class Extension {

	public void configRoute(Routes routes) {
	}

	public void onStart() {
	}

	public void onStop() {
	}
}
