package ElviRix;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stub.StandInServer;

/** UseRESTAPI=false: getTables and getColumns from the stand-in's $metadata of Book1, through ColumnMetadataBuilder. */
class ColumnMetadataBuilderTest {
	static StandInServer server;

	@BeforeAll
	static void start() throws Exception {
		server = StandInServer.start(443, Paths.get("target/standin"));
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	static Connection connect(String file, String options) throws SQLException {
		return DriverManager.getConnection("jdbc:excelservices:URL=https://contoso.sharepoint.com/sites/sales;File=Shared Documents/" + file
			+ ";Cookies=SPOIDCRL=book1-reader;UseRESTAPI=false;" + options);
	}

	/** The rows of a metadata result set, each as the values of the named columns joined by ":". */
	static String rows(ResultSet rs, String... labels) throws SQLException {
		List<String> rows = new ArrayList<String>();
		while (rs.next()) {
			List<String> row = new ArrayList<String>();
			for (String label : labels) {
				row.add(rs.getString(label));
			}
			rows.add(String.join(":", row));
		}
		return String.join(",", rows);
	}

	@Test
	void columnsNavigationViewsAndLinkedColumns() throws Exception {
		try (Connection c = connect("Book1.xlsx", "")) {
			assertEquals("Table1:TABLE,Table2:TABLE,Table1_Table2:VIEW,Table2_Table1:VIEW", rows(c.getMetaData().getTables(null, null, null, null), "TABLE_NAME", "TABLE_TYPE"));
			// base type's columns first, complex properties flattened, then the linked navigation's key and the navigation
			String table1 = rows(c.getMetaData().getColumns(null, null, "Table1", null), "COLUMN_NAME", "TYPE_NAME", "IS_KEY", "REFERENCES");
			assertEquals("Row:int:true:null,Name:string:false:null,Amount:decimal:false:null,Price:double:false:null,Joined:datetime:false:null,"
				+ "Active:boolean:false:null,Due:datetime:false:null,Ref:int:false:null,Code:string:false:[Table2].[Id],Place_City:string:false:null,"
				+ "Place_Zip:string:false:null,Level:string:false:null,Table2_Row:int:false:[Table2].[Row],LinkedTable2:string:false:[Table2].[Id]", table1);
			// a navigation view holds the target's columns; a collection navigation has no linked key column
			assertEquals("Row,Id,column1,Größe", rows(c.getMetaData().getColumns(null, null, "Table1_Table2", null), "COLUMN_NAME"));
			assertEquals("Row,Id,column1,Größe,LinkedTable1", rows(c.getMetaData().getColumns(null, null, "Table2", "%"), "COLUMN_NAME"));
		}
		try (Connection c = connect("Nope.xlsx", "")) {
			SQLException e = assertThrows(SQLException.class, () -> c.getMetaData().getColumns(null, null, "Table1", null));
			assertTrue(e.getMessage().matches("The service metadata could not be read from .*Nope.xlsx/OData/\\$metadata: HTTP 4.*"), e.getMessage());
		}
	}

	@Test
	void optionsNameAndAddColumns() throws Exception {
		try (Connection c = connect("Book1.xlsx", "IncludeDerivedColumns=true;UseSimpleNames=true;pseudocolumns=*;IncludeLinkedColumns=false;"
				+ "NavigationPropertiesAsViews=false;StoredProceduresAsViews=true")) {
			// a procedure returning a collection is a view of its parameters; no navigation views
			assertEquals("RowsByCode", rows(c.getMetaData().getTables(null, null, null, new String[] { "VIEW" }), "TABLE_NAME"));
			assertEquals("Code:NO", rows(c.getMetaData().getColumns(null, null, "RowsByCode", null), "COLUMN_NAME", "IS_NULLABLE"));
			// a derived type's NAME clashes with Name without case and takes the first free suffix; its columns are read-only
			assertTrue(rows(c.getMetaData().getColumns(null, null, "Table1", null), "COLUMN_NAME", "IS_READONLY").endsWith(",Level:false,Note:true,NAME2:true"));
			// simple names; the pseudo columns (read-only) once per table, after the base type's columns; no linked columns
			assertEquals("Row:false,Filter:true,DirectURL:true,HTTPMethod:true,URLType:true,Id:false,column1:false,Gr__e:false",
				rows(c.getMetaData().getColumns(null, null, "Table2", null), "COLUMN_NAME", "IS_READONLY"));
		}
	}
}
