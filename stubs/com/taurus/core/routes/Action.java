// Stand-in for the host framework's action descriptor (com.taurus), which cannot be had.
package com.taurus.core.routes;

/** The action a request goes to, as the interceptor sees it. */
public class Action {

	private final ActionKey actionKey;

	public Action(ActionKey actionKey) {
		this.actionKey = actionKey;
	}

	public ActionKey getActionKeyObj() {
		return actionKey;
	}
}
