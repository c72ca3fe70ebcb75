package org.callabex.printer;

/**
 * This sample DB-specific implementation of <code>DBPrinter</code> for MS-SQL Server
 * 
 * 
 * @see org.callabex.printer.DBPrinter
 */

public class SqlServerPrinter extends DBPrinter {

    public SqlServerPrinter(String logName) {
        super(logName);
    }

    /**
     * Overrides <code>DBPrinter.getTestConnSql</code>
     */
    @Override
    protected String getTestConnSql() {
        // Lightweight query used to test that a connection is alive.
        return "select 1";
    }

    /**
     * Overrides <code>DBPrinter.initFieldTypeMap</code>
     */
    @Override
    protected void initFieldTypeMap() {
        // Not all DB's use the same name for date/time values
        fieldTypeMap.put("TIMESTAMP", "DATETIME");
        // Maps generic column types to SQL Server names, as DBPrinter uses them when building
        // tables.
        fieldTypeMap.put("CLOB", "TEXT");
    }

}
