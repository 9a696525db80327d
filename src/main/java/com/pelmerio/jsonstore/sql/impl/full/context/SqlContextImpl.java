package com.pelmerio.jsonstore.sql.impl.full.context;

import com.pelmerio.jsonstore.sql.impl.full.SqlContext;
import com.pelmerio.rdbc.RdbcException;

/**
 * SQL Context - The goal of this class is to abstract the differences between
 * SQL implementations and drivers.
 * 
 */
public abstract class SqlContextImpl implements SqlContext {

	/**
	 * DDL is allowed by default. Set to false to make schema-changing calls fail.
	 */
	private boolean emitDDL = true;
	
	@Override
	public boolean isEmitDDL() {
		return emitDDL;
	}

	public void setEmitDDL(boolean emitDDL) {
		this.emitDDL = emitDDL;
	}

	@Override
	public boolean isNativeNamedParameters() {
		return false;
	}
	
	/**
	 * Throws when DDL emission is disabled. DDL-issuing methods call this before doing any work.
	 */
	protected void checkEmitDDL() throws RdbcException {
		if(!isEmitDDL()) {
			throw new RdbcException(null,"Cannot emit DLL from this database connection");
		}
		
	}
	
}
