/*
 * Drives the index servlet, the status table and the JSON search processor against two indexes,
 * addresses with five rows and aliases with two. Before each test both indexes are built
 * synchronously, so counts and ids are known. Requests and responses are dynamic proxies: the
 * request answers getPathInfo and getParameter, and the response records the status and collects
 * the body as text. The JSON tests parse that body and add the status to it, so one object holds
 * both.
 */
package com.norbero.search.indexer.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norbero.search.indexer.internal.processor.SearchProcessor;
import com.norbero.server.log.ILogEntry;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.Lock;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/** The servlet, the status table and the JSON search, as the Activator registers them. */
public class HttpJobsTest {

    /**
     * A fresh harness per test method: framework, temporary data and factory are set up before
     * each method and torn down after it.
     */
    @Rule
    public IndexHarness h = new IndexHarness();

    /** The status and the body of one request; the request has only a path and parameters. */
    private static final class Exchange {
        /**
         * Stays 200 unless the code under test calls sendError or setStatus.
         */
        int status = 200;
        final StringWriter body = new StringWriter();
        final HttpServletRequest request;
        final HttpServletResponse response;

        Exchange(final String path, final Map<String, String> parameters) {
            // Every other request method returns null, so code under test sees no headers,
            // attributes or session.
            request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> method.getName().equals("getPathInfo") ? path
                    : method.getName().equals("getParameter") ? parameters.get(args[0]) : null);
            // With autoflush on, each println reaches the StringWriter at once.
            final PrintWriter writer = new PrintWriter(body, true);
            response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletResponse.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("getWriter")) {
                        return writer;
                    }
                    if (method.getName().equals("sendError") || method.getName().equals("setStatus")) {
                        // Only the status code is kept, so any message given to sendError never
                        // reaches the body.
                        status = (Integer) args[0];
                    }
                    return null;
                });
        }
    }

    @Before
    public void build() throws Exception {
        h.configure("pid.addresses", IndexHarness.ADDRESSES);
        h.configure("pid.aliases", IndexHarness.ALIASES);
        // build returns true once the index is written; these steps run on the test thread, not
        // through the queue.
        assertTrue(new IndexBuilder(h.context, h.index("addresses"), IndexBuildType.ALL, false, false).build());
        assertTrue(new IndexBuilder(h.context, h.index("aliases"), IndexBuildType.ALL, false, false).build());
    }

    private List<List<Object>> table() {
        // Each call generates a new entry, so every table() call reflects the current state, such
        // as a lock taken in between.
        ILogEntry entry = new IndexLogProvider(h.factory).generate();
        List<List<Object>> rows = new ArrayList<List<Object>>();
        // getNextValues gives null after the last row.
        for (Object[] row = entry.getNextValues(); row != null; row = entry.getNextValues()) {
            rows.add(Arrays.asList(row));
        }
        return rows;
    }

    @Test
    public void statusTableListsIndexesWithTheirLinks() throws Exception {
        // Row 0 reads position, id, entity, document count 5 and "no" for an unlocked index.
        assertEquals(Arrays.asList(0, "addresses", "address", 5, "no"), table().get(0).subList(0, 5));
        assertEquals(Arrays.asList("<a href=\"index/clear/aliases\">clear</a>", "<a href=\"index/build/aliases\">build</a>"),
                table().get(1).subList(6, 8));
        // Column 5 is the build time, formatted as year-month-day hours:minutes:seconds.
        assertTrue(((String) table().get(1).get(5)).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // Holding Lucene's write.lock on the index folder makes the index look locked to the table
        // and the servlet.
        Lock lock = FSDirectory.open(h.index("aliases").getLocation()).makeLock("write.lock");
        assertTrue(lock.obtain());
        try {
            // While locked, column 4 becomes an unlock link and the clear and build links blank
            // out.
            assertEquals("<a href=\"index/unlock/aliases\">unlock</a>", table().get(1).get(4));
            assertEquals(Arrays.asList("", ""), table().get(1).subList(6, 8));
            Exchange unlock = get("/unlock/aliases");
            assertEquals(200, unlock.status);
            // A build request on a locked index answers 400, even right after an unlock request
            // was accepted with 200.
            assertEquals(400, get("/build/aliases").status);
        } finally {
            // Released in finally, so a failing assertion does not leave the folder locked for
            // teardown.
            lock.release();
        }
    }

    private Exchange get(String path) throws Exception {
        Exchange exchange = new Exchange(path, new HashMap<String, String>());
        // A new servlet is built per request, with the factory passed in both of its roles.
        new IndexServlet(h.factory, h.factory).doGet(exchange.request, exchange.response);
        return exchange;
    }

    @Test
    public void servletQueuesCommandsAndRefusesTheRest() throws Exception {
        // An id with angle brackets shows that the reply escapes it as HTML.
        h.configure("pid.odd", IndexHarness.ALIASES.replace("id:'aliases'", "id:'<odd>'"));
        Exchange build = get("/build/<odd>");
        assertEquals(200, build.status);
        assertTrue(build.body.toString().contains("&lt;odd&gt; is being built"));
        // The relative link leads from the build path back to the server status page of the index
        // list.
        assertTrue(build.body.toString().contains("<a href=\"../../../server/status?page=com.norbero.server.index\">"));
        // Builds are queued, so the test polls until the two alias rows are indexed.
        IndexHarness.await(() -> h.index("<odd>").getNumDocs() == 2);
        h.configure("pid.digits", IndexHarness.ALIASES.replace("id:'aliases'", "id:'1'"));
        assertEquals(200, get("/build/1").status);
        // Providers keep configuration order (addresses, aliases, <odd>, then 1), so position 3 is
        // the index with id "1".
        IndexHarness.await(() -> h.factory.getIndexProviders().get(3).getNumDocs() == 2);
        assertTrue(get("/clear/aliases").body.toString().contains("aliases is being cleared"));
        // Clearing is queued too, and ends when the index no longer exists.
        IndexHarness.await(() -> !h.index("aliases").exists());
        // An unknown index, an unknown command, a path without a command and no path at all each
        // give 400; the path is used as the assertion message.
        for (String path : new String[] {"/build/nosuch", "/zap/addresses", "/addresses", null}) {
            assertEquals(path, 400, get(path).status);
        }
    }

    private JSONObject search(String data, String context) throws Exception {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("data", data);
        parameters.put("context", context);
        Exchange exchange = new Exchange(null, parameters);
        // The processor reads the data and context parameters as JSON text.
        new SearchProcessor(h.context, h.search).process(exchange.request, exchange.response);
        return new JSONObject(exchange.body.toString()).put("status", exchange.status);
    }

    @Test
    public void jsonSearchChoosesIndexesTypesAndPages() throws Exception {
        // limit:1 keeps one result on the page, while count still reports both matches.
        JSONObject all = search("{query:'station', limit:1}", null);
        assertEquals(2, all.getInt("count"));
        assertTrue(new JSONObject("{display1:'7 Station Lane', idx:1, id:'1003', display2:'Bath', entity:'address'}")
                .similar(all.getJSONArray("results").getJSONObject(0)));
        // start is a 0-based offset: skipping 1003 leaves 1002 first.
        assertEquals("1002", search("{query:'station', start:1}", null).getJSONArray("results").getJSONObject(0).getString("id"));
        assertEquals("alias", search("{query:'station', index:['aliases']}", null).getJSONArray("results").getJSONObject(0).getString("entity"));
        // With no entity in the data, the context's core entity narrows the search to aliases.
        assertEquals("alias", search("{query:'station'}", "{core:{entity:'alias'}}").getJSONArray("results").getJSONObject(0).getString("entity"));
        // An entity in the data takes precedence over the context's.
        assertEquals("address", search("{query:'station', entity:'address'}", "{core:{entity:'alias'}}")
                .getJSONArray("results").getJSONObject(0).getString("entity"));
        // all:true ignores the context entity, and an empty core likewise leaves both matches.
        assertEquals(2, search("{query:'station', all:true}", "{core:{entity:'alias'}}").getInt("count"));
        assertEquals(2, search("{query:'station'}", "{core:{}}").getInt("count"));
        // The misspelling "stasion" matches once under type fuzzy; index may be given as one
        // string as well as an array.
        assertEquals(1, search("{query:'stasion', type:'fuzzy', index:'alias'}", null).getInt("count"));
        // As a whole word, "st" matches High St and, through the st/street synonym group, Church
        // Street, which gives 2. The default type below also finds the two Station streets, which
        // gives 4.
        assertEquals(2, search("{query:'st', type:'exact', entity:'address'}", null).getInt("count"));
        assertEquals(4, search("{query:'st', entity:'address'}", null).getInt("count"));
        // An unknown index gives zero matches rather than an error.
        assertEquals(0, search("{query:'station', index:'nosuch'}", null).getInt("count"));
        // Without a query the processor answers 400 with an error naming the missing field.
        JSONObject error = search("{start:1}", null);
        assertEquals(400, error.getInt("status"));
        assertTrue(error.getString("error").contains("query"));
    }
}
