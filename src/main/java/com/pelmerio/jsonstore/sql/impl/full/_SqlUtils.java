/*
 * Turns SQL builder query objects into SQL text for the driver's dialect, converting any
 * SQLException from the builder into a JsonDBException so callers such as _SqlUser only handle
 * JsonException.
 */
package com.pelmerio.jsonstore.sql.impl.full;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.JsonDBException;
import com.pelmerio.jsonstore.sql.SqlUtils;
import com.pelmerio.sql.drivers.DBDriver;
import com.pelmerio.sql.sqlbuilder.SQLDelete;
import com.pelmerio.sql.sqlbuilder.SQLInsert;
import com.pelmerio.sql.sqlbuilder.SQLSelect;
import com.pelmerio.sql.sqlbuilder.SQLUpdate;

import java.sql.SQLException;

public class _SqlUtils extends SqlUtils {

    /**
     * The dialect comes from the context's driver, so the same SQLSelect can yield different SQL
     * on different databases.
     */
    public static String generateSelect(SqlContext ctx, SQLSelect q) throws JsonException {
        try {
            return ctx.getDbDriver().getSQLBuilder().generateSelect(q);
        } catch( SQLException ex ) {
            throw new JsonDBException(ex);
        }
    }

    /**
     * Same as the context overload, for callers that hold a DBDriver but no SqlContext; both ask
     * the driver's own SQL builder.
     */
    public static String generateSelect(DBDriver driver, SQLSelect q) throws JsonException {
        try {
            return driver.getSQLBuilder().generateSelect(q);
        } catch( SQLException ex ) {
            throw new JsonDBException(ex);
        }
    }

    public static String generateInsert(SqlContext ctx, SQLInsert q) throws JsonException {
        try {
            return ctx.getDbDriver().getSQLBuilder().generateInsert(q);
        } catch( SQLException ex ) {
            throw new JsonDBException(ex);
        }
    }

    public static String generateUpdate(SqlContext ctx, SQLUpdate q) throws JsonException {
        try {
            return ctx.getDbDriver().getSQLBuilder().generateUpdate(q);
        } catch( SQLException ex ) {
            throw new JsonDBException(ex);
        }
    }

    public static String generateDelete(SqlContext ctx, SQLDelete q) throws JsonException {
        try {
            return ctx.getDbDriver().getSQLBuilder().generateDelete(q);
        } catch( SQLException ex ) {
            throw new JsonDBException(ex);
        }
    }

}
