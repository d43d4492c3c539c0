// Stand-in for the platform's data definitions: one CSV file is the data definition of its name.
package com.norbero.stubs;

import com.norbero.server.data.DataGenerationException;
import com.norbero.server.data.IAttribute;
import com.norbero.server.data.IDataContext;
import com.norbero.server.data.IDataGenerator;
import com.norbero.server.data.IDataResult;
import com.norbero.server.data.IDataRow;
import com.norbero.server.data.IMetaData;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;

/** Each generate() reads the file afresh: header = attribute ids, column 0 = key, a row a line. */
final class CsvDataGenerator implements IDataGenerator {
	private final File file;

	CsvDataGenerator(final File file) {
		this.file = file;
	}

	@Override
	public IDataResult generate(final IDataContext context) throws DataGenerationException {
		try {
			final BufferedReader reader = Csv.open(this.file);
			final String header = reader.readLine();
			final String[] ids = header == null ? new String[0] : Csv.split(header);
			return new Result(reader, ids);
		}
		catch (final IOException ex) {
			throw new DataGenerationException("Unable to read " + this.file, ex);
		}
	}

	private static final class Result implements IDataResult, IMetaData {
		private final BufferedReader reader;
		private final String[] ids;
		private String line;

		Result(final BufferedReader reader, final String[] ids) {
			this.reader = reader;
			this.ids = ids;
		}

		@Override
		public boolean hasNext() throws IOException {
			while (this.line == null || this.line.trim().isEmpty()) {
				this.line = this.reader.readLine();
				if (this.line == null) {
					return false;
				}
			}
			return true;
		}

		@Override
		public IDataRow next() throws IOException {
			if (!hasNext()) {
				throw new IOException("No more rows");
			}
			final String[] fields = Csv.split(this.line);
			this.line = null;
			return new IDataRow() {
				@Override
				public Object getContent(final int index) {
					return index < fields.length ? fields[index] : null;
				}
			};
		}

		@Override
		public IMetaData getMetaData() {
			return this;
		}

		@Override
		public void close() throws IOException {
			this.reader.close();
		}

		@Override
		public int getAttributeCount() {
			return this.ids.length;
		}

		@Override
		public IAttribute getAttribute(final int index) {
			final String id = this.ids[index];
			return new IAttribute() {
				@Override
				public String getId() {
					return id;
				}
			};
		}
	}
}
