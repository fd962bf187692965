package cdata.jdbc.excelservices;

import ElviRix.cgc;
import ElviRix.dib;
import ElviRix.ExcelConnection;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Adds no behaviour of its own; all ResultSet work is inherited from cgc, built from a dib
 * statement and ExcelConnection connection.
 */
public class ExcelServicesSPResultSet extends cgc implements ResultSet {
    ExcelServicesSPResultSet(dib statement, ExcelConnection connection) throws SQLException {
        super(statement, connection);
    }
}
