/*
 * A property of an entity or complex type. type is the CSDL type as written (qualified names
 * with their namespace); complexType is the complex or enum type it names, if any. size is
 * MaxLength; precision and scale are -1 when not given.
 */
package ElviRix;

import java.util.Hashtable;

public class EntityProperty {
	public String name = "";
	public String type = "Edm.String";
	public EntityType complexType = null;
	public boolean isKey = false;
	public boolean isCollection = false;
	public boolean nullable = true;
	public boolean required = false;
	public String size = "";
	public int precision = -1;
	public int scale = -1;
	public String defaultValue = null;
	public Hashtable<String, String> extraProperties = new Hashtable<String, String>();
}
