/*
 * Builds the "Indexes" status table for the server log pages. Each generate() call creates an
 * IndexLogEntry that takes every registered index provider and turns it into one row when the
 * entry is constructed. Rows are then handed out one at a time through getNextValues until it
 * returns null. Each row holds a position number, id, entity, document count, lock state or unlock
 * link, a formatted build date, and HTML links to relative clear, build and unlock paths. The two
 * static date formatters are shared by all entries and are only used together under one lock.
 */
package com.norbero.search.indexer.internal;

import com.norbero.server.log.ILogColumn;
import com.norbero.server.log.ILogEntry;
import com.norbero.server.log.ILogProvider;
import com.norbero.server.log.LeftColumn;
import com.norbero.server.log.LogColumn;
import com.norbero.server.log.RightColumn;
import com.norbero.server.log.SortableLeftColumn;
import com.norbero.server.log.SortableRightColumn;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class IndexLogProvider implements ILogProvider
{
    private final IndexProviderRegistry indexProviderRegistry;
    
    /**
     * Uses the default pattern and locale, like the formatter in IndexProviderImpl.getBuildDate,
     * so the build date string it produces can be parsed back into a Date here.
     */
    private static final SimpleDateFormat SDF = new SimpleDateFormat();
    /**
     * Re-formats the parsed build date into a fixed, year-first pattern for the Date column.
     */
    private static final DateFormat DF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    IndexLogProvider(final IndexProviderRegistry indexProviderRegistry)
    {
        this.indexProviderRegistry = indexProviderRegistry;
    }
    
    public String getId()
    {
        return "com.norbero.server.index";
    }
    
    public String getTitle()
    {
        return "Indexes";
    } 
    
    public ILogEntry generate() 
    {
        return new IndexLogEntry(indexProviderRegistry);
    }
    
    private static class IndexLogEntry implements ILogEntry
    {
        /**
         * Column order here must match the order of values in every row array built by the
         * constructor; one array is shared by all entries and returned as is by getColumns.
         */
        private final static ILogColumn[] COLUMNS = new ILogColumn[8];
        
        static
        {
            COLUMNS[0] = new SortableRightColumn("Index");
            COLUMNS[1] = new SortableLeftColumn("Id");
            COLUMNS[2] = new SortableLeftColumn("Entity");
            COLUMNS[3] = new SortableRightColumn("Count");
            COLUMNS[4] = new LeftColumn("Locked");
            COLUMNS[5] = new RightColumn("Date");
            COLUMNS[6] = new LogColumn("Clear").align("center");
            COLUMNS[7] = new LogColumn("Build").align("center");
        }
        
        /**
         * Rows are built once in the constructor, so an entry shows the providers as they were
         * when generate() was called; later registry changes do not appear in it.
         */
        private final Iterator<Object[]> rows; 
        
        public IndexLogEntry(final IndexProviderRegistry indexProviderRegistry)
        {
            final List<Object[]> content = new ArrayList<Object[]>();
            
            // Position of the provider in the registry list, shown in the Index column; the first
            // provider gets 0, the same position getIndexProvider accepts as a numeric id.
            int i = 0;
            
            Object[] values = null;
            
            final List<IndexProvider> providers = indexProviderRegistry.getIndexProviders();
            
            for(IndexProvider index : providers)
            {
                String id = index.getId();
                String entity = index.getEntity();             
                
                if (index.exists())
                {
                    // A locked index gets no build or clear link, only an unlock link, which is
                    // placed in the Locked column instead of "no".
                    String buildLink = index.isLocked()? "" : createBuildLink(index);
                    String clearLink = index.isLocked()? "" : createClearLink(index);
                    String unlockLink = index.isLocked()? createUnlockLink(index) : "";
                    
                    String date;
                    
                    try
                    {
                        // The two formatters are shared by every request, and neither is thread
                        // safe.
                        synchronized (SDF)
                        {
                            Date d = SDF.parse(index.getBuildDate());
                            date = DF.format(d);
                        }
                    }
                    catch(ParseException e)
                    {
                        // When the stored date does not parse with the default pattern, for
                        // example the "N/A" that getBuildDate returns on an I/O error, the raw
                        // string is shown unchanged.
                        date = index.getBuildDate();
                    }
                    
                    values = new Object[]
                                         { 
                                           i, id, entity, index.getNumDocs(), index.isLocked()? unlockLink: "no", date, clearLink, buildLink
                                         };
                }
                else
                {
                    // An index with no stored data can only be built: count 0, not locked, no date
                    // and no clear link.
                    String buildLink = createBuildLink(index);
                    
                    values = new Object[]
                                         { 
                                           i, id, entity, 0, "no", "", "", buildLink
                                         };
                }
                
                
                content.add(values);
                
                i++;
            }
            
            this.rows = content.iterator();
        }
        
        private String createLink(final String url, final String text)
        {
            return String.format("<a href=\"%s\">%s</a>", url, text);
        }
        
        private String createClearLink(final IndexProvider provider)
        {
            try
            {
                // Encoding keeps the id inside one path segment of the link; for example an id of
                // "a b/c" becomes "a+b%2Fc".
                final String id = URLEncoder.encode(provider.getId(), "UTF-8"); 
                return createLink(String.format("index/clear/%s", id), "clear");
            }
            catch(UnsupportedEncodingException e)
            {
                // UTF-8 is a charset every Java platform must support, so this text is not
                // expected in practice; it takes the link's place in the table.
                return "N/A";
            }
        }
        
        private String createBuildLink(final IndexProvider provider)
        {
            try
            {
                final String id = URLEncoder.encode(provider.getId(), "UTF-8");
                return createLink(String.format("index/build/%s", id), "build");
            }
            catch(UnsupportedEncodingException e)
            {
                return "N/A";
            }
        }
        
        private String createUnlockLink(final IndexProvider provider)
        {
            try
            {
                final String id = URLEncoder.encode(provider.getId(), "UTF-8");
                return createLink(String.format("index/unlock/%s", id), "unlock");
            }
            catch(UnsupportedEncodingException e)
            {
                return "N/A";
            }
        }
        
        public ILogColumn[] getColumns()
        {
            return COLUMNS;
        }

        public Object[] getHeaderValues()
        {
            // No header or footer row; callers receive null for both.
            return null;
        }

        /**
         * Returns the next prebuilt row, and null once all rows have been returned; the iterator
         * cannot be rewound, so a fresh listing needs a new entry from generate().
         */
        public Object[] getNextValues()
        {
            if (rows.hasNext())
                return rows.next();
            
            return null;
        }

        public Object[] getFooterValues()
        {
            return null;
        }
    }
}
