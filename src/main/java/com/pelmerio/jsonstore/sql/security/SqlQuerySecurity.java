/*
 * Builds an SQL boolean expression that restricts rows of a document table to those the database's
 * ACL entries may read, or may write when forWriting is set. Up to three parts are joined with
 * AND: an EXISTS test against the SEC table, a NOT EXISTS test against the SED table, and a
 * condition supplied by a DynamicSecurity extension. Each part is gated by its own
 * document-security bit. When no part applies, the result is an empty string;
 * sqlAppendAccessCondition attaches the result to an existing statement through
 * SqlUtils.sqlAddCond.
 */
package com.pelmerio.jsonstore.sql.security;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.text.SqlTextUtil;
import com.pelmerio.jsonstore.Base;
import com.pelmerio.jsonstore.extensions.DynamicSecurity;
import com.pelmerio.jsonstore.local.LocalDatabase;
import com.pelmerio.jsonstore.sql.LocalSqlJsonDBServer;
import com.pelmerio.jsonstore.sql.SqlUtils;
import com.pelmerio.jsonstore.sql.query.SqlQuery;

import java.util.Set;

public class SqlQuerySecurity {
    
    public static String sqlAppendAccessCondition(String sql, LocalDatabase database, String store, String table) throws JsonException {
        return SqlUtils.sqlAddCond(sql,sqlAccessCondition(database, store, table));
    }
    
    public static String sqlAccessCondition(LocalDatabase database, String store, String table) throws JsonException {
        return sqlAccessCondition(database, store, table, false);
    }
    
    /**
     * table is inserted verbatim before .RSEC, .RSED and .DOCID, so it must be the name or alias
     * the outer statement uses for the document table.
     */
    public static String sqlAccessCondition(LocalDatabase database, String store, String table, boolean forWriting) throws JsonException {
        StringBuilder b = new StringBuilder(128);

        // Append security conditions
        int docSec = database.getDocumentSecurity();
        // DOCSEC_NOREADER suppresses all three read conditions. Writing masks with 0, so the
        // conditions always apply.
        int flag = forWriting ? 0 : Base.DOCSEC_NOREADER ;
        // READERS
        if((docSec & Base.DOCSEC_INCLUDE) != 0 && (docSec & flag) == 0) {
            // For reading with entries {alice} and table T, this produces (T.RSEC=0 OR (EXISTS
            // (SELECT * FROM <SEC table> R WHERE (R.DOCID=T.DOCID) AND (R.ENTRY IN('alice'))))).
            b.append("(");

            // When reading, a row with RSEC=0 passes without a lookup; writing skips this
            // shortcut, so a matching SEC row is always required.
            if(!forWriting) {
                b.append(table);
                b.append(".RSEC=0 OR ");
            }
            
            b.append("(EXISTS (SELECT * FROM ");
            b.append(SqlUtils.sqlTableName(database, "SEC"));
            b.append(" R WHERE (R.DOCID=");
            b.append(table);
            b.append(".DOCID) AND (");
    
            Set<String> s = database.getACLEntries();
            b.append("R.ENTRY IN(");
            if(forWriting) {
                // For writing, a '*' entry also matches alongside the user's own entries; the read
                // check does not add it.
                b.append("'*',");
            }
            {
                boolean first=true;
                for(String val: s) {
                    if(first) {
                        first=false;
                    } else {
                        b.append(",");
                    }
                    b.append("'");
                    SqlTextUtil.appendStringLiteral(b,val);
                    b.append("'");
                }
            }
            b.append(")");
            
            if(forWriting) {
                // Write access further requires the matching SEC row to have RDONLY=0.
                b.append(" AND R.RDONLY=0");
            }
            
            b.append("))))");
        }
        
        // SED entries: no matching entry must exist
        if((docSec & Base.DOCSEC_EXCLUDE) != 0 && (docSec & flag) == 0) {
            // Joined with AND, so a document must pass both the reader and the exclusion checks.
            if(b.length() > 0) {
                b.append(" AND ");
            }
            b.append("(");

            // When reading, RSED=0 skips the exclusion lookup.
            if(!forWriting) {
                b.append(table);
                b.append(".RSED=0 OR ");
            }
            
            b.append("(NOT EXISTS (SELECT * FROM ");
            b.append(SqlUtils.sqlTableName(database, "SED"));
            b.append(" R WHERE (R.DOCID=");
            b.append(table);
            b.append(".DOCID) AND (");
    
            Set<String> s = database.getACLEntries();
            // Unlike the SEC read check, '*' is always in this list, so an exclusion row for '*'
            // hides the document from every user.
            b.append("R.ENTRY IN('*',");
            {
                boolean first=true;
                for(String val: s) {
                    if(first) {
                        first=false;
                    } else {
                        b.append(",");
                    }
                    b.append("'");
                    SqlTextUtil.appendStringLiteral(b,val);
                    b.append("'");
                }
            }
            b.append(")");
            
            if(forWriting) {
                // When writing, only SED rows with RDONLY=0 block access; rows with another RDONLY
                // value do not.
                b.append(" AND R.RDONLY=0");
            }
            
            b.append("))))");
        }

        if((docSec & Base.DOCSEC_DYNAMIC) != 0 && (docSec & flag) == 0) {
            // Dynamic security condition
            DynamicSecurity dyn = database.getSession().getServer().getExtensionRegistry().getDynamicSecurity();
            // When no extension is registered, or it returns an empty string, no dynamic part is
            // added.
            if(dyn!=null) {
                String sql = dyn.getDynamicSecurity(database, store);
                if(StringUtil.isNotEmpty(sql)) {
                    String parsedSql = toSql(database, table, sql);
                    if(StringUtil.isNotEmpty(parsedSql)) {
                        if(b.length() > 0) {
                            b.append(" AND ");
                        }
                        b.append("(");
                        b.append(parsedSql);
                        b.append(")");
                    } else {
                        // A condition that parses to nothing is logged and dropped, so the other
                        // parts still apply on their own.
                        Platform.log("Unable to parse Dynamic Security query: "+sql);
                    }
                }
            }
        }
        
        final String sql = b.toString();
        return sql;
    }
    
    // Convert JSON to SQL 
    private static String toSql(LocalDatabase database, String table, String cond) throws JsonException {
        // Text starting with "{" is compiled as a JSON query through the server's SqlQuery with
        // the outer table alias, so its column references bind to that table; any other text is
        // used verbatim as SQL. The cast needs the session's server to be a LocalSqlJsonDBServer.
        if(cond.startsWith("{")) { // A JSON query
            SqlQuery q = ((LocalSqlJsonDBServer)database.getSession().getServer()).createSqlQuery(cond,database,null,0,null);
            q.setTableAlias(table);
            q.setParamPrefix(null); // The result is inlined as an SQL block
            return q.getSql();
        }
        return cond;
    }
    
    
}
