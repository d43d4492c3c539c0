/*
 * Creates an index provider from an index definition; creation may throw.
 */
package com.norbero.search.indexer.internal;

import com.norbero.search.indexer.internal.config.Index;

public interface IndexProviderFactory
{
    IndexProvider create(Index index) throws Exception;
}
