package cdata.jdbc.excelservices;

import ElviRix.ResultSetBase;
import ElviRix.AbstractStatement;
import ElviRix.ExcelConnection;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Adds no behaviour of its own; all ResultSet work is inherited from ResultSetBase, built from an AbstractStatement
 * statement and ExcelConnection connection.
 */
public class ExcelServicesSPResultSet extends ResultSetBase implements ResultSet {
    ExcelServicesSPResultSet(AbstractStatement statement, ExcelConnection connection) throws SQLException {
        super(statement, connection);
    }
}
