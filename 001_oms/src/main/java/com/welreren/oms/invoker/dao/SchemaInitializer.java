package com.welreren.oms.invoker.dao;

import java.sql.Connection;
import java.sql.ResultSet;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Creates the schema through the UtilDAO when the check table is missing, so a new database is
 * created and seeded once and an existing one is left as it is.
 */
public class SchemaInitializer {

    private static final Log log = LogFactory.getLog("eoms.invoker.schema-initializer");

    private DataSource dataSource;
    private UtilDAO utilDAO;
    private String checkTable;

    public void setDataSource(DataSource aDataSource) {
        dataSource = aDataSource;
    }

    public void setUtilDAO(UtilDAO aUtilDAO) {
        utilDAO = aUtilDAO;
    }

    public void setCheckTable(String aCheckTable) {
        checkTable = aCheckTable;
    }

    public void start() throws Exception {
        try (Connection connection = dataSource.getConnection();
             ResultSet tables = connection.getMetaData().getTables(null, null, null, new String[] {"TABLE"})) {
            while (tables.next()) {
                if (checkTable.equalsIgnoreCase(tables.getString("TABLE_NAME")))
                    return;
            }
        }
        log.info("table[" + checkTable + "] not found -> creating the database schema");
        utilDAO.createDB();
    }
}
