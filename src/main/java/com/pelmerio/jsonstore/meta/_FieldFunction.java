package com.pelmerio.jsonstore.meta;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.json.query.QueryContext;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.JsonDBException;
import com.pelmerio.jsonstore.extensions.ExtensionRegistry;
import com.pelmerio.jsonstore.extensions.FieldFunction;
import com.pelmerio.jsonstore.local.LocalSession;

/**
 * A field whose value comes from a named function looked up per database in the extension
 * registry. An optional string parameter is passed to that function.
 */
public class _FieldFunction extends _Field {
	
	// The name of the function
	private String functionName;
	// The parameter for the function
	private String parameter;

	public _FieldFunction() {
	}
	
	/**
	 * Constructor
	 * @param name the field name
	 * @param type the field type
	 * @param multiple multi-valued flag
	 * @param functionName the function name, interpretable by the extension registry
	 */
	public _FieldFunction(String name, int type, boolean multiple, String functionName) throws JsonException {
		this(name,type,multiple,functionName,null);
	}
	
	/**
	 * Constructor
	 * @param name the field name
	 * @param type the field type
	 * @param multiple multi-valued flag
	 * @param functionName the function name, interpretable by the extension registry
	 * @param parameter the parameter for the function
	 */
	public _FieldFunction(String name, int type, boolean multiple, String functionName, String parameter) throws JsonException {
		super(name,type,multiple);
		this.functionName = functionName;
		this.parameter = parameter;
	}
	
	@Override
	public boolean shouldRecalculate(_Field oldField) {
		// An old field of another kind always forces recalculation. StringUtil.equals is used so
		// that null names and parameters can be compared.
		if(oldField instanceof _FieldFunction) {
			_FieldFunction f = (_FieldFunction)oldField;
			if(super.shouldRecalculate(oldField) || !StringUtil.equals(functionName,f.functionName) || !StringUtil.equals(parameter, f.parameter)) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}
	
	// ======================================================================
    // Field configuration
    // ======================================================================

	public String getFunctionName() {
		return functionName;
	}
	public void setFunctionName(String functionName) {
		this.functionName = functionName;
	}

	public String getParameter() {
		return parameter;
	}
	public void setParameter(String parameter) {
		this.parameter = parameter;
	}

    // ======================================================================
    // Actual method to access property values from JSON
    // ======================================================================

	public Object execute(Database database, QueryContext parent, Object json) throws JsonException {
		// The cast requires the session to be a LocalSession; any other session throws
		// ClassCastException here.
		ExtensionRegistry reg = ((LocalSession)database.getSession()).getServer().getExtensionRegistry();
		if(reg==null) {
			throw new JsonDBException(null,"No extension registry is available when evaluating field function {0}",functionName);
		}
		// The function is looked up on every evaluation, keyed by database id and function name. A
		// missing function is an error, not a null value.
		FieldFunction f = reg.getFieldFunction(database.getId(), functionName);
		if(f==null) {
			throw new JsonDBException(null, "Cannot find field function {0} for database {1} in the extension registry",functionName,database.getId());
		}
		// The function's result is coerced to the declared field type, as for the other field
		// kinds.
		return convertToType(database, f.execute(database,json,parameter));
	}
    
    // ======================================================================
    // Tree node
    // ======================================================================

    @Override
    public _FieldFunction fromJson(JsonObject object) throws JsonException {
    	super.fromJson(object);
    	this.functionName = object.getString("function");
    	// Read from the "param" key, which asJson writes with putStringDef.
    	this.parameter = object.getString("param");
        return this;
    }

    @Override
    public JsonObject asJson() throws JsonException {
    	JsonObject jField = super.asJson();
    	// This code is what createField uses to choose _FieldFunction when reading.
    	jField.putInt("_class", 1);
    	jField.putString("function", functionName);
    	jField.putStringDef("param", parameter);
        return jField;
    }

}
