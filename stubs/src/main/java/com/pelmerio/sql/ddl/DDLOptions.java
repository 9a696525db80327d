// Stand-in for the maker's library, written from its callers.
package com.pelmerio.sql.ddl;

/**
 * Options of the DDL generation; the callers only use the defaults.
 */
public class DDLOptions {
}
