/*
 * Moves attachment metadata and content between AttachmentImpl objects and the attachment table
 * (the "ATT" table name) of a database, matching rows by DOCID and NAME. When the store has a
 * BinaryStore, create and update first hand the content to it and write the key it returns to
 * BINKEY, leaving DATA as a null binary. Otherwise the content is written as a blob in DATA. Reads
 * and deletes use the binary store only when the attachment already carries a non-empty key, so
 * rows without a key still go through DATA.
 */
package com.pelmerio.jsonstore.sql.impl.sqlite;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.io.Content;
import com.pelmerio.commons.util.io.StreamUtil;
import com.pelmerio.jsonstore.JsonDBException;
import com.pelmerio.jsonstore.callback.BinaryStore;
import com.pelmerio.jsonstore.replication.impl._AttachmentData;
import com.pelmerio.rdbc.SqlConnection;
import com.pelmerio.rdbc.SqlResultSet;
import com.pelmerio.rdbc.SqlStatement;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class _SqlAttachment {
	
	/**
	 * Lists the metadata of every attachment of the document; DATA is not selected, so no content
	 * is read here.
	 */
	public static List<AttachmentImpl> sqlAttachmentList(DocumentImpl doc) throws JsonException {
		String sql;
		sql = "SELECT A.SEQID,A.MDATE,A.NAME,A.MIME,A.LENGTH,A.BINKEY FROM "+SqliteUtils.sqlTableName(doc.getDatabase(), "ATT")+" A";
		// With reader security on, the DOC join keeps only attachments whose DOCID also has a row
		// in the DOC table.
		if(doc.getDatabase().hasDocumentReaderSecurity()) {
			sql += " INNER JOIN "+SqliteUtils.sqlTableName(doc.getDatabase(), "DOC")+" D ON A.DOCID=D.DOCID";
		}
		sql += " WHERE A.DOCID=?";
		SqlResultSet rs = doc.getSession().getConnection().executeQuery(sql, doc.getDocId());
		try {
			// Load all the attachments in a flat structure
			List<AttachmentImpl> list = new ArrayList<AttachmentImpl>();
			while(rs.next()) {
				// Columns are read by 1-based position in SELECT order, so adding or reordering a
				// selected column means changing these reads in step.
				int cpt=1;
				int seqid = rs.getInt(cpt++);
				// MDATE holds epoch milliseconds, as written from getTime() in create and update,
				// and is turned back into a Date.
				long mdate = rs.getLong(cpt++);
				String name = rs.getString(cpt++);
				String mimeType = rs.getString(cpt++);
				long length = rs.getLong(cpt++);
				String binKey = rs.getString(cpt++);
				
				AttachmentImpl att = new AttachmentImpl(doc, seqid, new Date(mdate), name, length, mimeType, null, binKey);
				list.add(att);
			}
			return list;
		} finally {
			rs.close();
		}
	}
	
	/**
	 * Copies the content to os and returns true; returns false when no row matches, or returns
	 * whatever the binary store's read reports.
	 */
	public static boolean sqlReadAttachmentContent(AttachmentImpl attachment, OutputStream os) throws JsonException {
		// Read from a binary store if available
		BinaryStore bs = attachment.getDocument().getStore().getBinaryStore();
		if(bs!=null) {
			String binKey = attachment.getBinKey();
			if(StringUtil.isNotEmpty(binKey)) {
				return bs.read(attachment, os);
			}
		}
		
		String sql;
		sql = "SELECT A.DATA FROM "+SqliteUtils.sqlTableName(attachment.getDatabase(), "ATT")+" A";
		if(attachment.getDatabase().hasDocumentReaderSecurity()) {
			sql += " INNER JOIN "+SqliteUtils.sqlTableName(attachment.getDatabase(), "DOC")+" D ON A.DOCID=D.DOCID";
		}
		sql += " WHERE A.DOCID=? and A.NAME=?";
		SqlResultSet rs = attachment.getSession().getConnection().executeQuery(sql, attachment.getDocument().getDocId(), attachment.getName());
		try {
			// Only the first matching row is copied.
			if(rs.next()) {
				InputStream is = rs.getBinaryStream(1);
				try {
					StreamUtil.copyStream(is, os);
				} catch(IOException ex) {
					throw new JsonDBException(ex, "Error while reading attachment {0}");
				} finally {
					StreamUtil.close(is);
				}
			} else {
				// No data found
				return false;
			}
		} finally {
			rs.close();
		}
		return true;
	}

	/**
	 * Returns the binary store key, or null when no binary store is configured.
	 */
	public static String sqlCreateAttachment(AttachmentImpl att, _AttachmentData data, Content content) throws JsonException {
		String binKey = null;
		BinaryStore bs = att.getDocument().getStore().getBinaryStore();
		if(bs!=null) {
			binKey = bs.create(att, content);
		}
		
		try {
			String sql = "INSERT INTO "+SqliteUtils.sqlTableName(att.getDatabase(), "ATT")+" (DOCID,SEQID,MDATE,NAME,MIME,LENGTH,BINKEY,DATA) VALUES(?,?,?,?,?,?,?,?)";
			long attLength = content.getLength();
			// A negative length is rejected before any blob is built or any row is inserted.
			if(attLength<0) {
				throw new JsonDBException(null, "Invalid attachment length {0}, {1}", attLength, att.toString());
			}
			// A blob is built only when no key was obtained; otherwise DATA gets NULL_BINARY and
			// the bytes live only in the binary store.
			SqlConnection.Blob blob = StringUtil.isEmpty(binKey) ? att.getSession().getConnection().createBlob(content.createInputStream(), attLength) : null;
			try {
				att.getSession().getConnection().executeUpdate(sql, 
						att.getDocument().getDocId(),
						data.seqId,
						att.getLastModificationDate().getTime(), 
						att.getName(),
						content.getMimeType(),
						attLength,
						binKey,
						blob!=null?blob:SqlStatement.NullParameter.NULL_BINARY
				);
			} finally {
				// The blob is closed whether or not the insert succeeded.
				StreamUtil.close(blob);
			}
			return binKey;
		} catch(IOException ex) {
			throw new JsonDBException(ex);
		}
	}

	/**
	 * Works like sqlCreateAttachment but rewrites an existing row found by DOCID and NAME; the
	 * name itself is never changed.
	 */
	public static String sqlUpdateAttachment(AttachmentImpl att, _AttachmentData data, Content content) throws JsonException {
		String binKey = null;
		BinaryStore bs = att.getStore().getBinaryStore();
		if(bs!=null) {
			binKey = bs.update(att, content);
		}
		try {
			// Parameters follow the placeholders in order: the six SET values first, then DOCID
			// and NAME for the WHERE clause.
			String sql = "UPDATE "+SqliteUtils.sqlTableName(att.getDatabase(), "ATT")+" SET SEQID=?,MDATE=?,MIME=?,LENGTH=?,BINKEY=?,DATA=? WHERE DOCID=? AND NAME=?";
			long attLength = content.getLength();
			if(attLength<0) {
				throw new JsonDBException(null, "Invalid attachment length {0}, {1}", attLength, att.toString());
			}
			SqlConnection.Blob blob = StringUtil.isEmpty(binKey) ? att.getSession().getConnection().createBlob(content.createInputStream(), attLength) : null;
			try {
				att.getSession().getConnection().executeUpdate(sql, 
						data.seqId,
						att.getLastModificationDate().getTime(), 
						content.getMimeType(),
						attLength,
						binKey,
						blob!=null?blob:SqlStatement.NullParameter.NULL_BINARY,
						att.getDocument().getDocId(),
						att.getName()
				);
			} finally {
				StreamUtil.close(blob);
			}
			return binKey;
		} catch(IOException ex) {
			throw new JsonDBException(ex);
		}
	}

	/**
	 * Binary store content is removed only when the attachment has a key; the row is deleted
	 * either way.
	 */
	public static void sqlDeleteAttachment(AttachmentImpl att) throws JsonException {
		// Check the binary store first
		BinaryStore bs = att.getStore().getBinaryStore();
		if(bs!=null) {
			String binKey = att.getBinKey();
			if(StringUtil.isNotEmpty(binKey)) {
				bs.delete(att);
			}
		}
		// Regardless, delete the entry in the database
		DocumentImpl doc = att.getDocument();
		String sql = "DELETE FROM "+SqliteUtils.sqlTableName(att.getDatabase(), "ATT")+" WHERE DOCID=? AND NAME=?";
		att.getSession().getConnection().executeUpdate(sql, doc.getDocId(), att.getName());
	}
}
