/*
 * Tests SchemaModelBuilder's parsing of OData metadata into a SchemaModel. The first test reads
 * the workbook metadata file the local server serves, and the second an inline OData 4 document.
 * Each walks from the model's namespaces through entity sets, entity types with base and derived
 * types and properties, and navigation properties. It continues to the foreign-key references and
 * association sets that link them, and the function imports exposed as ProcedureInfo. The second
 * test also requires malformed XML to throw ValidationException.
 */
package ElviRix;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Types;
import org.junit.jupiter.api.Test;

class SchemaModelBuilderTest {
	@Test
	void readsTheStandInsMetadata() throws Exception {
		// The relative path resolves against the working directory, so this test depends on
		// running from the project root.
		SchemaModel model = new SchemaModelBuilder().parse(Files.readString(Path.of("stubs/data/workbooks/sites/sales/Shared Documents/Book1.xlsx.metadata.xml")));
		// The version is 2 here and 4 for the inline document below, which shows the builder
		// telling the two metadata formats apart.
		assertEquals(2, model.version);
		SchemaNamespace ns = model.namespaces.get(0);
		assertEquals("Table1", ns.entitySetList.get(0).name);
		EntityType rows = ns.entitySetList.get(0).entityType;
		assertEquals("ExcelService.Table1Item", rows.fullName);
		// entitySetList keeps document order while entitySets is keyed by the entity type's full
		// name, and both must hold the very same object.
		assertSame(ns.entitySetList.get(1), ns.entitySets.get("ExcelService.Table2Item"));
		EntityType base = ns.entityTypes.get("ExcelService.RowItem");
		assertSame(base, rows.baseType);
		// keyNames prints as a list of the key's property names; the key property must also be
		// flagged isKey and not nullable.
		assertEquals("[Row]", base.keyNames.toString());
		assertTrue(base.properties.get(0).isKey && !base.properties.get(0).nullable);
		EntityType notes = ns.entityTypes.get("ExcelService.Table1NoteItem");
		assertSame(rows, notes.baseType);
		assertEquals(notes, rows.derivedTypes.get(0));
		assertTrue(rows.properties.get(8).complexType.isComplex);
		assertTrue(rows.properties.get(9).complexType instanceof EnumType);
		assertEquals(18, rows.properties.get(1).precision);

		NavigationProperty table2 = rows.navigationProperties.get(0);
		// A navigation property stores its target split into namespace and type name, with
		// isCollection false for a single target.
		assertEquals("ExcelService/Table2Item/false", table2.namespace + "/" + table2.targetType + "/" + table2.isCollection);
		assertTrue(ns.entityTypes.get("ExcelService.Table2Item").navigationProperties.get(0).isCollection);
		// references is keyed by the dependent column name. Each entry ties that column to its
		// navigation property and names the principal column it points to.
		NavigationReference fk = rows.references.get("Code").get(0);
		assertSame(table2, fk.navigationProperty);
		assertEquals("Id", fk.principalColumn);
		// The association set, looked up by the navigation property's relationship name, carries
		// the same principal property as the reference.
		assertEquals("Id", ns.associationSets.get(table2.relationship).constraint.principalProperty);

		ProcedureInfo proc = ns.functionImports.get(0);
		assertEquals("RowsByCode", proc.getName());
		// Function import facts outside ProcedureInfo's fixed fields are kept as string attributes
		// under an other: prefix.
		assertEquals("true", proc.getAttribute("other:returnscollection"));
		assertEquals("false", proc.getAttribute("other:containsComplexTypeInput"));
		ProcedureParameter p = proc.getParameters().get(0);
		// Data type 12 is java.sql.Types.VARCHAR, and direction 1 matches
		// DatabaseMetaData.procedureColumnIn.
		assertEquals("Code/12/1/true/10/Edm.String", p.getName() + "/" + p.getDataType() + "/" + p.getDirection() + "/" + p.isRequired() + "/" + p.getSize() + "/" + p.getAttribute("other:odataparamtype"));
	}

	@Test
	void readsODataFourNavigationsBindingsAndFunctions() throws Exception {
		// OData 4 has no Association elements. The ReferentialConstraint sits inside the
		// navigation property, and the entity set's NavigationPropertyBinding maps property B to
		// the set Bs.
		String xml = "<edmx:Edmx Version='4.0' xmlns:edmx='http://docs.oasis-open.org/odata/ns/edmx'><edmx:DataServices>"
			+ "<Schema Namespace='N' xmlns='http://docs.oasis-open.org/odata/ns/edm'>"
			+ "<EntityType Name='A'><Key><PropertyRef Name='Id'/></Key><Property Name='Id' Type='Edm.Int64'/><Property Name='BId' Type='Edm.Int64'/>"
			+ "<NavigationProperty Name='B' Type='N.B'><ReferentialConstraint Property='BId' ReferencedProperty='Id'/></NavigationProperty></EntityType>"
			+ "<EntityType Name='B'><Key><PropertyRef Name='Id'/></Key><Property Name='Id' Type='Edm.Int64'/><NavigationProperty Name='As' Type='Collection(N.A)'/></EntityType>"
			+ "<ComplexType Name='C'/><Function Name='F'><Parameter Name='c' Type='N.C'/><ReturnType Type='N.A'/></Function>"
			+ "<EntityContainer Name='E'><EntitySet Name='As' EntityType='N.A'><NavigationPropertyBinding Path='B' Target='Bs'/></EntitySet>"
			+ "<Singleton Name='Me' Type='N.B'/><FunctionImport Name='F' Function='N.F'/></EntityContainer></Schema></edmx:DataServices></edmx:Edmx>";
		SchemaModel model = new SchemaModelBuilder().parse(xml);
		assertEquals(4, model.version);
		SchemaNamespace ns = model.namespaces.get(0);
		EntitySet as = ns.entitySetList.get(0);
		assertEquals("Bs", as.navigationBindings.get("B"));
		// Index 1 is the Singleton Me, listed with the entity sets but marked as not a collection.
		assertFalse(ns.entitySetList.get(1).isCollection);
		NavigationProperty b = as.entityType.navigationProperties.get(0);
		// Although the document has no associations, a constraint is still found through
		// associationSets by the navigation property's relationship. OData 4 constraints are
		// therefore read the same way as OData 2 ones.
		assertEquals("Id", ns.associationSets.get(b.relationship).constraint.principalProperty);
		assertSame(b, as.entityType.references.get("BId").get(0).navigationProperty);
		assertTrue(ns.entityTypes.get("N.B").navigationProperties.get(0).isCollection);
		// The key's Edm.Int64 type maps to BIGINT.
		assertEquals(Types.BIGINT, TypeConverter.toSqlType(as.entityType.properties.get(0).type, null));
		ProcedureInfo f = ns.functionImports.get(0);
		// Returning a single N.A gives returnscollection false, and the parameter of complex type
		// N.C gives containsComplexTypeInput true.
		assertEquals("false/true", f.getAttribute("other:returnscollection") + "/" + f.getAttribute("other:containsComplexTypeInput"));
		// Truncated markup must fail with ValidationException rather than yield a partial model.
		assertThrows(ValidationException.class, () -> new SchemaModelBuilder().parse("<Edmx"));
	}
}
