// Stand-in for the maker's library, written from its callers.
package com.pelmerio.sql.ddl;

/**
 * Abstract column type; each database driver maps it to its own SQL type.
 */
public class MetaType {

	public enum Kind {
		AUTOINC1, AUTOINC1_DEF, AUTOINCREF, BOOLEAN, SHORT, INTEGER, LONG, DOUBLE, CURRENCY,
		DATE, TIME, TIMESTAMP, STRING, BLOB, CLOB, JSON
	}

	/** Automatic increment of the value, starting at 1 */
	public static final MetaType AUTOINC1		= new MetaType(Kind.AUTOINC1);
	/** Automatic increment, a value may also be given */
	public static final MetaType AUTOINC1_DEF	= new MetaType(Kind.AUTOINC1_DEF);
	/** Reference to an automatic increment value */
	public static final MetaType AUTOINCREF		= new MetaType(Kind.AUTOINCREF);
	public static final MetaType BOOLEAN		= new MetaType(Kind.BOOLEAN);
	public static final MetaType SHORT			= new MetaType(Kind.SHORT);
	public static final MetaType INTEGER		= new MetaType(Kind.INTEGER);
	public static final MetaType LONG			= new MetaType(Kind.LONG);
	public static final MetaType DOUBLE			= new MetaType(Kind.DOUBLE);
	public static final MetaType CURRENCY		= new MetaType(Kind.CURRENCY);
	public static final MetaType DATE			= new MetaType(Kind.DATE);
	public static final MetaType TIME			= new MetaType(Kind.TIME);
	public static final MetaType TIMESTAMP		= new MetaType(Kind.TIMESTAMP);
	/** String without a length limit */
	public static final MetaType STRING			= new MetaType(Kind.STRING);
	public static final MetaType BLOB			= new MetaType(Kind.BLOB);
	public static final MetaType CLOB			= new MetaType(Kind.CLOB);
	public static final MetaType JSON			= new MetaType(Kind.JSON);

	private final Kind kind;

	protected MetaType(Kind kind) {
		this.kind = kind;
	}

	public Kind getKind() {
		return kind;
	}

	public boolean isAutoIncrement() {
		return kind==Kind.AUTOINC1 || kind==Kind.AUTOINC1_DEF;
	}

	/**
	 * String with a maximum length, optionally overridden per database type with pairs of
	 * (DbType name, Integer length).
	 */
	public static class TypeString extends MetaType {
		private final int length;
		private final Object[] lengthOverrides;

		public TypeString(int length) {
			this(length, null);
		}
		public TypeString(int length, Object[] lengthOverrides) {
			super(Kind.STRING);
			this.length = length;
			this.lengthOverrides = lengthOverrides;
		}

		public int getLength(String dbType) {
			if(lengthOverrides!=null) {
				for(int i=0; i+1<lengthOverrides.length; i+=2) {
					if(lengthOverrides[i].equals(dbType)) {
						return ((Number)lengthOverrides[i+1]).intValue();
					}
				}
			}
			return length;
		}
	}
}
