// Stand-in for the platform's data API (com.norbero.server.data), which cannot be had here.
package com.norbero.server.data;

/** Produces the rows of one data definition; registered as a service with property id = the definition's name. */
public interface IDataGenerator {
	IDataResult generate(IDataContext context) throws DataGenerationException;
}
