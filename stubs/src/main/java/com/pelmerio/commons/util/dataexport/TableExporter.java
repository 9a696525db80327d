// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.util.dataexport;

import java.io.IOException;
import java.io.Writer;

import com.pelmerio.commons.json.JsonException;

/**
 * Writes rows of a table to a text format. The calls go: startExport, exportTitles,
 * startExportRows, exportRow for each row, endExportRows, endExport.
 */
public abstract class TableExporter {

	/** Gives the columns of the rows. */
	public interface DataModel {
		int getColumnCount(Object row);
		Object getColumnValue(Object row, int col) throws JsonException;
		String getColumnTitle(int col);
	}

	private boolean columnTitles;

	/** The exporter of a format name ("csv"), or null when the format is unknown. */
	public static TableExporter createExporter(String format) {
		if("csv".equalsIgnoreCase(format)) {
			return new CsvExporter();
		}
		return null;
	}

	public boolean isColumnTitles() {
		return columnTitles;
	}
	/** With titles, exportTitles writes a first row of column titles. */
	public void setColumnTitles(boolean columnTitles) {
		this.columnTitles = columnTitles;
	}

	public abstract String getMimeType();

	/** The file name: the base name with the extension of the format. */
	public abstract String getFileName(String baseName);

	public void startExport(Writer w) throws IOException {
	}
	public abstract void exportTitles(Writer w, DataModel model) throws IOException;
	public void startExportRows(Writer w) throws IOException {
	}
	public abstract void exportRow(Writer w, DataModel model, Object row) throws IOException, JsonException;
	public void endExportRows(Writer w) throws IOException {
	}
	public void endExport(Writer w) throws IOException {
	}
}
