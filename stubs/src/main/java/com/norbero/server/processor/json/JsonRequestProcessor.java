// Stand-in for the platform's request processing API (com.norbero.server.processor), which cannot be had here.
package com.norbero.server.processor.json;

import com.norbero.server.processor.IRequestProcessor;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;

/**
 * Reads the request parameters data (a JSON object) and context (an optional JSON object), hands
 * them to execute, and writes the value it returns as JSON. A JSONException is answered with 400
 * and {"error": message}.
 */
public abstract class JsonRequestProcessor implements IRequestProcessor {
	protected JsonRequestProcessor(final BundleContext bundleContext) {
	}

	protected abstract Object execute(Context context) throws JSONException, ServletException, IOException;

	@Override
	public void process(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		String answer;
		try {
			final String data = request.getParameter("data");
			final String context = request.getParameter("context");
			final Object result = execute(new Context(new JSONObject(data == null ? "{}" : data),
				context == null ? null : new JSONObject(context)));
			answer = String.valueOf(JSONObject.wrap(result));
		}
		catch (final JSONException ex) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			answer = new JSONObject().put("error", ex.getMessage()).toString();
		}
		response.getWriter().print(answer);
	}

	/** The request's data and its context (null when the request has none). */
	public static class Context {
		private final JSONObject requestData;
		private final JSONObject requestContext;

		public Context(final JSONObject requestData, final JSONObject requestContext) {
			this.requestData = requestData;
			this.requestContext = requestContext;
		}

		public JSONObject getRequestData() {
			return this.requestData;
		}

		public JSONObject getRequestContext() {
			return this.requestContext;
		}
	}
}
