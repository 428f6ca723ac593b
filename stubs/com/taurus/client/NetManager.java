// Stand-in for the host framework's client event pump (com.taurus), which cannot be had.
package com.taurus.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/** Replies received by every TaurusClient wait here until processEvents() hands them out. */
public final class NetManager {

	private static final Queue<Runnable> EVENTS = new ConcurrentLinkedQueue<>();

	private NetManager() {
	}

	static void post(Runnable event) {
		EVENTS.add(event);
	}

	/** Runs the callbacks of all replies received so far, in arrival order. */
	public static void processEvents() {
		Runnable event;
		while ((event = EVENTS.poll()) != null) {
			event.run();
		}
	}
}
