/*
 * A parameter of a stored procedure. dataType is a java.sql.Types code, direction a
 * DatabaseMetaData procedureColumn code (1 in, 2 in and out, 4 out); the attribute
 * other:odataparamtype holds the parameter's OData type as the metadata writes it.
 */
package ElviRix;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class ProcedureParameter {
	private final String name;
	private final int dataType;
	private final int direction;
	private final int size;
	private final boolean nullable;
	private final List<String> attributeNames = new ArrayList<String>();
	private final Hashtable<String, String> attributes = new Hashtable<String, String>();

	public ProcedureParameter(String name, int dataType, int direction, int size, boolean nullable) {
		this.name = name;
		this.dataType = dataType;
		this.direction = direction;
		this.size = size;
		this.nullable = nullable;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return null;
	}

	public int getDataType() {
		return dataType;
	}

	public int getDirection() {
		return direction;
	}

	public int getSize() {
		return size;
	}

	public boolean isNullable() {
		return nullable;
	}

	/** A parameter that is not nullable must be given. */
	public boolean isRequired() {
		return !nullable;
	}

	public List<String> getAttributeNames() {
		return attributeNames;
	}

	public String getAttribute(String name) {
		return attributes.get(name);
	}

	public void setAttribute(String name, String value) {
		if (!attributes.containsKey(name)) {
			attributeNames.add(name);
		}
		attributes.put(name, value);
	}
}
