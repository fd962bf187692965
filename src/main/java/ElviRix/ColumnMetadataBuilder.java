/*
 * Builds column-metadata rows for OData-backed tables. configure reads connection and request
 * settings, loads a schema model through the request context, then walks its namespaces, entity
 * sets and entity types, turning properties, complex-type members, navigation keys and linked
 * navigation properties into ColumnInfo objects. addColumn writes each ColumnInfo into the current
 * metadata row at fixed positions registered in columnIndexes, then commits it with result.addRow.
 * The steps share mutable state: usedNames keeps names unique within one entity and is cleared
 * between entities, inNavigation marks derived-type columns read-only, lastEntityName suppresses
 * repeated entity-name cells, and keyBuilder is a scratch buffer reused by many methods.
 */
package ElviRix;

import java.sql.DatabaseMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class ColumnMetadataBuilder extends MetadataProviderBase implements MetadataProvider {
	/**
	 * Prepended to navigation property names in addNavigationPropertyColumn, so a property
	 * "Orders" becomes the column "LinkedOrders" before uniqueName checks it.
	 */
	protected String linkedPrefix = "Linked";
	/**
	 * Taken from the request's tablename parameter, or from the stored property as fallback. When
	 * non-empty, configure indexes table hrefs and resolves table metadata.
	 */
	protected String tableName = "";
	/**
	 * Defaults to tableName when empty. When it differs from tableName, configure stores it as the
	 * "entityset" property before the schema is loaded.
	 */
	protected String entitySetName = "";
	/**
	 * Together with childName this selects the configure path: both empty emits every entity set,
	 * both set emits childName's type under the parentName alias, and only parentName set emits
	 * that entity set.
	 */
	protected String parentName = "";
	protected String childName = "";
	protected List<FeedEntity> feedEntities = new ArrayList<FeedEntity>();
	/**
	 * Lowercased names already given to columns of the entity being emitted. uniqueName and the
	 * pseudo-column checks read it, and it is cleared after each entity or navigation view so
	 * names can repeat across tables.
	 */
	protected List<String> usedNames = new ArrayList<String>();
	/**
	 * Maps the last path segment of each table's href to that table's name, so resolveTableName
	 * can turn an entity set alias into the table the connection exposes.
	 */
	protected Hashtable<String, String> tableHrefs = new Hashtable<String, String>();
	/**
	 * Maps a table's real name to its reported name when the two differ. addColumn and
	 * applyReference look names up here to substitute the reported name.
	 */
	protected Hashtable<String, String> tableRealNames = new Hashtable<String, String>();
	
	/**
	 * Lowercased metadata attribute name to position in each row vector. initColumnIndexes fills
	 * it, and it must agree with the indexes addColumn passes to setValue.
	 */
	protected HashMap columnIndexes = new HashMap();

	/**
	 * Scratch buffers reset with setLength(0) before each use. Their content is only valid until
	 * the next method that reuses them, so values are snapshotted through buildString before any
	 * further call.
	 */
	private StringBuilder keyBuilder = new StringBuilder();
	private StringBuilder altKeyBuilder = new StringBuilder();
	/**
	 * When true, configure resolves the requested table's metadata and appends one navigation view
	 * per navigation property through addNavigationProperties.
	 */
	protected boolean navigationAsViews = true;
	protected boolean supportsExpand = true;
	protected boolean includeLinkedColumns = true;
	/**
	 * True only while derived-type columns are being added. createColumn then makes columns
	 * read-only and not selectable, filterable or orderable, and addEntityColumnList skips pseudo
	 * columns.
	 */
	protected boolean inNavigation = false;
	protected boolean includeDerivedColumns = false;
	protected boolean includeNavigationParentColumns = true;
	/**
	 * Gates addPropertyColumns, which adds the key columns of single-valued linked entities to
	 * each entity's column list.
	 */
	protected boolean navigationKeysAsJson = true;
	/**
	 * ColumnSize and DefaultColumnSize connection options read after the schema loads.
	 * columnSizeFor gives ColumnSize precedence over the property's own size, and
	 * DefaultColumnSize is the last fallback.
	 */
	private String columnSize = "";
	private String defaultColumnSize = "";
	/**
	 * Not reassigned anywhere in this class, so columnDescription returns null for every
	 * description and the description cell stays unwritten.
	 */
	private boolean omitDescriptions = true;
	/**
	 * Alias of the last row written. addColumn writes the entity name and namespace cells only
	 * when the alias changes, so a run of rows for one table carries them once.
	 */
	private String lastEntityName = "";
	private TypeMapper typeMapper = new TypeMapper(null);
	private boolean useSimpleNames = false;
	private boolean supportNativeDataType = false;
	/**
	 * Floor applied by columnSizeFor to every string column whose size is known.
	 */
	private int minimumColumnSize = 0;
	/**
	 * Set by addNavigationProperties. From then on addColumn uses it instead of looking the schema
	 * name up for each row.
	 */
	private String currentSchemaName = null;
	private boolean useFeedUrl = false;

	public ColumnMetadataBuilder() {
		super();
	}

	@Override
	public String getDescription() {
		return "";
	}

	@Override
	public void execute(RequestContext context) throws HttpTestException {
		initialize(context);
		configure(context);
	}

	/**
	 * Order matters here: options are read and indexes registered first, table metadata decides
	 * the navigation-key mode, the schema is loaded, and href and real-name lookups are filled
	 * before any entity column is emitted, because addColumn and resolveTableName consult them.
	 */
	public void configure(RequestContext context) throws HttpTestException {
		// A non-empty FeedURL selects the feed branch below, which skips table metadata and
		// navigation-key detection.
		useFeedUrl = !StringUtil.isNullOrEmpty(connection.getProperty("FeedURL"));
		this.supportNativeDataType = connection.getBooleanProperty("SupportNativeDataType", false);
		this.useSimpleNames = connection.getBooleanProperty("UseSimpleNames", false);
		this.minimumColumnSize = connection.getIntProperty("MinimumColumnSize", 0);
				
		tableName = StringUtil.coalesce(context.getParameter("tablename"), properties.getValue("tablename"));
				
		// Only fills an empty entitySetName, so a value already set before configure is kept.
		if (StringUtil.isNullOrEmpty(this.entitySetName)) {
			entitySetName = tableName;
		}
		// The index map is registered with the result metadata before any row is added, so later
		// rows can be read by attribute name.
		feedEntities.clear();
		this.initColumnIndexes();
		result.getMetadata().setIndexed(true);
		result.getMetadata().setColumnIndexes(columnIndexes);

		this.includeNavigationParentColumns = connection.getBooleanProperty("IncludeNavigationparentColumns", this.includeNavigationParentColumns);
		this.includeDerivedColumns = connection.getBooleanProperty("IncludeDerivedColumns", this.includeDerivedColumns);
		// The connection option is read only while the field is true, so it can switch linked
		// columns off but never back on.
		if (this.includeLinkedColumns) {
			this.includeLinkedColumns = connection.getBooleanProperty("IncludeLinkedColumns", this.includeLinkedColumns);
		}
		// Stored-procedure parameter columns are emitted before any entity columns.
		if (connection.getBooleanProperty("StoredProceduresAsViews", false)) {
			this.addStoredProcedureColumns();
		}
		TableInfo tableMeta = null;
		this.navigationAsViews = connection.getBooleanProperty("NavigationPropertiesAsViews", this.navigationAsViews);
		this.supportsExpand = connection.getBooleanProperty("SupportsExpand", this.supportsExpand);
		// An alternate property name is consulted only when the first setting left navigation
		// views off.
		if (!this.navigationAsViews) {
			this.navigationAsViews = connection.getBooleanProperty("NavigationProperitesAsViews", false);
		}
		// Copies the feed xpath attribute of the first feed table into properties. Any failure,
		// including an empty table array, leaves it unset.
		if (useFeedUrl) {
			try {
				TableInfo []metaItem = connection.getFeedTables(connection.getCatalog(), MetadataProviderBase.getSchemaName(connection, properties), null);
				properties.setValue("FeedPotentialXpath", metaItem[0].getAttribute("other:feedpotentialxpath"));
			} catch (Exception ignore) {}
		} else if (!StringUtil.isNullOrEmpty(tableName) && this.navigationAsViews) {
			// With a schema name the table is looked up directly in that schema; otherwise the
			// base-class helper resolves it from the context.
			if (!StringUtil.isNullOrEmpty(getSchemaName(connection, properties))) {
				tableMeta = MetadataLookup.getTable(connection, connection.getCatalog(), getSchemaName(connection, properties), StringUtil.coalesce(context.getParameter("tablename"), properties.getValue("tablename")), true, false);
			} else {
				tableMeta = MetadataProviderBase.getTableInfo(connection, context, properties, "", StringUtil.coalesce(context.getParameter("tablename"), properties.getValue("tablename")), true);
			}
			// A JSON response format for the requested table turns navigation keys on. Any other
			// format keeps the current setting.
			if (this.supportsExpand && StringUtil.equalsIgnoreCase(this.getResponseFormat(tableMeta, connection), "JSON")) {
				this.navigationKeysAsJson = true;
			}
		} else {
			// Without a table, the IncludeNavigationKeys option is checked against the response
			// format of the first table in the schema. An empty schema or a lookup failure turns
			// navigation keys off.
			this.navigationKeysAsJson = connection.getBooleanProperty("IncludeNavigationKeys", this.navigationKeysAsJson);
			if (this.supportsExpand && this.navigationKeysAsJson) {
				try {

					TableInfo []metaItem = connection.getTables(connection.getCatalog(), MetadataProviderBase.getSchemaName(connection, properties), null);
					if (metaItem.length > 0) {
						this.navigationKeysAsJson = StringUtil.equalsIgnoreCase(this.getResponseFormat(metaItem[0], connection), "JSON");
					} else {
						this.navigationKeysAsJson = false;
					}
				} catch (Exception ignore) {
					this.navigationKeysAsJson = false;
				}
			}
		}
		SchemaModelBuilder builder = new SchemaModelBuilder();
		// A configured HTTPTestFile makes the schema loader sort feed URL columns.
		if (!StringUtil.isNullOrEmpty(connection.getProperty("HTTPTestFile"))) {
			this.properties.setValue("sortFeedURLColumns", "true");
		}
		        		
		boolean isNavigation = false;
		// Navigation tables, whose TableKind is navigation_set or navigation_single, set
		// isNavigation, which later blocks the named-entity and single-entity-set paths.
		if (tableMeta != null && (StringUtil.equalsIgnoreCase(tableMeta.getAttribute("other:TableKind"), "navigation_set") || StringUtil.equalsIgnoreCase(tableMeta.getAttribute("other:TableKind"), "navigation_single"))) {
			isNavigation = true;
			String tableHref = tableMeta.getAttribute("other:TableHref");			
			String parentHref = tableHref.substring(0, tableHref.lastIndexOf('/'));
			String parentTable = parentHref.substring(parentHref.lastIndexOf('/')+1);
			context.loadSchema(builder, properties);

		} else {  // set the entityset name when it differs from the table name
			// An entity set whose name differs from the table name is passed to the schema loader
			// through the "entityset" property.
			if (tableName != null && !tableName.equals(entitySetName)) {
				this.properties.setValue("entityset", entitySetName);
			}
			context.loadSchema(builder, properties);
		}

		// Size options are read here, after the schema loads but before columnSizeFor runs for any
		// entity column.
		columnSize = connection.getProperty("ColumnSize");
		defaultColumnSize = connection.getProperty("DefaultColumnSize");
		
		// Hrefs are indexed only when a table was requested.
		if (!StringUtil.isNullOrEmpty(tableName)) {
			this.indexTableHrefs();
		}

        // map real table names that differ from the cleaned names
		try {
			// The result's catalog and schema criteria are used when present. A failure part-way
			// leaves the real-name map only partly filled.
			for (TableInfo schemaDetails : connection.getTables(result.getCriterion("catalogname"), StringUtil.coalesce(result.getCriterion("schemaname"), getSchemaName(connection, properties)), null)) {
				if (!StringUtil.isNullOrEmpty(schemaDetails.getAttribute("other:TableRealName")) && !StringUtil.equalsIgnoreCase(schemaDetails.getAttribute("other:TableRealName"), schemaDetails.getName())) {
					tableRealNames.put(schemaDetails.getAttribute("other:TableRealName"), schemaDetails.getName());
				}
			}
		} catch (Exception ignore) {}
		        
		SchemaModel schemaModel = builder.getModel();

		// Chooses among all entity sets, a named entity type under an alias, and one entity set;
		// see parentName.
		if (StringUtil.isNullOrEmpty(childName) && StringUtil.isNullOrEmpty(parentName)) {	// get all tables
			addEntityColumns(schemaModel, context);
		} else {
			if (!isNavigation && !StringUtil.isNullOrEmpty(childName) && !StringUtil.isNullOrEmpty(parentName)) {
				this.addNamedColumn(schemaModel, context, childName, parentName, null);
			} else {
				if (!isNavigation && !StringUtil.isNullOrEmpty(parentName)) {
					addNavigationColumn(schemaModel, context, parentName);
				}
			}
		}
		
		// Navigation views are appended after all entity columns.
		if (this.navigationAsViews) {
			addNavigationProperties(schemaModel, context);
		}
		
		// The model's OData version is recorded only when the connection has none yet, so later
		// runs keep the first detected value.
		if (StringUtil.isNullOrEmpty(connection.getProperty("_DetectedODataVersion"))) {
			connection.setProperty("_DetectedODataVersion", ""+schemaModel.version);
		}
	}
	
	/**
	 * Each parameter of a procedure that returns a collection and has no complex-type input
	 * becomes a column of a table named after the procedure. Any exception is logged at level 3
	 * and stops the loop, and columns already added stay in the result.
	 */
	private void addStoredProcedureColumns() {
		try {			
			for (ProcedureInfo procedureMeta : connection.getProcedures(connection.getCatalog(), MetadataProviderBase.getSchemaName(connection, properties), null)) {
				// Both attributes default to false, so a procedure without a returnscollection
				// attribute is skipped.
				boolean returnsCollection = StringUtil.toBoolean(procedureMeta.getAttribute("other:returnscollection"), false) && !StringUtil.toBoolean(procedureMeta.getAttribute("other:containsComplexTypeInput"), false);
				if (returnsCollection) {
					for (ProcedureParameter paramMeta : MetadataLookup.getParameters(connection, procedureMeta.getName())) {
						ColumnInfo stuff = new ColumnInfo();
		    			stuff.columnName = paramMeta.getName();
		    			stuff.tableName = procedureMeta.getName();
		    			stuff.description = paramMeta.getDescription();
		    			stuff.dataType = paramMeta.getDataType();
		    			stuff.nullable = paramMeta.isNullable();
		    			stuff.required = paramMeta.isRequired();
		    			stuff.extraProperties = new Hashtable<String, String>();
		    			for (String attributeName : paramMeta.getAttributeNames()) {
		    				stuff.extraProperties.put(attributeName, paramMeta.getAttribute(attributeName));
		    			}
		    			// Only input parameters are filterable and marked to reflect their value
		    			// back.
		    			if (paramMeta.getDirection() == DatabaseMetaData.procedureColumnIn) {
		    				stuff.supportsFilter = true;
		    				stuff.reflectValue = true;
		    			}
		    			// An OData parameter type attribute overrides the default internal type.
		    			if (!StringUtil.isNullOrEmpty(paramMeta.getAttribute("other:odataparamtype"))) {
		    				stuff.internalDataType = paramMeta.getAttribute("other:odataparamtype");
		    			}
		    			// A size is recorded only for VARCHAR parameters.
		    			if (paramMeta.getDataType() == Types.VARCHAR) {
		    				stuff.columnSize = paramMeta.getSize()+"";
		    			}
		    			this.addColumn(stuff);
					}
				}
			}
		} catch (Exception ex) {
			if (connection.getLogger() != null) {
				connection.getLogger().log(3, "", StringUtil.getStackTrace(ex));
			}
		}
	}
	
	/**
	 * Indexes each table under the last segment of its href, after dropping one trailing slash:
	 * "/svc/Customers/" becomes "/svc/Customers" and then "Customers". An href without a slash is
	 * used whole. Failures are rethrown wrapped in ValidationException.
	 */
	private void indexTableHrefs() throws HttpTestException {
		try {			
			for (TableInfo item : connection.getTables(connection.getCatalog(), MetadataProviderBase.getSchemaName(connection, properties), null)) {
				String itemHref = item.getAttribute("other:TableHref");
				if (!StringUtil.isNullOrEmpty(itemHref)) {				
					if (itemHref.lastIndexOf('/') == itemHref.length()-1) {
						itemHref = itemHref.substring(0, itemHref.length()-1);
					}				
					if (itemHref.lastIndexOf('/') > -1 && itemHref.lastIndexOf('/') != itemHref.length()-1) {
						itemHref = itemHref.substring(itemHref.lastIndexOf('/') + 1);
					}
					tableHrefs.put(itemHref, item.getName());	
				}
			}
		} catch (Exception e) {
			throw new ValidationException(e);
		}
	}
	
	/**
	 * For each entity set with a type, the optional Id, Etag and ParentReference columns come
	 * first, then the type's own columns including base types, then derived-type columns.
	 * usedNames is cleared afterwards so the next table starts with no reserved names. A null
	 * model adds nothing.
	 */
	protected void addEntityColumns(SchemaModel schemaModel, RequestContext context) throws HttpTestException {
		if (schemaModel == null) { return; }
		
		Iterator<SchemaNamespace> sets = schemaModel.namespaces.iterator();
		
		while (sets.hasNext()) {
			SchemaNamespace namespace = sets.next();
			Iterator<EntitySet> navs = namespace.entitySetList.iterator();

			while (navs.hasNext()) {
				EntitySet nav = navs.next();
				if (nav.entityType != null) {
					
					if (includeIdColumn) {
						this.addIdColumn(nav.entityType.fullName, nav.name, nav.entityType.namespace);
					}
					
					if (includeEtagColumn) {
						this.addEtagColumn(nav.entityType.fullName, nav.name, nav.entityType.namespace);
					}
					if (includeParentReferenceColumn) {
						this.addParentReferenceColumn(nav.entityType.fullName, nav.name, nav.entityType.namespace);
					}
					this.addColumnsForEntity(schemaModel, context, nav.name, nav.entityType, namespace, nav, nav.entityType.fullName);
					// inNavigation is set only around the derived-type pass, so those columns
					// become read-only and get no pseudo columns.
					this.inNavigation = true;
					this.addDerivedColumns(schemaModel, context, nav.name, nav.entityType, namespace, nav, nav.entityType.fullName);
					this.inNavigation = false;
					this.usedNames.clear();
				}				
			}
		}
	}
	
	/**
	 * The entity type is found by its bare name first, then by "<namespace>.<name>". The first
	 * namespace that has it is used and the rest are skipped. Columns are emitted under aliasName,
	 * while the Id and Etag columns use requestedEntityName as their entity name.
	 */
	private void addNamedColumn(SchemaModel schemaModel, RequestContext context, String requestedEntityName, String aliasName, EntitySet paramNav) throws HttpTestException {
		if (schemaModel == null) { return; }
		
		Iterator<SchemaNamespace> sets = schemaModel.namespaces.iterator();
		while (sets.hasNext()) {
			SchemaNamespace namespace = sets.next();
			keyBuilder.setLength(0);
			// For example, namespace "Sales" and name "Order" give "Sales.Order".
			keyBuilder.append(namespace.name).append(".").append(requestedEntityName);
			String entityName = keyBuilder.toString();
			EntityType parent = null;
			if (namespace.entityTypes.containsKey(requestedEntityName)) {
				parent = namespace.entityTypes.get(requestedEntityName);
			} else {
				if (namespace.entityTypes.containsKey(entityName)) {
					parent = namespace.entityTypes.get(entityName);
				}
			}
			if (parent == null) { continue; }
			
			if (includeIdColumn) {
				this.addIdColumn(requestedEntityName,aliasName, parent.namespace);
			}
			if (includeEtagColumn) {
				this.addEtagColumn(requestedEntityName,aliasName, parent.namespace);
			}
			this.addColumnsForEntity(schemaModel, context, aliasName, parent, namespace, paramNav, parent.fullName);
			this.inNavigation = true;
			this.addDerivedColumns(schemaModel, context, aliasName, parent, namespace, paramNav, parent.fullName);
			this.inNavigation = false;
			this.usedNames.clear();
			break;
		}		
	}
	
	/**
	 * Entity set names are matched case-insensitively. The first matching set in the first
	 * namespace containing one is emitted, and the type name stored on the set is used as the
	 * entity name.
	 */
	private void addNavigationColumn(SchemaModel schemaModel, RequestContext context, String navEntityName) throws HttpTestException {
		if (schemaModel == null) { return; }
		
		Iterator<SchemaNamespace> sets = schemaModel.namespaces.iterator();
		while (sets.hasNext()) {
			SchemaNamespace namespace = sets.next();				
			Iterator<EntitySet> navs = namespace.entitySetList.iterator();
			EntitySet nav = null;
			while (navs.hasNext()) {
				EntitySet n = navs.next();
				if (StringUtil.equalsIgnoreCase(n.name, navEntityName)) {
					nav = n;						
					break;
				}						
			}
			if (nav == null) { continue; }
			
			if (includeIdColumn) {
				this.addIdColumn(nav.entityTypeName, navEntityName, nav.entityType.namespace);
			}
			if (includeEtagColumn) {
				this.addEtagColumn(nav.entityTypeName, navEntityName, nav.entityType.namespace);
			}
			this.addColumnsForEntity(schemaModel, context, navEntityName, nav.entityType, namespace, nav, nav.entityTypeName);
			this.inNavigation = true;
			this.addDerivedColumns(schemaModel, context, navEntityName, nav.entityType, namespace, nav, nav.entityTypeName);
			this.inNavigation = false;
			this.usedNames.clear();
			break;
		}		
	}
	
	// recursively add the base type's columns before the entity's own columns
	protected void addColumnsForEntity(SchemaModel schemaModel, RequestContext context, String entityAliasName, EntityType entity, SchemaNamespace namespace, EntitySet nav, String entityName) throws HttpTestException {
		// Recursion reaches the root base type first. For Person with subtype Employee, Person's
		// properties are emitted before Employee's, all against one usedNames, so a repeated name
		// gets a numeric suffix.
		if (entity.baseType != null) {
			addColumnsForEntity(schemaModel, context, entityAliasName, entity.baseType, namespace, nav, entityName);
		}
		addEntityColumnList(schemaModel, entityAliasName, entity, namespace, nav, entityName);
	}
	
	/**
	 * Depth-first over derived types, each adding only its own property list, since base
	 * properties were already added under the same alias. Does nothing unless
	 * IncludeDerivedColumns enabled it.
	 */
	protected void addDerivedColumns(SchemaModel schemaModel, RequestContext context, String entityAliasName, EntityType entity, SchemaNamespace namespace, EntitySet nav, String entityName) throws HttpTestException {
		if (!this.includeDerivedColumns) {
			return;
		}
		if (entity.derivedTypes != null) {
			for (EntityType derived : entity.derivedTypes) {
				this.addEntityColumnList(schemaModel, entityAliasName, derived, namespace, nav, entityName);
				this.addDerivedColumns(schemaModel, context, entityAliasName, derived, namespace, nav, entityName);
			}
		}
	}
	
	/*
	 * pseudo columns are always added last
	 * */
	protected void addEntityColumnList(SchemaModel schemaModel, String entityAliasName, EntityType parent, SchemaNamespace namespace, EntitySet nav, String entityName) throws HttpTestException {
		// Columns are collected in this order: plain and flattened complex properties, then linked
		// key columns, then Linked navigation columns. insertColumn may move keys ahead, and the
		// whole list is written before the pseudo columns.
		List<ColumnInfo> stuffList = new ArrayList<ColumnInfo>();
		Iterator<EntityProperty> keys = parent.properties.iterator();
		while (keys.hasNext()) {
			EntityProperty key = keys.next();
			// The cleaned alias is resolved through tableHrefs, so an alias that is an href
			// segment becomes the exposed table name.
			String tableUniqueName = cleanName(entityAliasName);
			// A fresh tracking table per property means each complex type is expanded once per
			// top-level property, while a repeat of the same complex type nested inside that
			// property is skipped.
			this.addKeyColumns(stuffList, schemaModel, entityAliasName, parent, key, "", "", true, this.resolveTableName(tableUniqueName), new Hashtable<String, Boolean>(), entityName);
		}
		
		if (this.navigationKeysAsJson) {
			this.addPropertyColumns(stuffList, schemaModel, entityAliasName, parent, namespace, entityName);
		}
		if (this.includeLinkedColumns) {
			Iterator<NavigationProperty> navs = parent.navigationProperties.iterator();
			while (navs.hasNext()) {
				NavigationProperty tempNav = navs.next();
				this.addNavigationPropertyColumn(stuffList, schemaModel, tempNav, entityAliasName, parent, nav);
			}
		}
		
		Iterator<ColumnInfo> stuffIterator = stuffList.iterator();
		while (stuffIterator.hasNext()) {
			ColumnInfo stuff = stuffIterator.next();			
			this.addColumn(stuff);
		}		
		
		// Pseudo columns are skipped during the derived-type pass, so they appear once per table.
		if (!inNavigation) {
			this.addPseudoColumns(this.stripNamespace(entityName), namespace.name, entityAliasName);
		}
	}

	/**
	 * Emits one view per navigation property of each entity set, named "<table>_<property>": set
	 * "Orders" with property "Customer" gives "Orders_Customer", simplified when simple names are
	 * on and then cleaned. The view holds the target type's inherited and own columns, plus the
	 * source set's columns when the set is not a collection.
	 */
	protected void addNavigationProperties(SchemaModel schemaModel, RequestContext context) throws HttpTestException {
		
		// Cached for addColumn and left set after this method returns.
		currentSchemaName = MetadataProviderBase.getSchemaName(connection, properties);
		Iterator<SchemaNamespace> schemas = schemaModel.namespaces.iterator();
		while (schemas.hasNext()) {
			SchemaNamespace schema = schemas.next();
			Iterator<EntitySet> navs = schema.entitySetList.iterator();
			while (navs.hasNext()) {
				EntitySet nav = navs.next();
				Iterator<NavigationProperty> navProperties = nav.entityType.navigationProperties.iterator();
				while (navProperties.hasNext()) {
					NavigationProperty tempNav = navProperties.next();
					keyBuilder.setLength(0);
					keyBuilder.append(this.resolveTableName(nav.name)).append("_").append(tempNav.name);
					String entityAliasName = this.buildString(keyBuilder);
					entityAliasName = this.cleanName(useSimpleNames ? StringUtil.toSimpleName(entityAliasName) : entityAliasName);
					List<ColumnInfo> stuffList = new ArrayList<ColumnInfo>();
					
					// The navigation property's own namespace is preferred over the source entity
					// type's. Properties whose target type cannot be found produce no view.
					EntityType parent = findNavigationEntity(schemaModel, tempNav, !StringUtil.isNullOrEmpty(tempNav.namespace)? tempNav.namespace : nav.entityType.namespace) ;
					if (parent == null) { continue; }
					
					// Emits the properties of every ancestor of the target type, root first,
					// before the target's own properties.
					this.addParentKeyColumns(stuffList, schemaModel, nav.name, parent, null, "", "", true, entityAliasName, new Hashtable<String, Boolean>(), parent.fullName);
					
					Iterator<EntityProperty> keys = parent.properties.iterator();
					while (keys.hasNext()) {
						EntityProperty key = keys.next();					
						this.addKeyColumns(stuffList, schemaModel, nav.name, parent, key, "", "", true, entityAliasName, new Hashtable<String, Boolean>(), parent.fullName);
					}
					
					
					// Uses the source set's entity type, so the view also carries columns
					// identifying the parent row.
					if (!nav.isCollection) {
						this.addNavigationKeyColumns(schemaModel, nav.name, parent, entityAliasName, stuffList, nav.entityType);						
					}
					
					Iterator<ColumnInfo> stuffIterator = stuffList.iterator();
					while (stuffIterator.hasNext()) {
						ColumnInfo stuff = stuffIterator.next();			
						this.addColumn(stuff);
					}
					// Each view is a separate table, so its reserved names are released.
					this.usedNames.clear();
				}
			}
		}
	}
	
	/**
	 * Walks the source type from its root base type down. Key properties become key columns named
	 * "<parentSet>_<column>" that reference the parent: set "Orders" and key "OrderID" give the
	 * column "Orders_OrderID" with references "[Orders].[OrderID]". Non-key properties are added
	 * as plain columns only when expand and parent columns are both enabled.
	 */
	protected void addNavigationKeyColumns(SchemaModel schemaModel, String parentEntityName, EntityType parent, String entityName, List<ColumnInfo> stuffList, EntityType entity) throws HttpTestException {
		if (entity.baseType != null) {
			this.addNavigationKeyColumns(schemaModel, parentEntityName, parent, entityName, stuffList, entity.baseType);
		}

		Iterator<EntityProperty> keys = entity.properties.iterator();
		while (keys.hasNext()) {
			EntityProperty key = keys.next();
			
			// createColumn reserves a name in usedNames for the bare property name before it is
			// replaced by the prefixed name, so that bare name stays reserved within the view.
			ColumnInfo stuff = this.createColumn(schemaModel, parentEntityName, parent, key, "", "", entityName, parent.fullName);
			if (stuff.internalKey) {// key columns are always added
				stuff.isKey = true;
				stuff.parentEntitySet = parentEntityName;
				keyBuilder.setLength(0);
				keyBuilder.append(parentEntityName).append("_").append(stuff.internalColumnName);
				stuff.columnName = this.uniqueName(this.buildString(keyBuilder));
				keyBuilder.setLength(0);
				keyBuilder.append("[").append(parentEntityName).append("].[").append(stuff.internalColumnName).append("]");
				stuff.references = this.buildString(keyBuilder);
				this.copyExtraProperties(stuff, key.extraProperties);
				// insertColumn places these keys ahead of keys without a parent entity set.
				this.insertColumn(stuff, stuffList);
			} else if (this.supportsExpand && this.includeNavigationParentColumns){
				stuff.isKey = false;
				stuff.parentEntitySet = parentEntityName;
				keyBuilder.setLength(0);
				keyBuilder.append(parentEntityName).append("_").append(stuff.internalColumnName);
				stuff.columnName = this.uniqueName(this.buildString(keyBuilder));				
				this.copyExtraProperties(stuff, key.extraProperties);
				this.insertColumn(stuff, stuffList);
			}
		}

	}

	/**
	 * Copies every source entry, replacing any existing value under the same key. The target table
	 * is created only when the source has at least one entry.
	 */
	private void copyExtraProperties(ColumnInfo stuff, Hashtable<String, String> sourceExtraProperties) {
		Enumeration<String> propEnum = sourceExtraProperties.keys();
		while (propEnum.hasMoreElements()) {
			if (stuff.extraProperties == null) {
				stuff.extraProperties = new Hashtable<String, String>();
			}
			String key = propEnum.nextElement();
			stuff.extraProperties.put(key, sourceExtraProperties.get(key));
		}
	}

	/**
	 * For each single-valued navigation property whose target type can be found, adds that type's
	 * key properties as read-only linked columns. A local builder is passed down because
	 * findNavigationSet reuses the shared keyBuilder.
	 */
	protected void addPropertyColumns(List<ColumnInfo> stuffList, SchemaModel schemaModel, String entityAliasName, EntityType parent, SchemaNamespace namespace, String entityName) throws HttpTestException {
		// add the columns from the linked entities			
		Iterator<NavigationProperty> navs = parent.navigationProperties.iterator();
		StringBuilder keyBuilder = new StringBuilder();
		while (navs.hasNext()) {
			NavigationProperty tempNav = navs.next();
			// don't include collections
			EntityType linkedType = null;
			if (tempNav.isCollection) { continue; }
			
			if (linkedType == null) {
				if (!StringUtil.isNullOrEmpty(tempNav.namespace)) {
					// The namespace-qualified target, such as "Sales.Customer", is tried before
					// the bare target type.
					linkedType = this.findEntityType(schemaModel.namespaces, tempNav.namespace + "." + tempNav.targetType);
				}
				if (linkedType == null) {
					linkedType = findEntityType(schemaModel.namespaces, tempNav.targetType);
				}
			}
			if (linkedType == null) { continue; }
			
			EntitySet navigationSet = this.findNavigationSet(schemaModel, tempNav, parent.namespace);
			this.addLinkedPropertyColumns(stuffList, linkedType, tempNav, navigationSet, keyBuilder, entityAliasName);				
		}
	}
	
	/**
	 * Only key properties, base types first. Navigation "Customer" with key "CustomerID" gives the
	 * column "Customer_CustomerID". These names do not pass through uniqueName and are not
	 * reserved in usedNames. References and the navigation entity set are filled only when the
	 * target set was found.
	 */
	protected void addLinkedPropertyColumns(List<ColumnInfo> stuffList, EntityType parent, NavigationProperty nav, EntitySet navTable, StringBuilder keyBuilder, String entityName) {
		if (parent.baseType != null) {
			addLinkedPropertyColumns(stuffList, parent.baseType, nav, navTable, keyBuilder, entityName);
		}
	
		int index = 0;
		while (parent != null && index < parent.properties.size()) {
			EntityProperty key = parent.properties.get(index);
			if (key.isKey) {
				ColumnInfo stuff = new ColumnInfo();
				stuff.internalColumnName = key.name;
				stuff.columnName = nav.name + "_" + key.name;
				stuff.tableName = this.resolveTableName(cleanName(entityName));
				stuff.isKey = false;
				stuff.internalKey = false;
				stuff.nullable = true;
				stuff.aliasName = entityName;
				stuff.isCollection = false;
				stuff.readOnly = true;
				stuff.internalDataType = key.type;
				stuff.dataType = TypeConverter.toSqlType(key.type, this.typeSettings);
				if (navTable != null) {
					keyBuilder.setLength(0);
					keyBuilder.append("[").append(navTable.name).append("].[").append(key.name).append("]");
					stuff.references = this.buildString(keyBuilder);
				}
				stuff.description = null;
				stuff.columnSize = this.columnSizeFor(stuff.internalDataType, this.columnSize,this.defaultColumnSize, key.size);
				stuff.required = false;
				stuff.scale = key.scale;
				stuff.precision = key.precision;
				stuff.entityName = stripNamespace(parent.fullName);
				stuff.schemaNamespace = parent.namespace;
				stuff.defaultValue = key.defaultValue;
				stuff.navProperty = nav.name;
				stuff.isNavigation = true;
				if (navTable != null) {
					stuff.navigationEntitySet = navTable.name;
				}
				// Copied after the conditional above, so it is empty whenever navTable is null.
				stuff.navigationRefTable = stuff.navigationEntitySet;
				stuff.navIsCollection = "false";
				stuff.supportsSelect = true;
				stuff.supportsOrderBy = true;
				stuff.supportsFilter = true;
				stuffList.add(stuff);				
			}
			index++;
		}		
	}

	/**
	 * Recursion runs root first, and each level emits its base type's properties, so a chain A ← B
	 * ← C called on C yields A's properties and then B's, never C's own. The self-reference check
	 * stops recursion on a type listed as its own base.
	 */
	protected void addParentKeyColumns(List<ColumnInfo> stuffList, SchemaModel schemaModel, String parentEntityName, EntityType parent, EntityProperty key, String parentKeyName, String parentKeyPath, boolean initialCall, String entityName, Hashtable<String, Boolean> keysTracked, String topLevelEntityName) throws HttpTestException {
		if (parent.baseType != null && parent != parent.baseType) {
			this.addParentKeyColumns(stuffList, schemaModel, parentEntityName, parent.baseType, null, "", "", initialCall, entityName, keysTracked, topLevelEntityName);
			Iterator<EntityProperty> keys = parent.baseType.properties.iterator();
			while (keys.hasNext()) {
				EntityProperty tempkey = keys.next();				
				this.addKeyColumns(stuffList, schemaModel, parentEntityName, parent.baseType, tempkey, "", "", initialCall, entityName, keysTracked, topLevelEntityName);
			}
		}
	}

	/**
	 * A non-collection, non-enum complex property is flattened into one column per member.
	 * Property "Address" of type "NS.Addr" with member "City" gives internal name "Address.City",
	 * column "Address_City" and internal type "NS.Addr|Edm.String". Everything else becomes one
	 * column.
	 */
	public void addKeyColumns(List<ColumnInfo> stuffList, SchemaModel schemaModel, String parentEntityName, EntityType parent, EntityProperty key, String parentKeyName, String parentKeyPath, boolean initialCall, String entityName, Hashtable<String, Boolean> keysTracked, String topLevelEntityName) throws HttpTestException {
		if (key.complexType != null && !key.isCollection && !(key.complexType instanceof EnumType)) {
			keyBuilder.setLength(0);
			keyBuilder.append(key.complexType.namespace).append(".").append(key.complexType.name);
			String trackingKey = this.buildString(keyBuilder);
			
			// The tracking key is the complex type's qualified name. A type already expanded
			// within this property's tracking table produces no columns at all.
			if (initialCall && !keysTracked.containsKey(trackingKey)) {
				keysTracked.put(trackingKey, true);
				if (key.complexType.properties.size() > 0) {
					Iterator<EntityProperty> keys = key.complexType.properties.iterator();
					while (keys.hasNext()) {
						EntityProperty tempKey = keys.next();
						keyBuilder.setLength(0);
						keyBuilder.append(parentKeyName).append(key.name).append(".");
						String tempKeyName = this.buildString(keyBuilder);
						keyBuilder.setLength(0);
						keyBuilder.append(parentKeyPath).append(key.type).append("|");
						String tempKeyPath = this.buildString(keyBuilder);
						this.addKeyColumns(stuffList, schemaModel, parentEntityName, parent, tempKey, tempKeyName, tempKeyPath, initialCall, entityName, keysTracked, topLevelEntityName);						
					}
				} else {
					// An empty complex type marked as navigation is emitted as a single column
					// through a synthetic property with no complex type, so the recursive call
					// takes the plain-column branch.
					if (key.complexType.isNavigation) {
						keyBuilder.setLength(0);
						keyBuilder.append(parentKeyName).append(key.name);
						String tempKeyName = this.buildString(keyBuilder);
						keyBuilder.setLength(0);
						keyBuilder.append(parentKeyPath).append(key.type).append("|");
						String tempKeyPath = this.buildString(keyBuilder);
						EntityProperty tempKey = new EntityProperty();
						tempKey.isCollection = true; // handled as a single column by the recursive call
						this.addKeyColumns(stuffList, schemaModel, parentEntityName, parent, tempKey, tempKeyName, tempKeyPath, initialCall, entityName, keysTracked, topLevelEntityName);
					}					
				}
			}						
		} else {			
			ColumnInfo stuff = this.createColumn(schemaModel, parentEntityName, parent, key, parentKeyName, parentKeyPath, entityName, topLevelEntityName);
			this.copyExtraProperties(stuff, key.extraProperties);
			this.insertColumn(stuff, stuffList);
		}
	}

	/**
	 * Key columns go before the first non-key column, and keys with a parent entity set go before
	 * keys without one. With [K1 key, C1 non-key], adding key K2 gives [K1, K2, C1], and adding
	 * parent key P gives [P, K1, K2, C1]. Non-keys, and any column added to an empty list, are
	 * appended.
	 */
	private void insertColumn(ColumnInfo stuff, List<ColumnInfo> stuffList) {
		if (stuff.isKey && stuffList.size() > 0) {
			long savedSize = stuffList.size();
			for (int i=0;i<stuffList.size();i++) {
				ColumnInfo comparison = stuffList.get(i);
				if (!comparison.isKey) {
					stuffList.add(i, stuff);
					break;
				} else {
					if (!StringUtil.isNullOrEmpty(stuff.parentEntitySet) && StringUtil.isNullOrEmpty(comparison.parentEntitySet)) {
						stuffList.add(i, stuff);
						break;
					}
				}
			}
			// No insertion happened, meaning every entry was a key that ranks ahead, so the new
			// key is appended.
			if (savedSize == stuffList.size()) {
				stuffList.add(stuff);
			}
		} else {
			stuffList.add(stuff);
		}
	}
	
	/**
	 * Snapshots the builder's current text through the inherited string cache, so equal names can
	 * share one String before the builder is reused.
	 */
	private String buildString(StringBuilder build) {
		return stringCache.intern(build);
	}
	
	protected ColumnInfo createColumn(SchemaModel schemaModel, String parentEntityName, EntityType parent, EntityProperty key, String parentKeyName, String parentKeyPath, String entityName, String topLevelEntityName) throws HttpTestException {
		ColumnInfo stuff = new ColumnInfo();
		keyBuilder.setLength(0);
		keyBuilder.append(parentKeyName).append(key.name);
		stuff.internalColumnName = this.buildString(keyBuilder);
		keyBuilder.setLength(0);
		// Dots in the parent prefix become underscores before cleaning: prefix "Address." and
		// property "City" give "Address_City".
		keyBuilder.append(this.cleanName(parentKeyName.indexOf('.') > -1 ? parentKeyName.replace(".","_") : parentKeyName)).append(key.name);
		stuff.columnName = uniqueName(this.buildString(keyBuilder));
		stuff.tableName = entityName;
		// When the Id column is included it is the only key, so real keys are not marked as keys,
		// while internalKey keeps the real flag.
		stuff.isKey = !includeIdColumn ? key.isKey : false;
		stuff.internalKey = key.isKey;
		stuff.nullable = key.nullable;
		stuff.aliasName = parentEntityName;
		stuff.isCollection = key.isCollection;
		if (key.complexType != null && key.complexType instanceof EnumType) {
			keyBuilder.setLength(0);
			// Enum types not already in the Edm namespace get ".Edm.String" appended, such as
			// "NS.Color.Edm.String", so the endsWith checks in columnSizeFor and addColumn treat
			// them as strings.
			keyBuilder.append(parentKeyPath).append(key.type).append(key.type.indexOf("Edm.") == -1 ? ".Edm.String" : "");
			stuff.internalDataType = this.buildString(keyBuilder);
		} else {
			keyBuilder.setLength(0);
			keyBuilder.append(parentKeyPath).append(key.type);
			stuff.internalDataType = this.buildString(keyBuilder);
		}
		// The SQL type comes from the property's own type, not from the path-prefixed internal
		// type.
		stuff.dataType = TypeConverter.toSqlType(key.type, this.typeSettings);
		stuff.isNavigation = false;
		stuff.description = null;
		stuff.columnSize = this.columnSizeFor(stuff.internalDataType, this.columnSize,this.defaultColumnSize, key.size);
		stuff.required = key.required;
		stuff.scale = key.scale;
		stuff.precision = key.precision;
		// Flattened members report the top-level entity when one is given, with the namespace
		// stripped.
		stuff.entityName = !StringUtil.isNullOrEmpty(topLevelEntityName) ? this.stripNamespace(topLevelEntityName) : this.stripNamespace(parent.fullName);
		stuff.schemaNamespace = parent.namespace;
		stuff.defaultValue = key.defaultValue;
		
		if (key.complexType != null && key.complexType instanceof EnumType) {
			stuff.isEnumeration = true;
		}
		// References are resolved only for top-level properties, not for flattened complex
		// members.
		if (StringUtil.isNullOrEmpty(parentKeyName)) {
			keyBuilder.setLength(0);
			keyBuilder.append(stuff.internalColumnName).append(".").append(stuff.columnName);
			// The key is "<internal name>.<column name>", such as "CustomerID.CustomerID". It
			// changes if uniqueName renamed the column, for example to "CustomerID2".
			String parentRefsKey = this.buildString(keyBuilder);
			Vector<NavigationReference> navRefs = parent.references.get(parentRefsKey);
			String refParentTable = null;
			for (int i=0;navRefs != null && i<navRefs.size();i++) {
				NavigationReference navRef = navRefs.get(i);
				
				NavigationProperty navColumn = navRef.navigationProperty;
				if (!StringUtil.isNullOrEmpty(navRef.filter)) { // if filter exists
					
					refParentTable = null;
					String refTableKey = null;
					Association navAssociation = navRef.association;
					// The association end whose role matches the reference gives the type key,
					// which is then looked up as an entity set key in each namespace.
					for (int a=0;a<navAssociation.ends.size();a++) { // find the parent table for this entityset  
						AssociationEnd tempAssociation = navAssociation.ends.get(a);
						if (tempAssociation.role.equals(navRef.role)) {
							refTableKey = tempAssociation.type;
							break;
						}
					}
					for (int t=0;t<schemaModel.namespaces.size() && refTableKey != null;t++) { // find the parent table for this entityset 
						SchemaNamespace tempTable = schemaModel.namespaces.get(t);
						if (tempTable.entitySets.containsKey(refTableKey)) {
							EntitySet refTable = tempTable.entitySets.get(refTableKey);
							refParentTable = refTable.name;
							break;
						}
					}
					// A reference to the column's own alias table is ignored.
					if (refParentTable != null && !refParentTable.equals(stuff.aliasName)) {
						keyBuilder.setLength(0);
						keyBuilder.append("[").append(refParentTable).append("].[").append(navRef.column).append("]");
						stuff.references = this.buildString(keyBuilder);
						// Several references accumulate as parallel comma lists, such as
						// navProperty "Customer,Owner", navigationEntitySet "Customers,Users" and
						// navIsCollection "false,false". references keeps only the last one.
						if (stuff.navProperty.length() > 0) {
							keyBuilder.setLength(0);
							keyBuilder.append(stuff.navProperty).append(",").append(navColumn.name);
							stuff.navProperty = this.buildString(keyBuilder);
							keyBuilder.setLength(0);
							keyBuilder.append(stuff.navigationEntitySet).append(",").append(refParentTable);
							stuff.navigationEntitySet = this.buildString(keyBuilder);
							keyBuilder.setLength(0);
							keyBuilder.append(stuff.navIsCollection).append(",").append(navColumn.isCollection);
							stuff.navIsCollection = this.buildString(keyBuilder);
						} else {
							stuff.navProperty = navColumn.name;
							stuff.navigationEntitySet = refParentTable;
							stuff.navIsCollection = navColumn.isCollection ? "true" : "false";
						}
					}
				}
			}
			
			// A second pass looks references up by the bare property name and uses only those with
			// a principal property. Any match here overwrites references set by the filtered pass.
			String searchString = key.name;
			navRefs = parent.references.get(searchString);
			for (int i=0;navRefs != null && i<navRefs.size();i++) { 
				NavigationReference navRef = navRefs.get(i);
				
				if (StringUtil.isNullOrEmpty(navRef.principalProperty)) { continue; }
				
				NavigationProperty navColumn = navRef.navigationProperty;
				EntitySet navSet = this.findNavigationSet(schemaModel, navColumn, parent.namespace);
				
				if (navSet == null) { continue; }
				
				keyBuilder.setLength(0);
				keyBuilder.append("[").append(navSet.name).append("].[").append(navRef.principalColumn).append("]");
				stuff.references = this.buildString(keyBuilder);
				if (stuff.navProperty.length() > 0) {
					keyBuilder.setLength(0);
					keyBuilder.append(stuff.navProperty).append(",").append(navColumn.name);
					stuff.navProperty = this.buildString(keyBuilder);
					keyBuilder.setLength(0);
					keyBuilder.append(stuff.navigationEntitySet).append(",").append(navSet.name);
					stuff.navigationEntitySet = this.buildString(keyBuilder);
					keyBuilder.setLength(0);
					keyBuilder.append(stuff.navIsCollection).append(",").append(navColumn.isCollection);
					stuff.navIsCollection = this.buildString(keyBuilder);
				} else {
					stuff.navProperty = navColumn.name;
					stuff.navigationEntitySet = navSet.name;
					stuff.navIsCollection = navColumn.isCollection ? "true" : "false";
				}										
			}
		}
				
		// Derived-type columns are read-only and cannot be selected, filtered or ordered.
		if (inNavigation) {
			stuff.readOnly = true;
			if (stuff.extraProperties == null) {
				stuff.extraProperties = new Hashtable<String, String>();
			}
			stuff.supportsSelect = false;
			stuff.supportsOrderBy = false;
			stuff.supportsFilter = false;
		}
		return stuff;
	}
	
	/**
	 * One VARCHAR column of size 5000 per navigation property, named "Linked<name>" and made
	 * unique. It cannot be selected, filtered or ordered, and references are filled by
	 * applyReference.
	 */
	public void addNavigationPropertyColumn(List<ColumnInfo> stuffList, SchemaModel schemaModel, NavigationProperty navColumn, String parentTableName, EntityType parent, EntitySet nav) {
		ColumnInfo stuff = new ColumnInfo();
		stuff.internalColumnName = navColumn.name;
		stuff.tableName = this.resolveTableName(cleanName(parentTableName));
		keyBuilder.setLength(0);
		keyBuilder.append(linkedPrefix).append(navColumn.name);
		stuff.columnName = this.uniqueName(cleanName(keyBuilder.toString()));
		stuff.isKey = false;
		stuff.nullable = navColumn.nullable;
		stuff.aliasName = parentTableName;
		stuff.isNavigation = true;
		stuff.navIsCollection = navColumn.isCollection ? "true" : "false";
		stuff.internalDataType = navColumn.targetType;
		stuff.dataType = Types.VARCHAR;
		stuff.description = null;
		stuff.columnSize = "5000";
		stuff.navigationEntitySet = navColumn.entitySet;
		boolean replaceAble = false;
		// With no explicit entity set, the source set's navigation binding is used. Only a binding
		// found here, or a set found by the lookup below, allows the reference table to be set.
		if (StringUtil.isNullOrEmpty(stuff.navigationEntitySet) && nav != null && nav.navigationBindings.containsKey(navColumn.name)) {
			stuff.navigationEntitySet = nav.navigationBindings.get(navColumn.name);
			if (!StringUtil.isNullOrEmpty(stuff.navigationEntitySet)) {
				replaceAble = true;
			}
		}		
		stuff.entityName = this.stripNamespace(parent.fullName);
		stuff.schemaNamespace = parent.namespace;
		stuff.isCollection = navColumn.isCollection;
		
		// The lookup runs whenever no binding was used, even with an explicit entity set. Explicit
		// "X" with found set "Y" becomes "Y" with reference table "Y". If nothing is found, "X"
		// stays with no reference table, and addColumn writes NOTEXPOSED in the child table cell.
		if (StringUtil.isNullOrEmpty(stuff.navigationEntitySet) || !replaceAble) {
			EntitySet stuffSet = this.findNavigationSet(schemaModel, navColumn, stuff.schemaNamespace);
			if (stuffSet != null) {
				stuff.navigationEntitySet = stuffSet.name;
				replaceAble = true;
			}
		}
		if (!StringUtil.isNullOrEmpty(stuff.navigationEntitySet) && replaceAble) {
			stuff.navigationRefTable = stuff.navigationEntitySet;
		}
		stuff.supportsSelect = false;
		stuff.supportsOrderBy = false;
		stuff.supportsFilter = false;
		this.applyReference(schemaModel, navColumn, nav, stuff);
		if (inNavigation) {
			stuff.readOnly = true;
		}
		stuffList.add(stuff);
	}

	/**
	 * Requires a namespace matching the property's namespace case-insensitively, an entity set
	 * keyed "<namespace>.<target type>" and an association set for the relationship. Otherwise the
	 * column's references stay unchanged.
	 */
	protected void applyReference(SchemaModel schemaModel, NavigationProperty navColumn, EntitySet nav, ColumnInfo stuff) {
		SchemaNamespace targetSchema = null;
		Iterator<SchemaNamespace> set = schemaModel.namespaces.iterator();
		while (set.hasNext()) {
			SchemaNamespace t = set.next();
			if (StringUtil.equalsIgnoreCase(t.name, navColumn.namespace)) {
				targetSchema = t;
				break;
			}
		}
		String searchKey = navColumn.namespace + "." + navColumn.targetType;
		if (targetSchema == null || !targetSchema.entitySets.containsKey(searchKey) || !targetSchema.associationSets.containsKey(navColumn.relationship)) {
			return;
		}
		
		EntitySet targetSet = targetSchema.entitySets.get(searchKey);
		String refConstraint = targetSchema.associationSets.get(navColumn.relationship).constraint.principalProperty;
		// Without a principal property, a single target key is used. With several target keys, one
		// is used only if exactly one of them is also a key of the source set: target [A, B] with
		// source [B, C] gives B, and source [A, B] gives none.
		if (StringUtil.isNullOrEmpty(refConstraint)) {	// no constraint - fall back to the key columns
			Vector<String> refColumns = targetSet.entityType.keyNames;
			String refColumn = null;
			if(refColumns.size() == 1) {
				refColumn = refColumns.get(0);
			} else {
				if (nav != null) { // only use a single key column shared with the parent
					if (refColumns.size() > 1) {
						Vector<String> parentColumns = nav.entityType.keyNames;
						for (int i = 0;i<parentColumns.size();i++) {
							String c = parentColumns.get(i);
							if (refColumns.contains(c)) {
								if (refColumn != null) {
									refColumn = null;
									break;
								}
								refColumn = c;
							}
						}
					}
				}				
			}			
			if (!StringUtil.isNullOrEmpty(refColumn)) {
				// Only the last dotted segment is kept, so "NS.Order.Id" becomes "Id".
				refConstraint = refColumn.substring(refColumn.lastIndexOf(".") + 1);
			}
		} 
		if (!StringUtil.isNullOrEmpty(refConstraint)) {
			TableInfo tableMeta = null;
			try {
				// The target set's name, or failing that its entity type name, is swapped for the
				// reported table name when the real-name map has it. A lookup failure leaves
				// references unchanged.
				String lookupName = targetSet.name;
				if (this.tableRealNames.containsKey(targetSet.name)) {
					lookupName = this.tableRealNames.get(targetSet.name);
				} else if (this.tableRealNames.containsKey(targetSet.entityTypeName)) {
					lookupName = this.tableRealNames.get(targetSet.entityTypeName);
				}
				tableMeta = MetadataLookup.getTable(connection, connection.getCatalog(), getSchemaName(connection, properties), lookupName, true, false);
			} catch (HttpTestException e) {}
			if (tableMeta != null) {
				stuff.references = "[" + tableMeta.getName() + "].[" + refConstraint + "]";
			}
		}
	}
	
	/**
	 * A qualified target such as "Sales.Customer" is split into namespace "Sales" and name
	 * "Customer". A namespace matching by name or alias is searched by bare name, then
	 * name-qualified, then alias-qualified keys, and any other namespace by "<namespace>.<name>".
	 * The first hit is returned, or null when none matches or the target type is empty.
	 */
	private EntitySet findNavigationSet(SchemaModel schemaModel, NavigationProperty navColumn, String namespace) {
		EntitySet navigationSet = null;
		if (navigationSet == null && !StringUtil.isNullOrEmpty(navColumn.targetType)) {
			String entityName = navColumn.targetType;
			if (navColumn.targetType.indexOf('.') > 0) {
				namespace = entityName.substring(0, entityName.lastIndexOf('.'));
				entityName = entityName.substring(entityName.lastIndexOf('.') + 1);
			}
			Iterator<SchemaNamespace> sets = schemaModel.namespaces.iterator();
			while (sets.hasNext()) {
				SchemaNamespace schema = sets.next();
				if (schema.name.equals(namespace) || schema.alias.equals(namespace)) {
					keyBuilder.setLength(0);
					keyBuilder.append(schema.name).append(".").append(entityName);
					if (schema.entitySets.containsKey(entityName)) {
						navigationSet = schema.entitySets.get(entityName);
					} else if (schema.entitySets.containsKey(buildString(keyBuilder))) {
						navigationSet = schema.entitySets.get(buildString(keyBuilder));
					} else {
						keyBuilder.setLength(0);
						keyBuilder.append(schema.alias).append(".").append(entityName);
						if (schema.entitySets.containsKey(buildString(keyBuilder))) {
							navigationSet = schema.entitySets.get(buildString(keyBuilder));
						}
					}
				} else {					
					keyBuilder.setLength(0);
					keyBuilder.append(namespace).append(".").append(entityName);
					if (schema.entitySets.containsKey(buildString(keyBuilder))) {
						navigationSet = schema.entitySets.get(buildString(keyBuilder));
					}
				}
				if (navigationSet != null) {
					return navigationSet;
				}
			}
		} 
		return navigationSet;
	}
	
	/**
	 * Only namespaces matching by name or alias are searched, trying the raw target type, the
	 * namespace prefixed to the raw target, the schema-name-qualified name and then the
	 * alias-qualified name. Returns null when nothing matches or the target type is empty.
	 */
	private EntityType findNavigationEntity(SchemaModel schemaModel, NavigationProperty navColumn, String namespace) {
		if (!StringUtil.isNullOrEmpty(navColumn.targetType)) {
			String entityName = navColumn.targetType;
			if (navColumn.targetType.indexOf('.') > 0) {
				namespace = entityName.substring(0, entityName.lastIndexOf('.'));
				entityName = entityName.substring(entityName.lastIndexOf('.') + 1);
			}
			Iterator<SchemaNamespace> sets = schemaModel.namespaces.iterator();
			while (sets.hasNext()) {
				SchemaNamespace schema = sets.next();
				if (!schema.name.equals(namespace) && !schema.alias.equals(namespace)) {
					continue;
				}
				keyBuilder.setLength(0);
				keyBuilder.append(namespace).append(".").append(navColumn.targetType);
				altKeyBuilder.setLength(0);
				altKeyBuilder.append(schema.name).append(".").append(entityName);
				if (schema.entityTypes.containsKey(navColumn.targetType)) {
					return schema.entityTypes.get(navColumn.targetType);
				}
				if (schema.entityTypes.containsKey(this.buildString(keyBuilder))) {
					return schema.entityTypes.get(this.buildString(keyBuilder));
				}
				if (schema.entityTypes.containsKey(this.buildString(altKeyBuilder))) {
					return schema.entityTypes.get(this.buildString(altKeyBuilder));
				}
				keyBuilder.setLength(0);
				keyBuilder.append(schema.alias).append(".").append(entityName);
				if (schema.entityTypes.containsKey(this.buildString(keyBuilder))) {
					return schema.entityTypes.get(this.buildString(keyBuilder));
				}
			}
			return null;
		}
		return null;
	}
	
	
	/**
	 * Drops everything up to and including the first dot: "Sales.Order" becomes "Order" and
	 * "A.B.C" becomes "B.C". A name starting with a dot is returned unchanged.
	 */
	private String stripNamespace(String namespace) {
		if (namespace.indexOf('.') > 0) {
			return namespace.substring(namespace.indexOf('.') + 1);
		}
		return namespace;
	}

	
	/**
	 * Adds a read-only, non-null string key column. Reserving "id" makes uniqueName rename an
	 * entity property called Id to "Id2".
	 */
	private void addIdColumn(String parentName, String entityName, String namespace) throws HttpTestException {
		ColumnInfo stuff = new ColumnInfo();
		stuff.internalColumnName = "CData.Id";
		stuff.nullable = false;
		stuff.columnName = "Id";
		stuff.isKey = true;
		stuff.dataType = Types.VARCHAR;
		stuff.internalDataType = "Edm.String";
		stuff.readOnly = true;
		stuff.description = this.columnDescription("The Id of the Entity.");
		stuff.entityName = this.stripNamespace(parentName);
		stuff.aliasName = entityName;
		stuff.tableName = this.resolveTableName(entityName);
		stuff.schemaNamespace = namespace;
		this.usedNames.add("id");
		this.addColumn(stuff);
	}

	/**
	 * Reserving "etag" renames a clashing property. addColumn marks this column filterable
	 * whenever Etag columns are enabled.
	 */
	private void addEtagColumn(String parentName, String entityName, String namespace) throws HttpTestException {
		ColumnInfo stuff = new ColumnInfo();
		stuff.internalColumnName = "CData.Etag";
		stuff.columnName = "Etag";
		stuff.dataType = Types.VARCHAR;
		stuff.internalDataType = "Edm.String";
		stuff.readOnly = true;
		stuff.description = this.columnDescription("The Etag of the Entity.");
		stuff.supportsOrderBy = false;
		stuff.entityName = this.stripNamespace(parentName);
		stuff.aliasName = entityName;
		stuff.tableName = this.resolveTableName(entityName);
		stuff.schemaNamespace = namespace;
		this.usedNames.add("etag");
		this.addColumn(stuff);				
	}
	
	/**
	 * Reserving "parentreference" keeps a property of that name from clashing with this column.
	 */
	protected void addParentReferenceColumn(String parentName, String entityName, String namespace) throws HttpTestException {
		ColumnInfo stuff = new ColumnInfo();
		stuff.internalColumnName = "CData.ParentReference";
		stuff.columnName = "ParentReference";
		stuff.dataType = Types.VARCHAR;
		stuff.internalDataType = "Edm.String";
		stuff.readOnly = true;
		stuff.description = this.columnDescription("Reference column (Input Only) for bulk inserts.");
		stuff.supportsOrderBy = false;
		stuff.entityName = this.stripNamespace(parentName);
		stuff.aliasName = entityName;
		stuff.tableName = this.resolveTableName(entityName);
		stuff.schemaNamespace = namespace;
		this.usedNames.add("parentreference");
		this.addColumn(stuff);				
	}
	
	/**
	 * The size starts at DefaultColumnSize. ColumnSize overrides it, otherwise a numeric property
	 * size, otherwise 60 for time types and 36 for Guid. String sizes below minimumColumnSize are
	 * raised: property size "10" with a minimum of 50 gives "50". An empty size skips the floor.
	 */
	private String columnSizeFor(String type, String sizeOption, String defaultOption, String keyItemSize) {
		String size = StringUtil.isNullOrEmpty(defaultOption) ? "" : defaultOption;
		if (!StringUtil.isNullOrEmpty(sizeOption)) {
			size = sizeOption;
		} else if (!StringUtil.isNullOrEmpty(keyItemSize) && StringUtil.isNumeric(keyItemSize)) {
			size = keyItemSize;
		} else {
			if (type.endsWith("Edm.Time") || type.endsWith("Edm.TimeOfDay")) {
				size = "60";
			} else if (type.endsWith("Edm.Guid")) {
				size = "36";
			}
		}
		if (type.endsWith("Edm.String") && !StringUtil.isNullOrEmpty(size)) {			
			try {
				int origSize = StringUtil.toInt(size, 0);
				if (origSize < this.minimumColumnSize) {
					size = String.valueOf(this.minimumColumnSize);
				}
			} catch (Exception ex) {
				if (connection.getLogger() != null) {
					connection.getLogger().log(3, "", "Could not configure minimum value for column size.");
				}
			}
		}
		return size;
	}
	
	/**
	 * Adds Filter, DirectURL, HTTPMethod and URLType only when the pseudocolumns option contains
	 * "*". Each one is skipped if its lowercased name is already used, so an entity property named
	 * Filter suppresses the Filter pseudo column.
	 */
	protected void addPseudoColumns(String entityName, String namespace, String aliasName) throws HttpTestException {
		String pseudos = this.connection.getProperty("pseudocolumns");
		if (StringUtil.isNullOrEmpty(pseudos) || !pseudos.contains("*")) {
			return;
		}
		if (!this.usedNames.contains("filter")) {
			ColumnInfo stuff = createPseudoColumn("Filter", entityName, namespace);
			stuff.description = this.columnDescription("An optional custom filter that can be used instead of the one generated from the Query. Only used when selecting data.");
			stuff.pseudoColumn = true;
			stuff.aliasName = aliasName;
			stuff.tableName = this.resolveTableName(aliasName);
			this.addColumn(stuff);
			this.usedNames.add(stuff.columnName.toLowerCase());
		}
		if (!this.usedNames.contains("directurl")) {
			ColumnInfo stuff = createPseudoColumn("DirectURL", entityName, namespace);
			stuff.description = this.columnDescription("A direct URL to get data from. Overrides all other inputs and gets data from this URL during a SELECT.");
			stuff.pseudoColumn = true;
			stuff.aliasName = aliasName;
			stuff.tableName = this.resolveTableName(aliasName);
			this.addColumn(stuff);
			this.usedNames.add(stuff.columnName.toLowerCase());
		}
		if (!this.usedNames.contains("httpmethod")) {
			ColumnInfo stuff = createPseudoColumn("HTTPMethod", entityName, namespace);
			stuff.description = this.columnDescription("The http method to use when executing this request. It is an override for unique circumstances and should not normally need to be set.");
			stuff.pseudoColumn = true;
			stuff.aliasName = aliasName;
			stuff.tableName = this.resolveTableName(aliasName);
			this.addColumn(stuff);
			this.usedNames.add(stuff.columnName.toLowerCase());
		}
		if (!this.usedNames.contains("urltype")) {
			ColumnInfo stuff = createPseudoColumn("URLType", entityName, namespace);
			stuff.description = this.columnDescription("The type of url being submitted when specifying the directurl. In general this should never be specified.");
			stuff.pseudoColumn = true;
			stuff.aliasName = aliasName;
			stuff.tableName = this.resolveTableName(aliasName);
			this.addColumn(stuff);
			this.usedNames.add(stuff.columnName.toLowerCase());
		}
	}
	
	/**
	 * Simple names are applied first, and comparison is lowercase while the returned name keeps
	 * its case. With "name" and "name2" used, "Name" becomes "Name3", and the result is always
	 * reserved.
	 */
	protected String uniqueName(String columnName) {
		if (this.useSimpleNames) {
			columnName = StringUtil.toSimpleName(columnName);
		}
		String workingName = columnName.toLowerCase();
		if (usedNames.contains(workingName)) {
			int nameCount = 2;
			while (true) {
				if (!usedNames.contains(workingName+nameCount)) {
					columnName += nameCount;
					break;
				}
				nameCount++;
			}
		}
		usedNames.add(columnName.toLowerCase());
		return columnName;
	}
	
	/**
	 * Builds a read-only VARCHAR column whose internal name is prefixed and whose internal type is
	 * a plain "String". Callers set the description, alias and table.
	 */
	private ColumnInfo createPseudoColumn(String name, String entityName, String namespace) {
		ColumnInfo stuff = new ColumnInfo();
		stuff.internalColumnName = "CData." + name;
		stuff.columnName = name;
		stuff.internalDataType = "String";
		stuff.dataType = Types.VARCHAR;
		stuff.readOnly = true;
		stuff.entityName = entityName;
		stuff.schemaNamespace = namespace;
		stuff.columnSize = "";
		return stuff;
	}
	
	/**
	 * Returns the table indexed under this href segment, or the name unchanged.
	 */
	private String resolveTableName(String tableName) {		
		return this.tableHrefs.containsKey(tableName) ? this.tableHrefs.get(tableName) : tableName;
	}
	
	/**
	 * Lets callers reset name reservations between entities they emit themselves.
	 */
	public void clearUsedNames() {
		this.usedNames.clear();
	}
	
	/**
	 * Fills the current metadata row by position and commits it with addRow. The 35-slot capacity
	 * covers the highest index written, 34. setValue ignores null and empty values, so optional
	 * cells are simply left unwritten.
	 */
	protected void addColumn(ColumnInfo column) throws HttpTestException {
		Vector columnVector = result.getMetadata().getCurrentRow();
		if (columnVector.capacity() < 35) {
			columnVector.ensureCapacity(35);
		}
		// A real name is replaced by the reported name before the table name is cleaned.
		if (this.tableRealNames.containsKey(column.tableName)) {
			column.tableName = this.tableRealNames.get(column.tableName);
		}
		String schemaName = !StringUtil.isNullOrEmpty(this.currentSchemaName) ? this.currentSchemaName : MetadataProviderBase.getSchemaName(this.connection, this.properties);
		setValue(0, connection.getCatalog(), columnVector);
		// The cached or looked-up schema name takes precedence over the column's own.
		setValue(1, StringUtil.coalesce(schemaName, column.schemaName), columnVector);
		setValue(2, cleanName(column.tableName), columnVector);
		setValue(3, cleanName(column.columnName), columnVector);
		setValue(4, column.isKey ? "true" : "false", columnVector);
		// Nullability is written only when false.
		if (!column.nullable) {
			setValue(5, "false", columnVector);
		}
		String columnType = "";
		// Collection columns are always typed as string.
		if (!column.isCollection) {
			columnType = getTypeName(column.dataType);
			setValue(6, getTypeName(column.dataType), columnVector);
		} else {
			columnType = "string";
			setValue(6, "string", columnVector);
		}
		setValue(7, column.readOnly ? "true" : "false", columnVector);
		// Size is written only for string and binary columns.
		if (StringUtil.equalsIgnoreCase(columnType, "string") || StringUtil.equalsIgnoreCase(columnType, "binary")) {
			setValue(8, StringUtil.toSizeString(column.columnSize), columnVector);
		}
		// A decimal with scale 2 writes "2", and a decimal with scale -1 but precision 10 writes
		// "0". For non-decimal, non-string columns with zero scale, the empty value is skipped by
		// setValue.
		if (column.scale != 0 || column.internalDataType.equals("Edm.Decimal") || column.internalDataType.endsWith("Edm.String")) {
			if (column.scale > -1) {
				setValue(9, StringUtil.intToString(column.scale), columnVector);
			} else if (column.internalDataType.equals("Edm.Decimal") && column.precision > -1) {
				setValue(9, "0", columnVector);				
			}
		} else {
			setValue(9, "", columnVector);			
		}
		// A decimal with a scale but no precision gets the type mapper's default precision for its
		// SQL type.
		if (column.precision > -1) {
			setValue(10, StringUtil.intToString(column.precision), columnVector);
		} else if (column.internalDataType.equals("Edm.Decimal") && column.precision == -1 && column.scale > -1) {
			setValue(10, this.typeMapper.getPrecision(column.dataType) + "", columnVector);			
		}
		
		if (column.description == null) {
			column.description = this.columnDescription("This field is dynamic and maps to the OData column with the same name.");
		}
		setValue(11, column.description, columnVector);
		setValue(12, column.references, columnVector);
		setValue(13, column.required ? "true" : "false", columnVector);		
		// The entity name and namespace are written only on the first row of each alias run: rows
		// for Orders, Orders, Customers write them on rows 1 and 3. The tracked alias carries over
		// between calls.
		if (!this.lastEntityName.equals(column.aliasName)) {
			setValue(14, column.entityName, columnVector);
			setValue(15, column.schemaNamespace, columnVector);
			this.lastEntityName = column.aliasName;
		}
		setValue(16, column.internalColumnName, columnVector);	
		setValue(17, column.internalDataType, columnVector);
		if (this.supportNativeDataType && !StringUtil.isNullOrEmpty(column.internalDataType)) {
			setValue(34, column.internalDataType, columnVector);
		}
		if (column.internalKey) setValue(18, "true", columnVector);
		if (column.isNavigation) setValue(19, "true", columnVector);
		if (!StringUtil.isNullOrEmpty(column.navigationEntitySet)) setValue(20, column.navigationEntitySet, columnVector);
		
		// The child table cell gets the reference table, or NOTEXPOSED when only the navigation
		// entity set is known.
		if (!StringUtil.isNullOrEmpty(column.navigationRefTable)) {
			setValue(21, column.navigationRefTable, columnVector);
			setValue(22, column.navigationRefTable, columnVector);
		} else if (!StringUtil.isNullOrEmpty(column.navigationEntitySet)) {
			setValue(22, "NOTEXPOSED", columnVector);
		}
		// Written unless exactly "false", so comma lists such as "false,true" are kept.
		if (!StringUtil.equalsIgnoreCase(column.navIsCollection, "false")) {
			setValue(23, column.navIsCollection, columnVector);
		}
		if (column.isEnumeration) setValue(24, "true", columnVector);
		if (column.isCollection) setValue(25, "true", columnVector);
		if (column.pseudoColumn) setValue(26, "true", columnVector);
		if (column.reflectValue) setValue(27, "true", columnVector);
		
		if (!StringUtil.isNullOrEmpty(column.parentEntitySet)) {
			setValue(28, column.parentEntitySet, columnVector);
		}

		if (!StringUtil.isNullOrEmpty(column.navProperty)) {
			setValue(29, column.navProperty, columnVector);
		}
		// Etag is always filterable when Etag columns are on. Other columns record only a false
		// filter flag.
		if (this.includeEtagColumn && StringUtil.equalsIgnoreCase(column.columnName, "etag")) {
			setValue(30, "true", columnVector);
		} else if (!column.supportsFilter) {
			setValue(30, "false", columnVector);
		}
		if (!column.supportsOrderBy) {
			setValue(31, "false", columnVector);
		}
		
		if (!column.supportsSelect) {
			setValue(32, "false", columnVector);
		} 
		
		if (column.requiredInSelect) {
			setValue(33, "true", columnVector);
		}
		result.addRow();
	}
	
	/**
	 * Position of each attribute in the row vector. These must match the indexes addColumn writes,
	 * for example ColumnName at 3 and systemdatatype at 34.
	 */
	protected void initColumnIndexes() {
		this.columnIndexes.put("BaseSchemaName".toLowerCase(), 1);
		this.columnIndexes.put("BaseCatalogName".toLowerCase(), 0);
		this.columnIndexes.put("TableName".toLowerCase(), 2);
		this.columnIndexes.put("ColumnName".toLowerCase(), 3);
		this.columnIndexes.put("IsKey".toLowerCase(), 4);
		this.columnIndexes.put("IsNullable".toLowerCase(), 5);
		this.columnIndexes.put("DataTypeName".toLowerCase(), 6);
		this.columnIndexes.put("IsReadOnly".toLowerCase(), 7);
		this.columnIndexes.put("ColumnSize".toLowerCase(), 8);
		this.columnIndexes.put("NumericScale".toLowerCase(), 9);
		this.columnIndexes.put("NumericPrecision".toLowerCase(), 10);
		this.columnIndexes.put("Description".toLowerCase(), 11);
		this.columnIndexes.put("References".toLowerCase(), 12);
		this.columnIndexes.put("required".toLowerCase(), 13);
		this.columnIndexes.put("other:entityname".toLowerCase(), 14);
		this.columnIndexes.put("other:schemanamespace".toLowerCase(), 15);
		this.columnIndexes.put("other:internalcolumnname".toLowerCase(), 16);
		this.columnIndexes.put("other:internaldatatype".toLowerCase(), 17);
		this.columnIndexes.put("other:internalkey".toLowerCase(), 18);
		this.columnIndexes.put("other:isnavigation".toLowerCase(), 19);
		this.columnIndexes.put("other:navigationentityset".toLowerCase(), 20);
		this.columnIndexes.put("other:navgationreftable".toLowerCase(), 21);
		this.columnIndexes.put("other:childtable".toLowerCase(), 22);
		this.columnIndexes.put("other:naviscollection".toLowerCase(), 23);
		this.columnIndexes.put("other:isenumeration".toLowerCase(), 24);
		this.columnIndexes.put("other:iscollection".toLowerCase(), 25);
		this.columnIndexes.put("ispseudocolumn".toLowerCase(), 26);
		this.columnIndexes.put("other:reflectvalue".toLowerCase(), 27);
		this.columnIndexes.put("other:parententityset".toLowerCase(), 28);
		this.columnIndexes.put("other:navproperty".toLowerCase(), 29);
		this.columnIndexes.put("other:supportsfilter".toLowerCase(), 30);
		this.columnIndexes.put("other:supportsorderby".toLowerCase(), 31);
		this.columnIndexes.put("other:supportsselect".toLowerCase(), 32);
		this.columnIndexes.put("other:requiredinselect".toLowerCase(), 33);
		this.columnIndexes.put("systemdatatype".toLowerCase(), 34);
	}
	
	/**
	 * Null or empty values are ignored. An index past the end pads with nulls: with size 3 and
	 * index 6, nulls go to 3, 4 and 5 and the value to 6. An existing slot is overwritten.
	 */
	private static void setValue(int index, String value, Vector values) {
		if (StringUtil.isNullOrEmpty(value)) { return; }
		if (index >= values.size()) {
			while (values.size() < index) {
				values.add(null);
			}
			values.add(value);
		} else {
			values.setElementAt(value, index);
		}
	}
	
	/**
	 * Returns null while descriptions are omitted, so setValue leaves the description cell empty.
	 */
	private String columnDescription(String description) {
		return (this.omitDescriptions ? null : description);
	}
}
