package cdata.jdbc.excelservices;

import ElviRix.StatementBase;
import ElviRix.ExcelConnection;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class ExcelServicesStatement extends StatementBase implements Statement {
    public ExcelServicesStatement(ExcelConnection connection, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        // Passes the fixed value 2 ahead of the caller's type, concurrency and holdability, which
        // go to StatementBase unchanged and unchecked here.
        super(connection, 2, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    protected ResultSet procedureResult() throws SQLException {
        return new ExcelServicesSPResultSet(this, connection);
    }
}
