// Stand-in for the host framework's web controller base class (com.taurus), which cannot be had.
package com.taurus.web;

import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.routes.IController;
import com.taurus.core.util.Logger;

/** One instance per request; WebServer fills in the request and reads back the reply. */
public class Controller implements IController {

	protected final Logger logger = Logger.getLogger(getClass());

	String session;
	String tokens;
	ITObject params = TObject.newInstance();
	ITObject reply;

	/** The request body; the same object on every call. */
	public ITObject getParams() {
		return params;
	}

	/** The request's "session" header, or null. */
	public String getSession() {
		return session;
	}

	/** The request's "token" header, or null. */
	public String getTokens() {
		return tokens;
	}

	/** Sets the reply {"result": code, "data": data}; "data" is left out when null. */
	public void sendResponse(int code, ITObject data) {
		ITObject r = TObject.newInstance();
		r.putInt("result", code);
		r.putTObject("data", data);
		reply = r;
	}
}
