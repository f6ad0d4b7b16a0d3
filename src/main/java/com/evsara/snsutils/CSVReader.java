/*
 * Turns delimited text with a header line into one JSON object of records keyed by each row's
 * first column. readCSVFileIntoDictionary reads line by line and hands each line to splitLine, a
 * quote-aware splitter. The first non-blank line becomes the field names for every later row.
 */
package com.evsara.snsutils;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.Reader;
import java.util.ArrayList;

public class CSVReader
{
	// Reads a CSV text whose first line names the fields. Each following line becomes
	// { field: value, ... } under the key of its first column. Fields may be "quoted" ("" for a quote).
	public static JSONObject readCSVFileIntoDictionary(Reader reader, char separator)
	{
		JSONObject dict = new JSONObject();
		try {
			BufferedReader in = new BufferedReader(reader);
			ArrayList<String> header = null;
			String line;
			while ((line = in.readLine()) != null) {
				// Blank or whitespace-only lines are skipped, including any before the header.
				if (line.trim().length() == 0) continue;
				ArrayList<String> cols = splitLine(line, separator);
				if (header == null) {
					header = cols;
					continue;
				}
				JSONObject rec = new JSONObject();
				// Header "id,name,cost" and row "7,Cherry" give {"id":"7","name":"Cherry"} under
				// "7": missing columns are left out and columns beyond the header are dropped.
				for (int i = 0; i < header.size() && i < cols.size(); i++) {
					rec.put(header.get(i), cols.get(i));
				}
				// A repeated first-column value replaces the earlier row.
				dict.put(cols.get(0), rec);
			}
		} catch (Exception e) {
			// Any failure stops reading, and the rows gathered so far are returned.
			e.printStackTrace();
		}
		return dict;
	}

	private static ArrayList<String> splitLine(String line, char separator)
	{
		ArrayList<String> cols = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char ch = line.charAt(i);
			// Inside quotes a doubled quote is a literal quote, otherwise a quote toggles quoting;
			// "a""b",c splits into a"b and c. Each field is trimmed at the end, quoted or not.
			if (ch == '"') {
				if (quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') {
					sb.append('"');
					i++;
				} else {
					quoted = !quoted;
				}
			} else if (ch == separator && !quoted) {
				cols.add(sb.toString().trim());
				sb.setLength(0);
			} else {
				sb.append(ch);
			}
		}
		cols.add(sb.toString().trim());
		return cols;
	}
}
