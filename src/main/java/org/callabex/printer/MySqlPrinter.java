package org.callabex.printer;

/**
 * This sample DB-specific implementation of <code>DBPrinter</code> for MySQL
 * 
 * 
 * @see org.callabex.printer.DBPrinter
 */

public class MySqlPrinter extends DBPrinter {

    public MySqlPrinter(String logName) {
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
        // Maps generic column types to MySQL names, as DBPrinter uses them when building tables.
        fieldTypeMap.put("CLOB", "LONGTEXT");
    }

}
