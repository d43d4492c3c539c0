/*
 * Exposes index administration as OSGi console commands, where each public method starting with an
 * underscore is a command named by the rest of its name. The build, unlock and remove commands
 * share CommandParser, which turns the arguments into index ids and calls a CommandExecutor
 * callback for each. All build commands go to the admin service's buildIndex, each with a
 * different build type. The listing command reads provider state from the registry into an aligned
 * table, and the test command parses its arguments in either order and prints the search service's
 * test results.
 */
package com.norbero.search.indexer.internal;

import com.norbero.search.indexer.SearchService;
import com.norbero.search.indexer.internal.search.SearchServiceImpl;

import java.util.List;

import org.eclipse.osgi.framework.console.CommandInterpreter;
import org.eclipse.osgi.framework.console.CommandProvider;

public class IndexCommandProvider implements CommandProvider
{
    private final IndexProviderAdmin adminProvider;
    private final IndexProviderRegistry indexProviderRegistry;
    private final CommandParser commandParser;
    private final SearchService searchService;
    
    public IndexCommandProvider(IndexProviderAdmin adminProvider, IndexProviderRegistry indexProviderRegistry, SearchService searchService)
    {
        this.adminProvider = adminProvider;
        this.indexProviderRegistry = indexProviderRegistry;
        this.searchService = searchService;
        commandParser = new CommandParser();
    }

    @Override
    public String getHelp()
    {
        // Help text for the console; each line names one of the underscore command methods below.
        StringBuffer buffer = new StringBuffer();
        buffer.append("---Weave Indexer ---\r\n");
        buffer.append("\tis - returns a list of all indexes\r\n");
        buffer.append("\tib [space separated list of index ids] - rebuilds indexes\r\n");
        buffer.append("\tik [space separated list of index ids] - update keywords for indexes\r\n");
        buffer.append("\tid [space separated list of index ids] - update display for indexes\r\n");
        buffer.append("\tig [space separated list of index ids] - update geometry for indexes\r\n");
        buffer.append("\tio [space separated list of index ids] - update sort for indexes\r\n");
        buffer.append("\tiu [space separated list of index ids] - unlock indexes\r\n");
        buffer.append("\tir [space separated list of index ids] - remove indexes\r\n");
        buffer.append("\tit \"<search>\"|id:<entity id> [<entity>] [<limit>] - test index\r\n");
        return buffer.toString();
    }

    /**
     * The query is required, while entity and limit are optional and are accepted in either order.
     */
    public void _it(CommandInterpreter ci) throws Exception
    {
        // First argument is either the query or the entity IDs.
        String query = ci.nextArgument();
        if (query == null)
        {
        	ci.println("it requires at least a search query or entity id");
        	return;
        }
        
        // The optional following arguments are entity and limit.
        String _entity = ci.nextArgument();
        String _limit = ci.nextArgument();
        String entity = null;
        int limit = 10;
        
        // If the limit is null then the entity argument may either be the limit or the entity name.
        if (_limit == null)
        {
        	// With two arguments in total, a number is taken as the limit and anything else as the
        	// entity. For example, it main 25 sets limit 25 with no entity, and it main roads sets
        	// entity roads with the default limit 10.
        	if (_entity != null)
        	{	
	        	try
	        	{
	        		limit = Integer.parseInt(_entity);
	        	}
	        	catch(NumberFormatException e)
	        	{
	        		entity = _entity;
	        	}
        	}
        }
        
        // If the limit is not null then entity must, if present, be _entity
        else
        {
        	try
        	{
        		limit = Integer.parseInt(_limit);
        		entity = _entity;
        	}
        	// The limit and entity arguments may have been given in reverse order.
        	catch(NumberFormatException e)
        	{
        		// For example, it main 25 roads fails to parse roads as the limit, so entity
        		// becomes roads and the limit becomes 25.
        		entity = _limit;
        		limit = Integer.parseInt(_entity);
        	}
        }
    	   	
        SearchServiceImpl.TestResult[] results = searchService.test(entity, query, limit);
        ci.println("Start search results for " + query);
        int i = 0;
        for (SearchServiceImpl.TestResult result : results)
        {
            ci.println("Start result " + i);
            ci.println("Score: " + result.getScore());
            // The entity line is printed only when the search was not restricted to one entity.
            if (entity == null)
            {
            	ci.println("Entity: " + result.getEntity());
            }
            ci.println("Id: " + result.getId());
            ci.println("Display 1: " + result.getDisplay1());
            ci.println("Display 2: " + result.getDisplay2());
            String[] keywords = result.getKeywords();
            for (int j = 0; j < keywords.length; j++)
            {
                // Null keyword slots are skipped, but the numbering keeps each slot's position, so
                // the third slot prints as Keyword 3 even when the second is null.
                if (keywords[j] != null)
                {
                    ci.println("Keyword " + (j + 1) + ": " + keywords[j]);
                }
            }
            ci.println("Sort: " + result.getSort());
            ci.println("End result " + i);
            ci.println();
            i++;
        }
        ci.println("End search results");
    }
    
    public void _is(CommandInterpreter ci) throws Exception
    {
        try
        {
            List<IndexProvider> indexes = indexProviderRegistry.getIndexProviders();
            
            // The table is built in two passes. The first widens each column to its longest title
            // or value plus a two-space pad, and the second prints the padded rows.
            String[] titles = new String[]{"Index","Id","Entity","Count","Locked","Modified"};
            int[] sizes = new int[titles.length];
            int pad = 2;
            for (int i = 0; i < titles.length; i++)
            {
                sizes[i] = titles[i].length() + pad;
            }
            for (int i = 0; i < indexes.size(); i++)
            {
                IndexProvider index = indexes.get(i);
                String[] values;
                if (index.exists())
                {
                    values = new String[]{Integer.toString(i),index.getId(),index.getEntity(),Integer.toString(index.getNumDocs()),Boolean.toString(index.isLocked()),index.getBuildDate()};
                }
                else
                {
                    // For an index that does not exist yet, the titles are used in place of the
                    // last three columns while sizing. They are never shorter than the N/A printed
                    // later: for example, Count gives width 7, and N/A needs only 5.
                    values = new String[]{Integer.toString(i),index.getId(),index.getEntity(),titles[3],titles[4],titles[5]};
                }
                for (int j = 0; j < values.length; j++)
                {
                    int len = values[j].length() + pad;
                    if (len > sizes[j])
                    {
                        sizes[j] = len;
                    }
                }
            }
            
            ci.println("Weave Index Service");
            ci.println();
            StringBuilder buf = new StringBuilder();
            for (int i = 0; i < titles.length; i++)
            {
                buf.append(pad(titles[i], sizes[i]));
            }
            ci.println(buf.toString());
            for (int i = 0; i < indexes.size(); i++)
            {
                IndexProvider index = indexes.get(i);
                String id = index.getId();
                String entity = index.getEntity();
                // The buffer is reused and cleared for each data row after the header.
                buf.setLength(0);
                buf.append(pad(Integer.toString(i), sizes[0]));
                buf.append(pad(id,sizes[1]));
                buf.append(pad(entity,sizes[2]));
                if (index.exists())
                {
                    int count = index.getNumDocs();
                    boolean locked = index.isLocked();
                    String date = index.getBuildDate();
                    buf.append(pad(Integer.toString(count), sizes[3]));
                    buf.append(pad(Boolean.toString(locked), sizes[4]));
                    buf.append(pad(date, sizes[5]));
                }
                else
                {
                    buf.append(pad("N/A", sizes[3]))
                       .append(pad("N/A", sizes[4]))
                       .append(pad("N/A", sizes[5]));
                }
                ci.println(buf.toString());
            }

        }
        catch (Exception ex)
        {
            // A failure while listing prints the exception message instead of propagating to the
            // console.
            ci.println();
            ci.println("Error processing command: " + ex.getMessage());
        }
    }
    
    /**
     * Right-pads with spaces up to width and returns longer values unchanged, never cut. For
     * example, pad of "ab" to width 5 gives ab followed by three spaces.
     */
    private String pad(Object value, int width)
    {
        String s = value.toString();
        while (s.length() < width)
        {
            s = s + ' ';
        }
        return s;
    }
    
    public void _ib(CommandInterpreter ci) throws Exception
    {
        commandParser.execute(ci, new CommandExecutor(){
            @Override
            public void execute(String idx) throws Exception
            {
                // Console builds pass false for both trailing flags. ib requests ALL, while the
                // ig, ik, io and id commands below each pass one single build type.
                adminProvider.buildIndex(idx, IndexBuildType.ALL, false, false);
            }
        });
    }
    
    public void _ig(CommandInterpreter ci) throws Exception
    {
        commandParser.execute(ci, new CommandExecutor(){
            @Override
            public void execute(String idx) throws Exception
            {
                adminProvider.buildIndex(idx, IndexBuildType.GEOMETRY, false, false);
            }
        });
    }
    
    public void _ik(CommandInterpreter ci) throws Exception
    {
        commandParser.execute(ci, new CommandExecutor(){
            @Override
            public void execute(String idx) throws Exception
            {
                adminProvider.buildIndex(idx, IndexBuildType.KEYWORD, false, false);
            }
        });
    }
    
    public void _io(CommandInterpreter ci) throws Exception
    {
        commandParser.execute(ci, new CommandExecutor(){
            @Override
            public void execute(String idx) throws Exception
            {
                adminProvider.buildIndex(idx, IndexBuildType.SORT, false, false);
            }
        });
    }
    
    public void _id(CommandInterpreter ci) throws Exception
    {
        commandParser.execute(ci, new CommandExecutor(){
            @Override
            public void execute(String idx) throws Exception
            {
                adminProvider.buildIndex(idx, IndexBuildType.DISPLAY, false, false);
            }
        });
    }
    
    public void _iu(CommandInterpreter ci) throws Exception
    {
        commandParser.execute(ci, new CommandExecutor(){
            @Override
            public void execute(String idx) throws Exception
            {
                adminProvider.unlockIndex(idx);
            }
        });
    }
    
    public void _ir(CommandInterpreter ci) throws Exception
    {
        commandParser.execute(ci, new CommandExecutor(){
            @Override
            public void execute(String idx) throws Exception
            {
                adminProvider.removeIndex(idx);
            }
        });
    }
    
    /**
     * Callback that CommandParser invokes once for each resolved index id.
     */
    private interface CommandExecutor
    {
        public void execute(String idx) throws Exception;
    }
    
    private class CommandParser
    {
        /**
         * With no arguments, the action runs for every registered index; otherwise it runs for
         * each id argument in order. The first exception stops the remaining ids, and only its
         * message is printed.
         */
        public void execute(CommandInterpreter ci, CommandExecutor ce)
        {
            try
            {
                String id = ci.nextArgument();
                if (id == null)
                {
                    List<IndexProvider> indexes = indexProviderRegistry.getIndexProviders();
                    for (IndexProvider index : indexes)
                    {
                        ce.execute(index.getId());
                    }
                }
                else
                {
                    while (id != null)
                    {
                        IndexProvider index = indexProviderRegistry.getIndexProvider(id);
                        // The id passed on comes from the looked-up provider rather than from the
                        // typed argument.
                        ce.execute(index.getId());
                        id = ci.nextArgument();
                    }
                }
            }
            catch (Exception ex)
            {
                ci.println();
                ci.println("Error processing command: " + ex.getMessage());
            }
        }
    }
}
