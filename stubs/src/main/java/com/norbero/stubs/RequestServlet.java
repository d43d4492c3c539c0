// Stand-in for the platform's request route: /server/request?request.id=ID goes to the JSON IRequestProcessor of that id.
package com.norbero.stubs;

import com.norbero.server.processor.IRequestProcessor;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

final class RequestServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	private final transient BundleContext context;

	RequestServlet(final BundleContext context) {
		this.context = context;
	}

	@Override
	protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
		final ServiceReference[] references = StatusServlet.lookup(this.context, IRequestProcessor.class,
			"(&(request.format=json)(request.id=" + req.getParameter("request.id") + "))", resp);
		if (references == null) {
			return;
		}
		try {
			((IRequestProcessor) this.context.getService(references[0])).process(req, resp);
		}
		finally {
			this.context.ungetService(references[0]);
		}
	}

	@Override
	protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
		doGet(req, resp);
	}
}
