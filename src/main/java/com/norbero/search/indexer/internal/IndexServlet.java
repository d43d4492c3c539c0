/*
 * Serves GET requests whose path info has the form "/<cmd>/<id>", so that an index can be built,
 * cleared or unlocked through a URL. It looks up the id in the registry and passes the work to the
 * admin object, then writes a short HTML page that names the index and links back to the status
 * page. Build and clear run only on an unlocked index, and unlock runs only on a locked one. Every
 * other request gets a 400 response, including an unknown id, an unknown command or a command that
 * does not fit the lock state.
 */
package com.norbero.search.indexer.internal;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * The IndexServlet handles programmatic requests to manage the built indexes. The path is based on a single
 * command followed by the id of the index to be managed. This takes the form of <cmd>/<id> with cmd being:
 *      build
 *      clear
 *      unlock
 */
public class IndexServlet extends HttpServlet {

    private static final long serialVersionUID = -5914256786333766062L;

    private final IndexProviderAdmin indexProviderAdmin;
    private final IndexProviderRegistry indexProviderRegistry;

    IndexServlet(final IndexProviderAdmin indexProviderAdmin, final IndexProviderRegistry indexProviderRegistry) {
        this.indexProviderAdmin = indexProviderAdmin;
        this.indexProviderRegistry = indexProviderRegistry;
    }

    /* (non-Javadoc)
     * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        String path = req.getPathInfo();
        // A null path, the bare "/" and anything not starting with "/" all go straight to the 400
        // response.
        if (path != null && path.startsWith("/") && path.length() > 1) {
            path = path.substring(1);
            int idx = path.indexOf("/");
            // The check idx > 0 needs a non-empty command. The id is everything after the first
            // slash, so "/build/streets" gives cmd "build" and id "streets", and "/build/" gives
            // an empty id.
            if (idx > 0) {
                String cmd = path.substring(0, idx);
                String id = path.substring(idx + 1);
                // An id the registry does not know yields null and falls through to the 400
                // response.
                IndexProvider provider = indexProviderRegistry.getIndexProvider(id);
                if (provider != null) {
                    if ("build".equals(cmd) && !provider.isLocked()) {
                        indexProviderAdmin.buildIndex(id, IndexBuildType.ALL, false, false);
                        // The header goes out only after the admin call returns, so a failing call
                        // never leaves a half-written page.
                        writeHeader(resp);
                        // The id comes from the request path, so it is HTML-escaped before it is
                        // echoed into the page.
                        resp.getWriter().println(String.format("%s is being built", StringEscapeUtils.escapeHtml(id)));
                        writeFooter(resp);
                        return;
                    } else if ("clear".equals(cmd) && !provider.isLocked()) {
                        indexProviderAdmin.removeIndex(id);
                        writeHeader(resp);
                        resp.getWriter().println(String.format("%s is being cleared", StringEscapeUtils.escapeHtml(id)));
                        writeFooter(resp);
                        return;
                    } else if ("unlock".equals(cmd) && provider.isLocked()) {
                        indexProviderAdmin.unlockIndex(id);
                        writeHeader(resp);
                        resp.getWriter().println(String.format("%s is being unlocked", StringEscapeUtils.escapeHtml(id)));
                        writeFooter(resp);
                        return;
                    }
                }
            }
        }
        // This is reached by every request that fails a check above, since each success path
        // returns early.
        resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
    }

    private void writeHeader(HttpServletResponse resp) throws IOException {
        // The content type is set before the first getWriter call so that it applies to the
        // response.
        resp.setContentType("text/html");
        PrintWriter writer = resp.getWriter();
        writer.println("<html><head><title>Index</title></head><body>");
    }

    private void writeFooter(HttpServletResponse resp) throws IOException {
        PrintWriter writer = resp.getWriter();
        writer.println("<br/>");
        // The relative link climbs three path levels from the servlet URL to reach the status
        // page.
        writer.println("<a href=\"../../../server/status?page=com.norbero.server.index\">Return to status page</a>");
        writer.println("</body></html>");
    }
}
