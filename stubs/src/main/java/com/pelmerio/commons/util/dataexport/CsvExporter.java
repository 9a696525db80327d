// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.util.dataexport;

import java.io.IOException;
import java.io.Writer;
import java.util.Date;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.util.DateTimeISO8601;

/**
 * Comma separated values (RFC 4180): a value holding a comma, a quote or a line break is
 * quoted, its quotes doubled; lines end with CRLF. Dates are written as ISO 8601.
 */
public class CsvExporter extends TableExporter {

	@Override
	public String getMimeType() {
		return "text/csv";
	}

	@Override
	public String getFileName(String baseName) {
		return baseName.toLowerCase().endsWith(".csv") ? baseName : baseName+".csv";
	}

	@Override
	public void exportTitles(Writer w, DataModel model) throws IOException {
		if(isColumnTitles()) {
			int count = model.getColumnCount(null);
			for(int i=0; i<count; i++) {
				if(i>0) {
					w.write(',');
				}
				writeValue(w, model.getColumnTitle(i));
			}
			w.write("\r\n");
		}
	}

	@Override
	public void exportRow(Writer w, DataModel model, Object row) throws IOException, JsonException {
		int count = model.getColumnCount(row);
		for(int i=0; i<count; i++) {
			if(i>0) {
				w.write(',');
			}
			writeValue(w, model.getColumnValue(row, i));
		}
		w.write("\r\n");
	}

	private void writeValue(Writer w, Object v) throws IOException {
		if(v==null) {
			return;
		}
		String s = v instanceof Date ? DateTimeISO8601.formatISO8601(((Date)v).getTime()) : v.toString();
		if(s.indexOf(',')>=0 || s.indexOf('"')>=0 || s.indexOf('\n')>=0 || s.indexOf('\r')>=0) {
			w.write('"');
			w.write(s.replace("\"", "\"\""));
			w.write('"');
		} else {
			w.write(s);
		}
	}
}
