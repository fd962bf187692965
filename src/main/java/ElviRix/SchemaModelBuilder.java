/*
 * Reads a service's $metadata document (CSDL of OData 2, 3 or 4) into a SchemaModel: schemas,
 * entity types with their keys, base and derived types, properties, complex and enum types,
 * navigation properties, associations with referential constraints, entity sets, singletons,
 * navigation bindings and function imports (association sets are not read: navigation targets are
 * found by type). Elements are matched by local name, so the CSDL
 * namespace of each version is accepted. Uses the JDK DOM parser.
 */
package ElviRix;

import java.io.StringReader;
import java.net.HttpURLConnection;
import java.sql.DatabaseMetaData;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.function.Function;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Turns an OData $metadata document into a SchemaModel, fetched over HTTP by load or given as text
 * to parse. parse works in passes that share the alias, type, association and function tables, all
 * reset on each call. The first pass only creates types and records associations and function
 * declarations. The second pass fills in bases, keys, properties and navigations, so a name can
 * point at a type declared later in the document. The last pass reads entity containers, which
 * need every type to exist. getModel returns the result of the last successful parse.
 */
public class SchemaModelBuilder {
	/**
	 * Stays null until a parse gets past the XML stage; a failed parse keeps the previous model.
	 */
	private SchemaModel model = null;
	/**
	 * Alias to namespace name, used by qualify to rewrite names such as "Self.Order".
	 */
	private final Hashtable<String, String> aliases = new Hashtable<String, String>();
	/**
	 * Keyed by "namespace.Name" only, so every lookup goes through qualify first.
	 */
	private final Hashtable<String, EntityType> types = new Hashtable<String, EntityType>();
	/**
	 * Keyed by the full namespace name, so a Relationship written with an alias resolves only
	 * after qualify.
	 */
	private final Hashtable<String, Association> associations = new Hashtable<String, Association>();
	/**
	 * Raw Function elements of OData 4, kept so a FunctionImport can take its parameters and
	 * return type from them.
	 */
	private final Hashtable<String, Element> functions = new Hashtable<String, Element>();

	/** The model of the last document parsed, or null. */
	public SchemaModel getModel() {
		return model;
	}

	/**
	 * Leaves the model and the aliases in place, so getModel still works after close.
	 */
	public void close() {
		types.clear();
		associations.clear();
		functions.clear();
	}

	/**
	 * Reads the workbook's $metadata, with the operation's settings (url, cookies, HTTPTestFile)
	 * given by a lookup, from the OData service beside the REST one: GET
	 * <url>/OData/$metadata, sending the SPOIDCRL cookie from cookievalue or else from the text
	 * after SPOIDCRL= in cookies, through the HTTP client (so HTTPTestFile replays it). A status
	 * other than 200 fails with a ValidationException.
	 */
	public SchemaModel load(Function<String, String> props) throws HttpTestException {
		// An explicit cookievalue wins over the one found in cookies.
		String cookie = props.apply("cookievalue");
		String cookies = StringUtil.nullToDefault(props.apply("cookies"), "");
		if (StringUtil.isNullOrEmpty(cookie) && cookies.indexOf("SPOIDCRL=") > -1) {
			// 9 is the length of "SPOIDCRL=", so the rest of the string is taken; "a=1;
			// SPOIDCRL=xyz" gives "xyz".
			cookie = cookies.substring(cookies.indexOf("SPOIDCRL=") + 9);
		}
		HttpConnection http = new HttpConnection(HttpConfig.from(props), this);
		http.setUrl(props.apply("url") + "/OData/$metadata");
		if (!StringUtil.isNullOrEmpty(cookie)) {
			http.addCookie("SPOIDCRL", cookie);
		}
		HttpRequest request = new HttpRequest(http);
		// The request is closed even when send throws; the status is checked only after that.
		try {
			request.send();
		} finally {
			request.close();
		}
		if (request.getStatusCode() != HttpURLConnection.HTTP_OK) {
			throw new ValidationException("The service metadata could not be read from " + http.getUrl() + ": HTTP " + request.getStatusCode());
		}
		return parse(request.getResponseText());
	}

	/** Parses a $metadata document; malformed XML fails with a ValidationException. */
	public SchemaModel parse(String xml) throws HttpTestException {
		Element root;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Without namespace awareness the DOM gives null local names, and every match in
			// children and collect would fail.
			factory.setNamespaceAware(true);
			DocumentBuilder parser = factory.newDocumentBuilder();
			// DefaultHandler ignores warnings and recoverable errors and rethrows fatal ones, so
			// only fatal errors reach the catch.
			parser.setErrorHandler(new DefaultHandler());
			root = parser.parse(new InputSource(new StringReader(xml))).getDocumentElement();
		} catch (Exception ex) {
			throw new ValidationException("The service metadata could not be read: " + ex.getMessage());
		}
		model = new SchemaModel();
		// close runs after the model is replaced, so no type or association from an earlier
		// document can be resolved.
		close();
		aliases.clear();
		List<Element> schemas = new ArrayList<Element>();
		// Finds Schema elements at any depth, but does not look for more inside a Schema it has
		// found.
		collect(root, "Schema", schemas);
		for (Element dataServices : children(root, "DataServices")) {
			// Keeps the major number only: "3.0" becomes "3", and toInt falls back to 2 when the
			// attribute is missing.
			model.version = StringUtil.toInt(attr(dataServices, "DataServiceVersion").replaceAll("\\..*", ""), 2);
		}
		// A root Version such as "4.0" overrides any DataServiceVersion.
		if (attr(root, "Version").startsWith("4")) {
			model.version = 4;
		}
		// Namespaces are added in schema order, so index i in the later loops pairs each schema
		// with its namespace, and all aliases are known before any qualify call.
		for (Element s : schemas) {
			SchemaNamespace ns = new SchemaNamespace();
			ns.name = attr(s, "Namespace");
			ns.alias = attr(s, "Alias");
			if (!ns.alias.isEmpty()) {
				aliases.put(ns.alias, ns.name);
			}
			model.namespaces.add(ns);
		}
		// types first, so that properties, base types and navigations can name any of them
		for (int i = 0; i < schemas.size(); i++) {
			SchemaNamespace ns = model.namespaces.get(i);
			for (Element e : children(schemas.get(i), null)) {
				String kind = e.getLocalName();
				// Enum, entity and complex types all land in the types table; only entity types
				// are also listed in the namespace.
				EntityType type = kind.equals("EnumType") ? new EnumType() : kind.equals("EntityType") || kind.equals("ComplexType") ? new EntityType() : null;
				if (type != null) {
					type.name = attr(e, "Name");
					type.namespace = ns.name;
					type.fullName = ns.name + "." + type.name;
					type.isComplex = kind.equals("ComplexType");
					types.put(type.fullName, type);
					if (kind.equals("EntityType")) {
						ns.entityTypes.put(type.fullName, type);
					}
				} else if (kind.equals("Association")) {
					readAssociation(ns, e);
				} else if (kind.equals("Function")) {
					// Functions with the same qualified name overwrite each other, so the last
					// declaration wins.
					functions.put(ns.name + "." + attr(e, "Name"), e);
				}
			}
		}
		for (Element s : schemas) {
			for (Element e : children(s, null)) {
				EntityType type = types.get(qualify(attr(s, "Namespace") + "." + attr(e, "Name")));
				// Stops an Association or Function element that shares a type's full name from
				// being read as that type.
				if (type != null && !e.getLocalName().equals("Association") && !e.getLocalName().equals("Function")) {
					readType(type, e);
				}
			}
		}
		// Runs after every type is complete, so entity sets can resolve their types.
		for (int i = 0; i < schemas.size(); i++) {
			for (Element container : children(schemas.get(i), "EntityContainer")) {
				readContainer(model.namespaces.get(i), container);
			}
		}
		return model;
	}

	private void readType(EntityType type, Element e) {
		// An enum type gets only its member names; it has no keys, properties or navigations.
		if (type instanceof EnumType) {
			for (Element m : children(e, "Member")) {
				((EnumType)type).members.add(attr(m, "Name"));
			}
			return;
		}
		// A missing BaseType gives "", which is not in the table, so the type has no base.
		EntityType base = types.get(qualify(attr(e, "BaseType")));
		if (base != null) {
			type.baseType = base;
			base.derivedTypes.add(type);
		}
		// Keys are read before properties so that isKey can be set on each property.
		for (Element key : children(e, "Key")) {
			for (Element ref : children(key, "PropertyRef")) {
				type.keyNames.add(attr(ref, "Name"));
			}
		}
		for (Element p : children(e, "Property")) {
			EntityProperty property = new EntityProperty();
			property.name = attr(p, "Name");
			property.type = attr(p, "Type");
			property.isCollection = property.type.startsWith("Collection(");
			property.complexType = types.get(qualify(property.type));
			property.isKey = type.keyNames.contains(property.name);
			// A missing Nullable counts as nullable; only "false", in any case, makes the property
			// required.
			property.nullable = !attr(p, "Nullable").equalsIgnoreCase("false");
			property.required = !property.nullable;
			property.size = attr(p, "MaxLength");
			// A missing or unreadable Precision or Scale gives -1, as the fallback passed to
			// toInt.
			property.precision = StringUtil.toInt(attr(p, "Precision"), -1);
			property.scale = StringUtil.toInt(attr(p, "Scale"), -1);
			// Kept as null when absent, which tells it apart from an empty default.
			property.defaultValue = p.hasAttribute("DefaultValue") ? attr(p, "DefaultValue") : null;
			type.properties.add(property);
		}
		for (Element n : children(e, "NavigationProperty")) {
			NavigationProperty nav = new NavigationProperty();
			nav.name = attr(n, "Name");
			type.navigationProperties.add(nav);
			// A Relationship attribute marks OData 2 or 3; its absence is taken as the OData 4
			// form.
			if (n.hasAttribute("Relationship")) {
				// OData 2 and 3: the target, its multiplicity and any constraint come from the association
				nav.relationship = attr(n, "Relationship");
				Association association = associations.get(qualify(nav.relationship));
				// With an unknown association the navigation is kept, but it gets no target and no
				// reference.
				if (association == null) {
					continue;
				}
				for (AssociationEnd end : association.ends) {
					if (end.role.equals(attr(n, "ToRole"))) {
						setTarget(nav, end.type);
						// Multiplicity "*" is a collection; "0..1" and "*" are nullable, and only
						// "1" is not.
						nav.isCollection = end.multiplicity.equals("*");
						nav.nullable = !end.multiplicity.equals("1");
					}
				}
				NavigationReference constraint = association.constraint;
				// The constraint's role is the dependent end, so a reference is added only on the
				// navigation that leaves the dependent role.
				if (constraint.role.equals(attr(n, "FromRole")) && !constraint.column.isEmpty()) {
					addReference(type, nav, association, constraint.role, constraint.column, constraint.principalProperty);
				}
			} else {
				// OData 4: the type names the target; a referential constraint is kept as an association
				String target = attr(n, "Type");
				nav.isCollection = target.startsWith("Collection(");
				nav.nullable = !attr(n, "Nullable").equalsIgnoreCase("false");
				setTarget(nav, target);
				for (Element rc : children(n, "ReferentialConstraint")) {
					// Each constraint gets a made-up association, such as "NS.Order_Customer";
					// several constraints on one navigation replace each other under that name.
					Association association = new Association();
					association.name = type.fullName + "_" + nav.name;
					association.constraint.association = association;
					association.constraint.column = attr(rc, "Property");
					association.constraint.principalProperty = attr(rc, "ReferencedProperty");
					association.constraint.principalColumn = association.constraint.principalProperty;
					nav.relationship = association.name;
					namespaceOf(type.namespace).associationSets.put(association.name, association);
					addReference(type, nav, association, "", association.constraint.column, association.constraint.principalProperty);
				}
			}
		}
	}

	/**
	 * When a Principal or Dependent lists several PropertyRefs, only the last one is kept.
	 */
	private void readAssociation(SchemaNamespace ns, Element e) {
		Association association = new Association();
		association.name = attr(e, "Name");
		for (Element end : children(e, "End")) {
			AssociationEnd associationEnd = new AssociationEnd();
			associationEnd.role = attr(end, "Role");
			// End types are qualified so they match the keys of the types table.
			associationEnd.type = qualify(attr(end, "Type"));
			associationEnd.multiplicity = attr(end, "Multiplicity");
			association.ends.add(associationEnd);
		}
		NavigationReference constraint = association.constraint;
		constraint.association = association;
		for (Element rc : children(e, "ReferentialConstraint")) {
			for (Element principal : children(rc, "Principal")) {
				for (Element ref : children(principal, "PropertyRef")) {
					constraint.principalProperty = attr(ref, "Name");
					constraint.principalColumn = constraint.principalProperty;
				}
			}
			for (Element dependent : children(rc, "Dependent")) {
				constraint.role = attr(dependent, "Role");
				for (Element ref : children(dependent, "PropertyRef")) {
					constraint.column = attr(ref, "Name");
				}
			}
		}
		associations.put(ns.name + "." + association.name, association);
		// Stored under both the namespace and the alias form, so either spelling finds the
		// association.
		ns.associationSets.put(ns.name + "." + association.name, association);
		if (!ns.alias.isEmpty()) {
			ns.associationSets.put(ns.alias + "." + association.name, association);
		}
	}

	private void readContainer(SchemaNamespace ns, Element container) {
		for (Element e : children(container, null)) {
			boolean singleton = e.getLocalName().equals("Singleton");
			if (!singleton && !e.getLocalName().equals("EntitySet")) {
				continue;
			}
			EntitySet set = new EntitySet();
			set.name = attr(e, "Name");
			// A Singleton names its type in Type and an EntitySet in EntityType; a singleton is
			// the one non-collection set.
			set.entityTypeName = qualify(attr(e, singleton ? "Type" : "EntityType"));
			set.entityType = types.get(set.entityTypeName);
			set.isCollection = !singleton;
			for (Element binding : children(e, "NavigationPropertyBinding")) {
				set.navigationBindings.put(attr(binding, "Path"), attr(binding, "Target"));
			}
			// A set whose type is unknown is left out, even though its bindings were read.
			if (set.entityType == null) {
				continue;
			}
			ns.entitySetList.add(set);
			// Indexed by type name in the namespace that declares the type, so a second set of the
			// same type replaces the first there.
			namespaceOf(set.entityType.namespace).entitySets.put(set.entityTypeName, set);
		}
		for (Element e : children(container, "FunctionImport")) {
			ns.functionImports.add(readFunctionImport(e));
		}
	}

	private ProcedureInfo readFunctionImport(Element e) {
		ProcedureInfo procedure = new ProcedureInfo(attr(e, "Name"));
		Element declaration = e;
		// An OData 4 import names a Function; its declaration supplies the return type and
		// parameters, while EntitySet and HttpMethod are still read from the import.
		if (e.hasAttribute("Function") && functions.containsKey(qualify(attr(e, "Function")))) {
			declaration = functions.get(qualify(attr(e, "Function")));
		}
		String returnType = attr(declaration, "ReturnType");
		// The OData 4 ReturnType child overrides the OData 2 and 3 attribute.
		for (Element r : children(declaration, "ReturnType")) {
			returnType = attr(r, "Type");
		}
		boolean complexInput = false;
		for (Element p : children(declaration, "Parameter")) {
			String type = attr(p, "Type");
			String mode = attr(p, "Mode");
			// A missing or unknown Mode counts as an input parameter.
			int direction = mode.equalsIgnoreCase("Out") ? DatabaseMetaData.procedureColumnOut : mode.equalsIgnoreCase("InOut") ? DatabaseMetaData.procedureColumnInOut : DatabaseMetaData.procedureColumnIn;
			ProcedureParameter parameter = new ProcedureParameter(attr(p, "Name"), TypeConverter.toSqlType(type, null), direction, StringUtil.toInt(attr(p, "MaxLength"), -1), !attr(p, "Nullable").equalsIgnoreCase("false"));
			parameter.setAttribute("other:odataparamtype", type);
			EntityType paramType = types.get(qualify(type));
			// True when any parameter is a complex type, including a collection of one, since
			// qualify removes Collection().
			complexInput |= paramType != null && paramType.isComplex;
			procedure.getParameters().add(parameter);
		}
		// Stored as the text "true" or "false".
		procedure.setAttribute("other:returnscollection", "" + returnType.startsWith("Collection("));
		procedure.setAttribute("other:containsComplexTypeInput", "" + complexInput);
		procedure.setAttribute("other:returntype", returnType);
		procedure.setAttribute("other:entityset", attr(e, "EntitySet"));
		procedure.setAttribute("other:httpmethod", attr(e, "HttpMethod"));
		return procedure;
	}

	private void addReference(EntityType type, NavigationProperty nav, Association association, String role, String column, String principal) {
		NavigationReference reference = new NavigationReference();
		reference.association = association;
		reference.navigationProperty = nav;
		reference.role = role;
		reference.column = column;
		reference.principalProperty = principal;
		reference.principalColumn = principal;
		// References are grouped by the dependent column; the list is created on first use.
		if (!type.references.containsKey(column)) {
			type.references.put(column, new java.util.Vector<NavigationReference>());
		}
		type.references.get(column).add(reference);
	}

	private void setTarget(NavigationProperty nav, String qualifiedType) {
		// For "Collection(Self.Customer)" with Self an alias of NS, this gives namespace "NS" and
		// target "Customer"; a name with no dot gets an empty namespace.
		String type = qualify(qualifiedType);
		int dot = type.lastIndexOf('.');
		nav.namespace = dot > 0 ? type.substring(0, dot) : "";
		nav.targetType = type.substring(dot + 1);
	}

	private SchemaNamespace namespaceOf(String name) {
		for (SchemaNamespace ns : model.namespaces) {
			if (ns.name.equals(name)) {
				return ns;
			}
		}
		// An unknown namespace falls back to the first schema.
		return model.namespaces.get(0);
	}

	/** A type or association name with Collection() removed and an alias replaced by its namespace. */
	private String qualify(String name) {
		if (name.startsWith("Collection(") && name.endsWith(")")) {
			// 11 is the length of "Collection(", so "Collection(NS.Order)" becomes "NS.Order".
			name = name.substring(11, name.length() - 1);
		}
		int dot = name.lastIndexOf('.');
		// Only the part before the last dot is checked as an alias; "Self.Order" becomes
		// "NS.Order" when Self is an alias of NS.
		if (dot > 0 && aliases.containsKey(name.substring(0, dot))) {
			return aliases.get(name.substring(0, dot)) + name.substring(dot);
		}
		return name;
	}

	private static String attr(Element e, String localName) {
		// hasAttribute matches the qualified name, so a prefixed attribute is found by the loop
		// over local names instead.
		if (e.hasAttribute(localName)) {
			return e.getAttribute(localName);
		}
		for (int i = 0; i < e.getAttributes().getLength(); i++) {
			Node a = e.getAttributes().item(i);
			if (localName.equals(a.getLocalName())) {
				return a.getNodeValue();
			}
		}
		// An absent attribute gives "" rather than null, so callers can call string methods on it
		// without a check.
		return "";
	}

	/** The child elements with this local name, or all child elements for null. */
	private static List<Element> children(Element parent, String localName) {
		List<Element> list = new ArrayList<Element>();
		// Only direct children are visited; collect is the recursive search.
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
				list.add((Element)n);
			}
		}
		return list;
	}

	private static void collect(Element parent, String localName, List<Element> found) {
		for (Element e : children(parent, null)) {
			if (localName.equals(e.getLocalName())) {
				found.add(e);
			} else {
				collect(e, localName, found);
			}
		}
	}
}
