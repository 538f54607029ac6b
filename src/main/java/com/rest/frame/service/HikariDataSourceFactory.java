/*
 * MyBatis DataSourceFactory that builds a HikariCP pool from the properties MyBatis passes in.
 * MyBatis calls setProperties and then getDataSource; the properties stored by the first call are
 * read by the second.
 */
package com.rest.frame.service;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.util.Properties;

import javax.sql.DataSource;

import org.apache.ibatis.datasource.DataSourceFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p><b>
 *   create Hikari CP DataSource config.
 * </p></b>
 *
 */
public class HikariDataSourceFactory implements DataSourceFactory {
    private Properties properties;
    private static final Logger LOGGER = LoggerFactory.getLogger(HikariDataSourceFactory.class);

    @Override
    public void setProperties(Properties props) {
        // Keeps the reference as given. If getDataSource runs before this, properties is null, and
        // the resulting exception ends in the catch below.
        this.properties = props;
    }

    @Override
    public DataSource getDataSource() {
        try{
            HikariConfig hikariConfig = new HikariConfig();
            // Each missing key falls back to the default shown, here an empty string.
            hikariConfig.setDriverClassName(properties.getProperty("driverClassName", ""));
            hikariConfig.setJdbcUrl(properties.getProperty("jdbcUrl", ""));
            hikariConfig.setUsername(properties.getProperty("username", ""));
            hikariConfig.setPassword(properties.getProperty("password", ""));
            // A value that is not an integer makes parseInt throw, which ends in the catch and a
            // null result.
            hikariConfig.setMaximumPoolSize(Integer.parseInt(properties.getProperty("maximumPoolSize", "10")));
            // Boolean.valueOf yields true only for "true", ignoring case; any other text means
            // false.
            hikariConfig.setAutoCommit(Boolean.valueOf(properties.getProperty("autoCommit", "false")));

            // These entries go to the driver as data source properties rather than to the pool
            // itself.
            hikariConfig.addDataSourceProperty("cachePrepStmts", properties.getProperty("cachePrepStmts", "true"));
            hikariConfig.addDataSourceProperty("prepStmtCacheSize", properties.getProperty("prepStmtCacheSize", "300"));
            hikariConfig.addDataSourceProperty("prepStmtCacheSqlLimit", properties.getProperty("prepStmtCacheSqlLimit", "2048"));
            return new HikariDataSource(hikariConfig);
        }catch (Exception e){
            // Logs the failure and returns null, so callers get no exception and must handle a
            // null DataSource.
            LOGGER.error("create HikariConfig data source error {} ",e);
            return null;
        }
    }
}
