/*
 * Builds table and column metadata for an Excel Services connection, keyed by table name. init
 * must run first: it stores the source context, the connection and a cloned query, and fills
 * connProps from the source settings, which later calls read and partly rewrite.
 * getTableDefinitions takes one of two paths. The REST path resolves the table through defined
 * ranges and asks the source for its column list. The SOAP path loads service metadata and turns
 * each entity set into a table. Other helpers map Edm types and list ranges and tables.
 */
package ElviRix;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class TableMetadataReader
{
  protected DataSourceContext dsc = null;

  /**
   * Working copy of the source settings; the loaders add keys to it that later requests carry
   * along.
   */
  protected PropertySet connProps = null;
  protected ExcelConnection conn = null;
  protected QueryDefinition query;

  /**
   * Returns the name of the first table the connection reports for this name in its catalog and
   * schema, otherwise the name as given. An empty name is rejected, and lookup failures become a
   * ConnectionException DataException.
   */
  protected String resolveTableName(String tableName)
    throws DataException
  {
    if (StringUtil.isEmpty(tableName)) {
      throw CoreErrors.create("Core", "The table name is required", new Object[0]);
    }

    try
    {
      TableInfo[] tables = this.conn.getTables(this.conn.getCatalog(), this.conn.getSchema(), tableName);

      if ((tables != null) && (tables.length > 0)) {
        return tables[0].getName();
      }
      return tableName;
    }
    catch (Exception e) {
      throw new DataException("ConnectionException", StringUtil.getErrorMessage(e));
    }
  }

  /**
   * useRESTAPI defaults to false here, unlike in getDefinedTables where it defaults to true.
   */
  protected Hashtable<String, Vector> getTableDefinitions(DataSourceContext source) throws DataException
  {
    Hashtable<String, Vector> tables = new Hashtable();

    if (StringUtil.toBoolean(this.connProps.getValue("useRESTAPI"), false))
      tables = loadRestTables(source);
    else {
      tables = loadSoapTables(source);
    }
    return tables;
  }

  private Hashtable<String, Vector> loadRestTables(DataSourceContext source) throws DataException {
    String entityName = null;
    String tableName = source.getProperty("table");
    Hashtable tables = new Hashtable();
    // Falls back to the tablename property, which must then be present.
    if (StringUtil.isEmpty(tableName)) {
      PropertyChecks.requireProperty("tablename", source);
      tableName = source.getProperty("tablename");
    }

    // A qualified name is rejoined from its first two parts around '!'.
    if (QualifiedNames.isQualified(tableName)) {
      String[] parts = QualifiedNames.split(tableName);
      tableName = parts[0] + "!" + parts[1];
    }
    Hashtable ranges = getTableRanges();

    // A table name that matches a defined range is looked up by its range
    String rangeName = tableName;
    if (!StringUtil.isEmpty(rangeName)) {
      if ((ranges != null) && (ranges.size() > 0)) {
        for (Enumeration keys = ranges.keys(); keys.hasMoreElements(); ) {
          String key = keys.nextElement().toString();

          // Keys are compared ignoring case, and the first match in enumeration order wins.
          if (StringUtil.equalsIgnoreCase(key, rangeName)) {
            rangeName = ranges.get(key).toString();
            break;
          }
        }
      }

      // The resolved range is stored in connProps as TableName, which is passed to the column list
      // request below and stays set afterwards.
      this.connProps.setValue("TableName", rangeName);

      Hashtable entityNames = new Hashtable();
      for (PropertySet row : source.query(new ColumnListRequest(), this.connProps)) {
        Vector columns = new Vector();

        // Each row holds its column names and types as parallel multi-valued entries, so
        // columnType at i describes columnname at i.
        PropertyChecks.requireValues("columnname", row);
        int count = row.getValueCount("columnname");

        for (int i = 0; i < count; i++) {
          PropertySet column = source.createPropertySet();

          PropertyChecks.requireValue("tablename", row);
          entityName = row.getValue("tablename");

          // Rows named after the range are reported under the table name the caller gave.
          if (entityName.equals(rangeName)) {
            entityName = tableName;
          }

          column.setValue("EntityName", entityName);

          column.setValue("ColumnName", row.getValueAt("columnname", i));

          column.setValue("ColumnType", row.getValueAt("columnType", i));
          column.setValue("other:internaldatatype", row.getValueAt("columnType", i));

          // These flags are fixed to false on this path, and no per-column value is read for them.
          column.setValue("ColumnIsKey", "false");

          column.setValue("ColumnRequied", "false");

          column.setValue("SchemaNamespace", "ExcelService");

          column.setValue("ColumnMultiselect", "false");

          column.setValue("ColumnIscollection", "false");

          entityNames.put(entityName, entityName);

          columns.add(column);
        }
        // Columns are stored under the entity name read last, and a later row with the same name
        // replaces them.
        if (!StringUtil.isEmpty(entityName)) {
          tables.put(entityName, columns);
        }
      }
    }

    return tables;
  }

  private Hashtable<String, Vector> loadSoapTables(DataSourceContext source) throws DataException
  {
    Hashtable<String, Vector> tables = new Hashtable();
    SchemaModelBuilder loader = new SchemaModelBuilder();

    String cookies = this.connProps.getValue("cookies");
    if (!StringUtil.isEmpty(cookies))
    {
      // Pass the SPOIDCRL cookie on as its own name and value
      int index = cookies.indexOf("SPOIDCRL=");
      if (index > -1) {
        this.connProps.setValue("cookiename", "SPOIDCRL");
        // The 9 skips past the characters of SPOIDCRL=, so for cookies "a=1; SPOIDCRL=xyz" the
        // cookievalue becomes "xyz", along with anything that follows it.
        this.connProps.setValue("cookievalue", cookies.substring(index + 9));
      }
    }

    try {
      source.loadMetadata(loader, this.connProps);
      tables = collectTables(loader.getModel(), source);
    } finally {
      loader.close();
    }
    return tables;
  }

  private Hashtable<String, Vector> collectTables(SchemaModel metadata, DataSourceContext source) throws DataException
  {
    Hashtable tables = new Hashtable();
    if (metadata != null) {
      ColumnMetadataBuilder collector = new ColumnMetadataBuilder();

      // The collector is configured once and reset for each entity set below.
      collector.setRecursive(false);
      collector.setExpandComplex(false);

      Iterator<SchemaNamespace> schemaIterator = metadata.namespaces.iterator();
      while (schemaIterator.hasNext()) {
        SchemaNamespace schema = schemaIterator.next();
        for (EntitySet entitySet : schema.entitySetList) {
          Vector columns = new Vector();
          String tableName = "";

          collector.clearUsedNames();

          List<ColumnInfo> collected = new ArrayList<ColumnInfo>();
          for (EntityProperty property : entitySet.entityType.properties) {
            collector.collect(collected, metadata, entitySet.name, entitySet.entityType, property, "", "", true, entitySet.name, new Hashtable<String, Boolean>(), null);
          }

          Iterator<ColumnInfo> columnIterator = collected.iterator();
          while (columnIterator.hasNext()) {
            ColumnInfo definition = columnIterator.next();
            PropertySet column = source.createPropertySet();

            String entityName = definition.entityName;
            // Entity types are named after their list with an "Item" suffix
            if (!StringUtil.isEmpty(definition.entityName) && definition.entityName.endsWith("Item"))
            {
              // Dropping the 4-character suffix turns entity TasksItem into table Tasks. Columns
              // of entities without the suffix are skipped.
              tableName = entityName.substring(0, entityName.length() - 4);

              column.setValue("TableName", tableName);

              column.setValue("EntityName", entityName);

              column.setValue("ColumnName", definition.columnName);

              column.setValue("ColumnType", definition.internalDataType);
              column.setValue("other:internaldatatype", definition.internalDataType);

              column.setValue("ColumnIsKey", "" + definition.isKey);

              column.setValue("ColumnRequied", "" + definition.required);

              column.setValue("SchemaNamespace", definition.schemaNamespace);

              columns.add(column);
            }
          }
          // An entity set is stored only if one of its columns had an Item entity, and it is keyed
          // by the last such column's table name.
          if (!StringUtil.isEmpty(tableName)) {
            tables.put(tableName, columns);
          }
        }
      }
    }
    return tables;
  }

  /**
   * Sets dsc, conn, query and connProps, which the other members read. The query is used as a
   * clone rather than the source's own instance.
   */
  protected void init(DataSourceContext source)
    throws DataException
  {
    this.dsc = source;

    this.conn = ((ExcelConnection)source.getObject("connection"));
    this.query = ((QueryDefinition)source.getObject("query"));
    if (this.query != null) {
      this.query = this.query.clone();
    }
    this.connProps = source.createPropertySet();

    StringUtil.copyInto(source.getSettings(), this.connProps, false);
    ConnectionSetup.apply(source, this.conn, this.connProps);
  }

  /**
   * Returns null outside the Edm namespace. A prefixed form is cut to its Edm part, so
   * "Ns.Edm.Int32" becomes "Edm.Int32" and maps to int. Other Edm types, such as Edm.String, fall
   * to String.
   */
  protected String mapEdmType(String edmType)
  {
    String typeName = null;

    if (!edmType.startsWith("Edm."))
    {
      if (edmType.contains(".Edm."))
      {
        edmType = edmType.substring(edmType.indexOf(".Edm") + 1, edmType.length());
      }
      else
      {
        return null;
      }
    }

    if (edmType.equals("Edm.Boolean"))
    {
      typeName = "boolean";
    }
    else if ((edmType.equals("Edm.DateTime")) || (edmType.equals("Edm.DateTimeOffset")))
    {
      typeName = "datetime";
    }
    else if ((edmType.equals("Edm.Time")) || (edmType.equals("Edm.TimeOfDay")))
    {
      typeName = "time";
    }
    else if (edmType.equals("Edm.Double"))
    {
      typeName = "double";
    }
    else if (edmType.equals("Edm.Decimal"))
    {
      typeName = "decimal";
    }
    else if ((edmType.equals("Edm.Byte")) || (edmType.equals("Edm.SByte")) || (edmType.equals("Edm.Int16")) || (edmType.equals("Edm.Int32")))
    {
      typeName = "int";
    }
    else if (edmType.equals("Edm.Int64"))
    {
      typeName = "long";
    }
    else
    {
      typeName = "String";
    }

    return typeName;
  }

  /**
   * Takes the FROM clause's table name, or null when there is no FROM clause or table; it needs
   * init to have set a query.
   */
  protected String getQueryTableName() {
    String name = null;
    if (this.query.getFrom() != null) {
      TableReference table = this.query.getFrom().getTable();
      if (table != null) name = table.getName();
    }
    return name;
  }

  protected static EntityDescriptor findEntity(DataSourceContext source, String name)
    throws DataException
  {
    return EntityResolver.find(source, name);
  }

  /**
   * Maps each range's TableName to its TableRange, and any failure, including a value the
   * Hashtable rejects, becomes a ConnectionException DataException.
   */
  protected Hashtable getTableRanges()
    throws DataException
  {
    Hashtable ranges = new Hashtable();
    try {
      RangeDefinition[] definitions = this.conn.getRanges(this.conn.getCatalog(), this.conn.getSchema(), null);
      for (RangeDefinition definition : definitions) {
        ranges.put(definition.getValue("TableName"), definition.getValue("TableRange"));
      }
    }
    catch (Exception e) {
      throw new DataException("ConnectionException", StringUtil.getErrorMessage(e));
    }

    return ranges;
  }

  /**
   * Returns null unless REST is in use, and a sharepointversion of "sharepoint 2010" in any letter
   * case forces REST on. Otherwise it maps each table name to the table or range it stands for.
   */
  protected Hashtable getDefinedTables()
    throws DataException
  {
    Hashtable tables = new Hashtable();

    boolean useRest = StringUtil.toBoolean(this.conn.getProperty("useRESTAPI"), true);

    String setting = StringUtil.valueOrDefault(this.conn.getProperty("sharepointversion"), "");
    if (setting.toLowerCase().equals("sharepoint 2010")) {
      useRest = true;
    }
    setting = this.conn.getProperty("defineTables");

    if (!useRest) {
      return null;
    }
    // Entries look like "name=table" separated by commas
    if (!StringUtil.isEmpty(setting)) {
      String[] entries = StringUtil.split(setting, true, ",");
      if ((entries != null) && (entries.length > 0)) {
        for (int i = 0; i < entries.length; i++) {
          String[] pair = StringUtil.split(entries[i], true, "=");
          if ((pair != null) && (pair.length > 1)) {
            String target = pair[1];
            String[] parts = QualifiedNames.split(target);
            // A qualified target is rejoined around '!' in the same way as in loadRestTables.
            if (parts[1] != null) {
              target = parts[0] + "!" + parts[1];
            }
            tables.put(pair[0], target);
          }
        }
      }
    }

    // Listed tables are added under their own name unless a defineTables entry already claimed it,
    // so defined mappings win.
    for (PropertySet row : this.dsc.query(new TableListRequest(), this.connProps))
    {
      PropertyChecks.requireValue("tablename", row);
      String tableName = row.getValue("tablename");

      if (!tables.containsKey(tableName)) {
        tables.put(tableName, tableName);
      }
    }

    return tables;
  }
}
