/*
 * Declares operations to drop and create the database, either of which may throw any exception.
 */
package com.welreren.oms.invoker.dao;

public interface UtilDAO{

    void dropDB() throws Exception;
    void createDB() throws Exception;

}
