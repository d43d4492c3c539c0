// Stand-in for the platform's status page: /server/status?page=ID shows the ILogProvider of that id as a table.
package com.norbero.stubs;

import com.norbero.server.log.ILogColumn;
import com.norbero.server.log.ILogEntry;
import com.norbero.server.log.ILogProvider;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/** Cells are written as the provider gives them, since they hold links. */
final class StatusServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	private final transient BundleContext context;

	StatusServlet(final BundleContext context) {
		this.context = context;
	}

	@Override
	protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
		final ServiceReference[] references = lookup(this.context, ILogProvider.class, "(id=" + req.getParameter("page") + ")", resp);
		if (references == null) {
			return;
		}
		final ILogProvider provider = (ILogProvider) this.context.getService(references[0]);
		try {
			final ILogEntry entry = provider.generate();
			resp.setContentType("text/html");
			final PrintWriter out = resp.getWriter();
			out.println("<html><head><title>" + provider.getTitle() + "</title></head><body>");
			out.println("<h1>" + provider.getTitle() + "</h1><table border=\"1\">");
			out.print("<tr>");
			for (final ILogColumn column : entry.getColumns()) {
				out.print("<th>" + column.getTitle() + "</th>");
			}
			out.println("</tr>");
			row(out, entry.getColumns(), entry.getHeaderValues());
			for (Object[] values = entry.getNextValues(); values != null; values = entry.getNextValues()) {
				row(out, entry.getColumns(), values);
			}
			row(out, entry.getColumns(), entry.getFooterValues());
			out.println("</table></body></html>");
		}
		finally {
			this.context.ungetService(references[0]);
		}
	}

	/** The services of that type and filter, or null once 400 (bad filter) or 404 (none) is sent. */
	static ServiceReference[] lookup(final BundleContext context, final Class<?> type, final String filter, final HttpServletResponse resp)
			throws IOException {
		try {
			final ServiceReference[] references = context.getServiceReferences(type.getName(), filter);
			if (references == null) {
				resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			}
			return references;
		}
		catch (final InvalidSyntaxException ex) {
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return null;
		}
	}

	private static void row(final PrintWriter out, final ILogColumn[] columns, final Object[] values) {
		if (values == null) {
			return;
		}
		out.print("<tr>");
		for (int i = 0; i < values.length; i++) {
			out.print("<td align=\"" + columns[i].getAlign() + "\">" + values[i] + "</td>");
		}
		out.println("</tr>");
	}
}
