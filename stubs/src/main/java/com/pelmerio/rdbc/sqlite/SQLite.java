// Stand-in for the maker's library, written from its callers.
package com.pelmerio.rdbc.sqlite;

import com.pelmerio.commons.util.Version;
import com.pelmerio.rdbc.RdbcException;

import org.sqlite.Function;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Access to the SQLite library through org.xerial sqlite-jdbc. A database is opened as a
 * {@code long} handle that maps to a JDBC connection. This driver has no encryption.
 */
public class SQLite {

	private static final SQLite instance = new SQLite();

	public static SQLite get() {
		return instance;
	}

	private final Map<Long,Connection> connections = new ConcurrentHashMap<Long,Connection>();
	private final AtomicLong nextHandle = new AtomicLong();
	private Version version;

	protected SQLite() {
	}

	public long open(String file) throws SQLException {
		Connection c = DriverManager.getConnection("jdbc:sqlite:"+file);
		try {
			registerFunctions(c);
		} catch(SQLException ex) {
			c.close();
			throw ex;
		}
		long hDb = nextHandle.incrementAndGet();
		connections.put(hDb, c);
		return hDb;
	}

	/**
	 * Adds the SQL functions the generated SQL uses to a sqlite-jdbc connection: rank() for the
	 * rank(matchinfo(...)) of full-text ranking.
	 */
	public static void registerFunctions(Connection c) throws SQLException {
		Function.create(c, "rank", new Rank());
	}

	public Connection getConnection(long hDb) throws SQLException {
		Connection c = connections.get(hDb);
		if(c==null) {
			throw new SQLException("Invalid or closed SQLite handle "+hDb);
		}
		return c;
	}

	/** Closes the database; an unknown or already closed handle is ignored. */
	public void close(long hDb) throws SQLException {
		Connection c = connections.remove(hDb);
		if(c!=null) {
			c.close();
		}
	}

	/** Runs one SQL statement. */
	public void emit(long hDb, String sql) throws SQLException {
		Statement st = getConnection(hDb).createStatement();
		try {
			st.execute(sql);
		} finally {
			st.close();
		}
	}

	public void busyTimeout(long hDb, int ms) throws SQLException {
		emit(hDb, "PRAGMA busy_timeout = "+ms);
	}

	public boolean hasEncryptionCapability() {
		return false;
	}

	public void key(long hDb, String key) throws SQLException {
		throw new SQLException("Encryption is not available with this SQLite library");
	}

	public synchronized Version findCurrentVersion() {
		if(version==null) {
			try {
				Connection c = DriverManager.getConnection("jdbc:sqlite::memory:");
				try {
					Statement st = c.createStatement();
					ResultSet rs = st.executeQuery("SELECT sqlite_version()");
					rs.next();
					version = new Version(rs.getString(1));
					st.close();
				} finally {
					c.close();
				}
			} catch(SQLException ex) {
				throw new IllegalStateException(ex);
			}
		}
		return version;
	}

	/**
	 * A file that exists and does not start with the plain SQLite header is taken as encrypted.
	 */
	public static boolean isFileEncrypted(File f) {
		if(!f.isFile() || f.length()==0) {
			return false;
		}
		byte[] header = "SQLite format 3\0".getBytes(StandardCharsets.US_ASCII);
		byte[] b = new byte[header.length];
		try(InputStream is = new FileInputStream(f)) {
			int n = is.readNBytes(b, 0, b.length);
			return n<b.length || !java.util.Arrays.equals(b, header);
		} catch(IOException ex) {
			return false;
		}
	}

	/** SQLITE_BUSY (5) and SQLITE_LOCKED (6). */
	public static boolean isDatabaseLocked(SQLException ex) {
		int code = ex.getErrorCode() & 0xff;
		return code==5 || code==6;
	}

	public static RdbcException createDatabaseLockedException(SQLException ex) {
		return new RdbcException(ex, "The SQLite database is locked");
	}

	/**
	 * rank(matchinfo(table)): sum over phrases and columns of the hits in this row divided by the
	 * hits in all rows, from the default 'pcx' matchinfo blob.
	 */
	static class Rank extends Function {
		@Override
		protected void xFunc() throws SQLException {
			byte[] blob = value_blob(0);
			if(blob==null || blob.length<8) {
				result(0.0);
				return;
			}
			ByteBuffer bb = ByteBuffer.wrap(blob).order(ByteOrder.nativeOrder());
			int nPhrase = bb.getInt(0);
			int nCol = bb.getInt(4);
			double score = 0;
			for(int p=0; p<nPhrase; p++) {
				for(int c=0; c<nCol; c++) {
					int base = 4*(2+3*(p*nCol+c));
					if(base+8>blob.length) {
						break;
					}
					int hitsRow = bb.getInt(base);
					int hitsAll = bb.getInt(base+4);
					if(hitsRow>0 && hitsAll>0) {
						score += (double)hitsRow/hitsAll;
					}
				}
			}
			result(score);
		}
	}
}
