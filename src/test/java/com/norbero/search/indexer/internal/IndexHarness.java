/*
 * Sets up, per test, a temporary folder holding CSV data, a synonyms file, framework storage and
 * index files, then starts an OSGi framework over it. The index factory, the search service and
 * the console commands are wired on that framework. Tests register JSON definitions through
 * configure, drive them through console, search, index or ids, and poll with await for work the
 * factory queues. After each test the factory and framework are stopped before the folder is
 * deleted.
 */
package com.norbero.search.indexer.internal;

import static org.junit.Assert.fail;

import com.norbero.search.indexer.internal.search.SearchServiceImpl;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.Callable;

import org.eclipse.osgi.framework.console.CommandInterpreter;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.ow2.aspirerfid.common.cron.CronService;
import org.ow2.aspirerfid.common.cron.TimedObject;

/**
 * An embedded Equinox with the stand-ins of stubs/ started on it over CSV files in a temporary
 * folder, and the index bundle's parts joined as its Activator joins them. The cron service is the
 * one test double: it records schedules so that a test can fire them at once.
 */
public class IndexHarness extends ExternalResource {

    /**
     * Addresses show and sort by number and street. Their keywords take number and street at level
     * 1 and town at level 2 from address rows, plus aliases from alias rows. configure fills %s
     * with the synonyms file path.
     */
    public static final String ADDRESSES = "{id:'addresses', entity:'address',"
            + " display:{datadefinition:'address', level1:'${NUMBER} ${STREET}', level2:'${TOWN}'},"
            + " keywords:[{datadefinition:'address', level1:'${NUMBER} ${STREET}', level2:'${TOWN}'},"
            + " {datadefinition:'alias', level1:'${ALIAS}'}], synonyms:'%s',"
            + " sort:{datadefinition:'address', level1:'${STREET} ${NUMBER}'}}";
    /**
     * Aliases have a single keyword level, no synonyms and no sort definition.
     */
    public static final String ALIASES = "{id:'aliases', entity:'alias',"
            + " display:{datadefinition:'alias', level1:'${ALIAS}'}, keywords:{datadefinition:'alias', level1:'${ALIAS}'}}";

    public final TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Keyed by payload, so a test can fire a schedule by calling doReact with the same payload,
     * and a remove empties the entry.
     */
    public final Map<Serializable, TimedObject> schedules = new HashMap<Serializable, TimedObject>();
    public File data;
    public File indexes;
    public BundleContext context;
    public IndexManagedServiceFactory factory;
    public SearchServiceImpl search;
    public IndexCommandProvider commands;
    private Framework framework;

    @Override
    protected void before() throws Throwable {
        tmp.create();
        data = tmp.newFolder("data");
        indexes = tmp.newFolder("indexes");
        // Unit numbers (12a/3), ranges (1-5) and both combined (5a/1-3) feed the street number
        // filter; 1001 and 1003 also have alias rows.
        write("address.csv", "UPRN,NUMBER,STREET,TOWN", "1001,12a/3,High St,Bristol", "1002,1-5,Station Rd,Bristol",
                "1003,7,Station Lane,Bath", "1004,22b,Mill Lane,Bath", "1005,5a/1-3,Church Street,Bristol");
        // The quoted WKT keeps its commas inside one CSV field; P2 appears twice with different
        // polygons.
        write("parcel.csv", "PARCEL_ID,NAME,USE,WKT", "P1,Castle Park,public,\"POLYGON ((0 0, 4 0, 4 2, 0 2, 0 0))\"",
                "P2,Mill Field,private,\"POLYGON ((10 0, 12 0, 12 2, 10 2, 10 0))\"",
                "P2,Mill Field,private,\"POLYGON ((20 0, 22 0, 22 2, 20 2, 20 0))\"");
        write("alias.csv", "UPRN,ALIAS", "1001,Old Post Office", "1003,Station House");
        // Goes to the temporary root, not the data folder, because write routes .txt files there;
        // "rd=road" maps one way and "st,street" is a group.
        write("synonyms.txt", "rd=road", "st,street");

        Map<String, String> config = new HashMap<String, String>();
        config.put("org.osgi.framework.storage", tmp.newFolder("framework").getPath());
        // Storage lives under the temporary folder and is cleaned on first init, so no bundle
        // state carries over between runs.
        config.put("org.osgi.framework.storage.clean", "onFirstInit");
        // Exposes the CSV folder as a framework property.
        config.put("norbero.data.dir", data.getPath());
        // Takes the first FrameworkFactory that ServiceLoader finds on the class path.
        framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
        framework.start();
        context = framework.getBundleContext();
        // The stubs' Activator is started directly against the system bundle's context, not
        // installed as a bundle.
        new com.norbero.stubs.Activator().start(context);

        CronService cron = new CronService() {
            public void add(TimedObject timedObject, Serializable payload, String schedule) {
                schedules.put(payload, timedObject);
            }

            public void remove(TimedObject timedObject, Serializable payload) {
                schedules.remove(payload);
            }
        };
        // Index files go under the indexes folder, and schedules go only to the recording cron
        // double.
        factory = new IndexManagedServiceFactory(context, cron, new IndexProviderFactoryImpl(indexes));
        Activator activator = new Activator();
        // The Activator is only constructed, never started; it supplies the field list and
        // weights.
        search = new SearchServiceImpl(factory, activator.getFields(), activator.getWeights());
        // The factory fills two roles.
        commands = new IndexCommandProvider(factory, factory, search);
    }

    @Override
    protected void after() {
        // The factory is shut down first, then the framework, with the wait for it bounded at ten
        // seconds.
        factory.shutdown();
        try {
            framework.stop();
            framework.waitForStop(10000);
        } catch (Exception e) {
            // ExternalResource.after declares no checked exceptions, so failures are rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
        tmp.delete();
    }

    public void write(String file, String... lines) throws IOException {
        // .txt files go to the temporary root and all others to the data folder; an existing file
        // is overwritten, which lets tests change data between builds.
        Files.write(new File(file.endsWith(".txt") ? tmp.getRoot() : data, file).toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
    }

    /** Hands a definition to the factory as Config Admin does for a configuration file. */
    public void configure(String pid, String json) throws Exception {
        Dictionary<String, Object> properties = new Hashtable<String, Object>();
        // Definitions without %s pass through unchanged.
        properties.put("json", json.replace("%s", new File(tmp.getRoot(), "synonyms.txt").getPath()));
        // Bad JSON makes updated throw a ConfigurationException before any provider is added.
        factory.updated(pid, properties);
    }

    /** Types one command at the console, as `name args...`, and gives what it printed. */
    public String console(String name, String... args) throws Exception {
        // Arguments are taken front to back; poll gives null once they run out, as a real console
        // does.
        final LinkedList<String> queue = new LinkedList<String>(Arrays.asList(args));
        final StringBuilder out = new StringBuilder();
        CommandInterpreter ci = new CommandInterpreter() {
            public String nextArgument() {
                return queue.poll();
            }

            public Object execute(String cmd) {
                // Commands under test are not expected to run other commands through the
                // interpreter.
                throw new UnsupportedOperationException(cmd);
            }

            public void print(Object o) {
                out.append(o);
            }

            public void println() {
                out.append('\n');
            }

            public void println(Object o) {
                out.append(o).append('\n');
            }

            public void printStackTrace(Throwable t) {
                out.append(t).append('\n');
            }

            public void printDictionary(Dictionary<?, ?> dic, String title) {
                out.append(title).append(dic).append('\n');
            }

            public void printBundleResource(Bundle bundle, String resource) {
                out.append(resource).append('\n');
            }
        };
        // Finds the public method named "_" plus the command, so "is" calls _is; anything it
        // throws arrives wrapped by invoke.
        Method command = IndexCommandProvider.class.getMethod("_" + name, CommandInterpreter.class);
        command.invoke(commands, ci);
        return out.toString();
    }

    /**
     * Waits up to ten seconds for the queued index tasks to give what the check expects. A check
     * that fails while a task swaps an index's reader counts as not yet.
     */
    public static void await(Callable<Boolean> check) throws Exception {
        // 200 tries of 50 ms give the ten seconds.
        for (int i = 0; i < 200; i++) {
            try {
                if (check.call()) {
                    return;
                }
            } catch (Exception notYet) {
                // the index is being reopened
            }
            Thread.sleep(50);
        }
        fail("timed out");
    }

    public IndexProvider index(String id) {
        return factory.getIndexProvider(id);
    }

    public List<String> ids(String query, String... entities) throws Exception {
        List<String> ids = new ArrayList<String>();
        // No entities means null, which searches every index; the first page holds up to 10
        // results from offset 0.
        for (com.norbero.search.indexer.SearchResult r : search.search(entities.length == 0 ? null : entities, query, 0, 10).getResults()) {
            ids.add(r.getId());
        }
        return ids;
    }
}
