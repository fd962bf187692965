/*
 * A stored procedure: one function import of the service metadata. Its attributes are
 * other:returnscollection and other:containsComplexTypeInput ("true" or "false"),
 * other:returntype, other:entityset and other:httpmethod as the metadata gives them.
 */
package ElviRix;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class ProcedureInfo {
	private final String name;
	private final Hashtable<String, String> attributes = new Hashtable<String, String>();
	private final List<ProcedureParameter> parameters = new ArrayList<ProcedureParameter>();

	public ProcedureInfo(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** The attribute's value, or null; names are matched without case. */
	public String getAttribute(String name) {
		return attributes.get(name.toLowerCase());
	}

	public void setAttribute(String name, String value) {
		if (value != null) {
			attributes.put(name.toLowerCase(), value);
		}
	}

	public List<ProcedureParameter> getParameters() {
		return parameters;
	}
}
