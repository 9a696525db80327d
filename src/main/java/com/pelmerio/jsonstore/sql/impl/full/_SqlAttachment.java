/*
 * Reads, creates, updates and deletes document attachments kept in a SQL attachment table, with an
 * optional BinaryStore that can hold the content outside the table. Each public method first
 * checks the store's BinaryStore. A non-empty binary key means the content lives there, and the
 * DATA column is bound to a typed null. The SELECT, INSERT and UPDATE texts are built once with
 * the query builder and cached on the StoreImpl under fixed keys, so later calls reuse them; the
 * DELETE is rebuilt on each call. Parameters are bound by position, so the column order in each
 * compose method must match the argument order at execution.
 */
package com.pelmerio.jsonstore.sql.impl.full;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.io.Content;
import com.pelmerio.commons.util.io.StreamUtil;
import com.pelmerio.jsonstore.JsonDBException;
import com.pelmerio.jsonstore.callback.BinaryStore;
import com.pelmerio.jsonstore.replication.impl._AttachmentData;
import com.pelmerio.jsonstore.sql.SqlUtils;
import com.pelmerio.rdbc.SqlConnection;
import com.pelmerio.rdbc.SqlResultSet;
import com.pelmerio.rdbc.SqlStatement;
import com.pelmerio.sql.sqlbuilder.QBCond;
import com.pelmerio.sql.sqlbuilder.QBJoin;
import com.pelmerio.sql.sqlbuilder.QBTable;
import com.pelmerio.sql.sqlbuilder.SQLDelete;
import com.pelmerio.sql.sqlbuilder.SQLInsert;
import com.pelmerio.sql.sqlbuilder.SQLSelect;
import com.pelmerio.sql.sqlbuilder.SQLUpdate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class _SqlAttachment {

	//
	// Accessors
	//
	
	public static List<AttachmentImpl> sqlAttachmentList(DocumentImpl doc) throws JsonException {
		// Only the document id is passed, filling the single DOCID placeholder; with reader
		// security on, the cached text also carries the join and the access condition.
		String sql = composeSelectAllAttachments(doc);
		SqlResultSet rs = doc.getSession().getConnection().executeQuery(sql, doc.getDocId());
		try {
			List<AttachmentImpl> list=new ArrayList<AttachmentImpl>();
			while (rs.next()) {
				// cpt walks the columns in the order composeSelectAllAttachments added them
				// (SEQID, MDATE, NAME, MIME, LENGTH, BINKEY), starting at 1 because result set
				// columns are 1-based.
				int cpt=1;
				int seqid = rs.getInt(cpt++);
				long mdate = rs.getLong(cpt++);
				String name = rs.getString(cpt++);
				String mimeType = rs.getString(cpt++);
				long length = rs.getLong(cpt++);
				String binKey = rs.getString(cpt++);
				// MDATE holds epoch milliseconds, the value written from getTime() on insert, so
				// new Date(mdate) restores the same instant.
				AttachmentImpl att=new AttachmentImpl(doc, seqid, new Date(mdate), name, length, mimeType, null, binKey);
				list.add(att);
			}
			return list;
		} finally {
			// Runs even if a getter throws, so the result set is never left open.
			rs.close();
		}
	}
	
	
	//SELECT SEQID,MDATE,NAME,MIME,LENGTH,BINKEY
	//FROM docTable D,attTable A
	//WHERE A.DOCID=?
	private static String composeSelectAllAttachments(DocumentImpl doc) throws JsonException {
		StoreImpl store = doc.getStore();
		// The cached text reflects the database's reader security setting at the time it was first
		// built.
		String sql = store.getStatement("att-selectAllAttachments");
		if(sql==null) {
			SQLSelect select=new SQLSelect();
			QBTable attTable = select.addTable( SqlUtils.getAttachmentTableName(store.getDatabase()),"A");
			select.addField( attTable.getField("SEQID") );
			select.addField( attTable.getField("MDATE") );
			select.addField( attTable.getField("NAME") );
			select.addField( attTable.getField("MIME") );
			select.addField( attTable.getField("LENGTH") );
			select.addField( attTable.getField("BINKEY") );

			// and WHERE A.DOCID=docId
			select.addCond( new QBCond.Eq( attTable.getField("DOCID"), '?') );

	        // With reader security, the inner join to the document table lets the access condition
	        // drop attachments of documents the reader may not see; without it only the attachment
	        // table is queried.
	        if(store.getDatabase().hasDocumentReaderSecurity()) {
	        	// JOIN D
		        QBTable docTable=select.createTable(SqlUtils.getDocumentTableName(store.getDatabase()),"D");        
		        select.addJoin( docTable, QBJoin.Type.INNER, docTable.getField("DOCID"), attTable.getField("DOCID") );
		        
				QBCond secCond = _SqlSecurity.sqlAccessCondition( store.getDatabase(), store.getId(), docTable );
				select.addCond(secCond);
			}

			sql = _SqlUtils.generateSelect( store.getSession().getSqlContext(), select );
			store.putStatement("att-selectAllAttachments",sql);
		}
		return sql;
	}
	
	public static boolean sqlReadAttachmentContent(AttachmentImpl attachment, OutputStream os) throws JsonException {
		BinaryStore bs = attachment.getDocument().getStore().getBinaryStore();
		if(bs != null) {
			String binKey = attachment.getBinKey();
			// A binary store plus a non-empty key sends the read to the store and skips SQL; an
			// empty key falls through to the DATA column.
			if(StringUtil.isNotEmpty(binKey)) {
				return bs.read(attachment, os);
			}
		}
		String sql = composeReadAttachmentContent( attachment.getDocument() );
		// The arguments follow the placeholders of composeReadAttachmentContent: document id
		// first, then attachment name.
		SqlResultSet rs = attachment.getSession().getConnection().executeQuery( sql, attachment.getDocument().getDocId(), attachment.getName() );
		try {
			if(rs.next()) {
				InputStream is = rs.getBinaryStream(1);
				try {
					// A null DATA value writes nothing but still returns true because the row
					// exists; false means no row matched, e.g. an unknown name or a row filtered
					// out by security.
					if(is!=null) {
						try {
							StreamUtil.copyStream( is, os );
						} catch(IOException ex) {
							throw new JsonDBException(ex,"Error while reading attachment {0}",attachment.getName());
						}
					}
				} finally {
					StreamUtil.close(is);
				}
				return true;
			}
		} finally {
			rs.close();
		}
		return false;
	}
	
	//SELECT DATA
	//FROM docTable D,attTable A
	//WHERE A.DOCID=? AND A.NAME=?
	private static String composeReadAttachmentContent(DocumentImpl doc) throws JsonException {
		StoreImpl store = doc.getStore();
		String sql = store.getStatement("att-readAttachment");
		if(sql==null) {
			SQLSelect select=new SQLSelect();
			QBTable attTable = select.addTable( SqlUtils.getAttachmentTableName(store.getDatabase()),"A");
			select.addField( attTable.getField("DATA") );

			// where A.DOCID=? and A.NAME=?
			select.addCond( new QBCond.Eq( attTable.getField("DOCID"), '?') );
			select.addCond( new QBCond.Eq( attTable.getField("NAME"), '?') );
			
	        if(store.getDatabase().hasDocumentReaderSecurity()) {
	        	//JOIN D 
		        QBTable docTable=select.createTable(SqlUtils.getDocumentTableName(store.getDatabase()),"D");        
		        select.addJoin( docTable, QBJoin.Type.INNER, docTable.getField("DOCID"), attTable.getField("DOCID") );
		        
				QBCond secCond = _SqlSecurity.sqlAccessCondition( store.getDatabase(), store.getId(), docTable );
				select.addCond(secCond);
			}
	        
			sql = _SqlUtils.generateSelect( store.getSession().getSqlContext(), select );
			store.putStatement("att-readAttachment",sql);
		}
		return sql;
	}
	
	
	//
	// Update
	//
	
	/*
	 * Creates an attachment in a docTable
	 */
	public static String sqlCreateAttachment(AttachmentImpl att,_AttachmentData data, Content content) throws JsonException {
		String binKey = null;
		BinaryStore bs = att.getDocument().getStore().getBinaryStore();
		if(bs != null) {
			// The binary store writes before the row is inserted, and its returned key is what
			// decides below whether the content also goes into DATA.
			binKey = bs.create(att,content);
		}
		
		try {
			String sql = composeInsertAttachment(att);
			
			// The blob is only stored in the table when there is no binary store key
			long attLength = content.getLength();
			// The length must be exact because createBlob and the LENGTH column both use it;
			// content reporting -1 fails here before any row is written.
			if(attLength<0) {
				throw new JsonDBException(null,"Invalid attachment length {0}, {1}",attLength,att.toString());
			}
			// A blob is built only when the key is empty, meaning no binary store or an empty key
			// from it; otherwise DATA gets NULL_BINARY, a null typed for a binary column.
			SqlConnection.Blob blob = StringUtil.isEmpty(binKey) ? att.getSession().getConnection().createBlob( content.createInputStream(), attLength ) : null; 
			try {
				// The argument order follows composeInsertAttachment: DOCID, SEQID, MDATE, NAME,
				// MIME, LENGTH, BINKEY, DATA.
				att.getSession().getConnection().executeUpdate( sql,
					att.getDocument().getDocId(),
					data.seqId, 			//pseudo cle primaire
					att.getLastModificationDate().getTime(),   //mdate
					att.getName(), 			//name
					content.getMimeType(),  //mime
					attLength,				//length
					binKey,					//bin key
					blob!=null ? blob : SqlStatement.NullParameter.NULL_BINARY
				);
			} finally {
				StreamUtil.close(blob);
			}
			return binKey;
			
		} catch(Exception ex) {
			// Every exception, including the JsonDBException from the length check, is wrapped in
			// a new JsonDBException.
			throw new JsonDBException(ex);
		}
	}
	
	
	//INSERT INTO attTable
	//(DOCID,SEQID,MDATE,NAME,MIME,LENGTH,BINKEY,DATA)
	//VALUES (?,?,?,?,?,?,?,?) 
	private static String composeInsertAttachment(AttachmentImpl att) throws JsonException {
		StoreImpl store = att.getDocument().getStore();
		String sql = store.getStatement("att-insertAttachment");
		if(sql==null) {
			SQLInsert insert = new SQLInsert(SqlUtils.getAttachmentTableName(store.getDatabase()),true);
			insert.addColumn( "DOCID" );
			insert.addColumn( "SEQID" );
			insert.addColumn( "MDATE" );
			insert.addColumn( "NAME" );
			insert.addColumn( "MIME" );
			insert.addColumn( "LENGTH" );
			insert.addColumn( "BINKEY" );
			insert.addColumn( "DATA" );

			sql = _SqlUtils.generateInsert( store.getSession().getSqlContext(), insert );
			store.putStatement("att-insertAttachment",sql);
		}
		return sql;
	}
	
	
	/*
	 * Updates an attachment in a docTable
	 */
	public static String sqlUpdateAttachment(AttachmentImpl att,_AttachmentData data,Content content) throws JsonException {
		String binKey = null;
		BinaryStore bs = att.getStore().getBinaryStore();
		if(bs != null) {
			// update is called on the binary store even when no key was stored before; its
			// returned key replaces BINKEY in the row.
			binKey = bs.update(att,content);
		}
		
		try {
			String sql = composeUpdateAttachment(att);
			
			//Preparing the length parameter. Length must be known.
			long attLength = content.getLength();
			if(attLength<0) {
				throw new JsonDBException(null,"Invalid attachment length {0}, {1}",attLength,att.toString());
			}
			// Same rule as on create: an empty key puts the content in DATA, otherwise DATA is set
			// to a typed null.
			SqlConnection.Blob blob = StringUtil.isEmpty(binKey) ? att.getSession().getConnection().createBlob( content.createInputStream(), attLength ) : null; 
			try {
				// The SET values come first (SEQID, MDATE, MIME, LENGTH, BINKEY, DATA), then the
				// WHERE values (document id, name), matching composeUpdateAttachment.
				att.getSession().getConnection().executeUpdate( sql,
					data.seqId, 			//pseudo cle primaire
					att.getLastModificationDate().getTime(),   //mdate
					content.getMimeType(),  //mime
					attLength,				//length
					binKey,					//bin key
					blob!=null ? blob : SqlStatement.NullParameter.NULL_BINARY,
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
	
	//UPDATE attTable
	//SET  SEQID=?,MDATE=?,MIME=?,LENGTH=?,BINKEY=?,DATA=?
	//WHERE DOCID=? AND NAME=?
	private static String composeUpdateAttachment(AttachmentImpl att) throws JsonException {
        StoreImpl store = att.getStore();
        String sql = store.getStatement("att-updateAttachment");
        if(sql==null) {
			SQLUpdate update = new SQLUpdate(SqlUtils.getAttachmentTableName(store.getDatabase()));
			update.addColumn( "SEQID" );
			update.addColumn( "MDATE" );
			update.addColumn( "MIME" );
			update.addColumn( "LENGTH" );
			update.addColumn( "BINKEY" );
			update.addColumn( "DATA" );
			// Rows are matched by DOCID and NAME, so NAME cannot change through this statement,
			// while SEQID is overwritten like any data column.
			update.addCond( new QBCond.Eq( update.getTable().getField("DOCID"), '?' ) );
			update.addCond( new QBCond.Eq( update.getTable().getField("NAME"), '?' ) );
			
			sql = _SqlUtils.generateUpdate(store.getSession().getSqlContext(),update);
			store.putStatement("att-updateAttachment",sql);
        }
        return sql;
	}
		
	/*
	 * deletes an attachment
	 */
	public static void sqlDeleteAttachment(AttachmentImpl att) throws JsonException {
		BinaryStore bs = att.getStore().getBinaryStore();
		if(bs != null) {
			String binKey = att.getBinKey();
			// Binary content is deleted only when the attachment records a key; rows whose content
			// sits in DATA go away with the row.
			if(StringUtil.isNotEmpty(binKey)) {
				bs.delete(att);
			}
		}
		
		DocumentImpl doc = att.getDocument();
        SessionImpl session = att.getSession();
        StoreImpl store = att.getStore();
		
		//DELETE FROM attTable WHERE DOCID=? AND NAME=?
		SQLDelete delete = new SQLDelete(SqlUtils.getAttachmentTableName(store.getDatabase()));
		delete.addCond( new QBCond.Eq( delete.getTable().getField("DOCID"), '?') );
        delete.addCond( new QBCond.Eq( delete.getTable().getField("NAME"), '?') );
        String sql = _SqlUtils.generateDelete( session.getSqlContext(), delete );

        // Matches on document id and name only; no reader-security join is applied to deletes.
        att.getSession().getConnection().executeUpdate(sql, doc.getDocId(), att.getName() );
	}

	
}
