/*
 * Creates providers whose index files live under one shared root directory.
 */
package com.norbero.search.indexer.internal;

import com.norbero.search.indexer.internal.config.Index;

import java.io.File;

public class IndexProviderFactoryImpl implements IndexProviderFactory
{
    /**
     * Parent folder; each provider uses a subdirectory of it named after the index id.
     */
    private final File root;
    
    public IndexProviderFactoryImpl(File root)
    {
        this.root = root;
    }

    @Override
    public IndexProvider create(Index index) throws Exception
    {
        return new IndexProviderImpl(root, index);
    }
}
