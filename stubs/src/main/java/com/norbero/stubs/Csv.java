// Stand-in support: reads the CSV files that stand in for the platform's data definitions and spatial engine.
package com.norbero.stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** A CSV file: a header row of attribute ids, then one record a line; quoted fields may hold commas. */
final class Csv {
	private Csv() {
	}

	static BufferedReader open(final File file) throws IOException {
		return Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8);
	}

	/** The fields of one line; an empty field is null. */
	static String[] split(final String line) {
		final List<String> fields = new ArrayList<String>();
		final StringBuilder field = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			final char c = line.charAt(i);
			if (quoted) {
				if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
					field.append('"');
					i++;
				}
				else if (c == '"') {
					quoted = false;
				}
				else {
					field.append(c);
				}
			}
			else if (c == '"') {
				quoted = true;
			}
			else if (c == ',') {
				fields.add(field.length() == 0 ? null : field.toString());
				field.setLength(0);
			}
			else {
				field.append(c);
			}
		}
		fields.add(field.length() == 0 ? null : field.toString());
		return fields.toArray(new String[0]);
	}

	static String[] header(final File file) throws IOException {
		final BufferedReader reader = open(file);
		try {
			final String line = reader.readLine();
			return line == null ? new String[0] : split(line);
		}
		finally {
			reader.close();
		}
	}

	/** Every record of the file, blank lines left out. */
	static List<String[]> records(final File file) throws IOException {
		final List<String[]> records = new ArrayList<String[]>();
		final BufferedReader reader = open(file);
		try {
			reader.readLine();
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				if (!line.trim().isEmpty()) {
					records.add(split(line));
				}
			}
		}
		finally {
			reader.close();
		}
		return records;
	}

	static String name(final File file) {
		return file.getName().substring(0, file.getName().length() - ".csv".length());
	}
}
