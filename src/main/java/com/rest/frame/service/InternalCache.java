/*
 * Process-wide lazy singleton that loads all table, field, option and relation definitions through
 * BaseMapper once and holds them in four Ehcache caches set up from /ehcache.xml. Loading order
 * matters: fields go in first, then tables get their field lists, then options are resolved
 * against the field and table caches, and relations are stored last. close shuts the cache manager
 * and clears the instance, so the next getInstance reloads everything.
 */
package com.rest.frame.service;

import com.rest.frame.exception.UsualException;
import com.rest.frame.model.Field;
import com.rest.frame.model.Option;
import com.rest.frame.model.Relation;
import com.rest.frame.model.Table;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.ibatis.session.SqlSession;
import org.ehcache.Cache;
import org.ehcache.CacheManager;
import org.ehcache.config.builders.CacheManagerBuilder;
import org.ehcache.xml.XmlConfiguration;

/**
 * <p><b>
 *   this cache holds the table, field, option and relation definitions
 *   loaded through the Mapper.
 * </p></b>
 *
 */
public class InternalCache {
    private CacheManager myCacheManager = null;
    private final Cache<Long, Field> fieldCache;

    private final Cache<String, Table> tableCache;

    private final Cache<Long, Option> optionCache;

    private final Cache<Long, Relation> relationCache;
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile InternalCache instance;


    /**
     * Needs ehcache.xml on the classpath, declaring caches named fieldCache, tableCache,
     * optionCache and relationCache with these key and value types.
     */
    private InternalCache() throws UsualException {
        URL myUrl = getClass().getResource("/ehcache.xml");
        XmlConfiguration xmlConfig = new XmlConfiguration(myUrl);

        myCacheManager = CacheManagerBuilder.newCacheManager(xmlConfig);
        myCacheManager.init();
        fieldCache = myCacheManager.getCache("fieldCache", Long.class, Field.class);
        tableCache = myCacheManager.getCache("tableCache", String.class, Table.class);
        optionCache = myCacheManager.getCache("optionCache", Long.class, Option.class);
        relationCache = myCacheManager.getCache("relationCache", Long.class, Relation.class);
        UniversalDAO dao = UniversalDAO.getInstance();
        SqlSession session = dao.getSession();
        BaseMapper mapper = session.getMapper(BaseMapper.class);
        List<Table> tables = mapper.selectTables();
        List<Field> fields = mapper.selectFields();
        List<Option> options = mapper.selectOptions();
        List<Relation> relations = mapper.selectRelations();
        // Filled before options are processed, because option resolution reads from fieldCache.
        fields.forEach(f -> fieldCache.put(f.getDb_id(), f));
        // Scans every field for every table; a table with no matching fields gets an empty list.
        tables.forEach(t -> {
            List<Field> t_fields = new ArrayList<>();
            for (Field f : fields) {
                if (f.getDb_tableid() == t.getDb_id()) {
                    t_fields.add(f);
                }
            }
            t.setFields(t_fields);
            // Keyed by name, so two tables with the same db_name leave only the later one in the
            // cache.
            tableCache.put(t.getDb_name(), t);
        });
        options.forEach(o -> {
            if (!o.isDb_base()) {
                // The index id must name a loaded field; otherwise get returns null and the
                // getDb_tableid call below throws.
                Field field_index = fieldCache.get(o.getDb_index_id());
                o.setField_index(field_index);
                Field field_value = fieldCache.get(o.getDb_value_id());
                o.setField_value(field_value);
                // Finds the table whose id matches the index field's table and takes the cached
                // copy. For example, index field 10 with db_tableid 3 gives the option table 3; if
                // no table matches, table stays unset.
                for (int i = 0; i < tables.size(); i++) {
                    if (tables.get(i).getDb_id() == field_index.getDb_tableid()) {
                        o.setTable(tableCache.get(tables.get(i).getDb_name()));
                        break;
                    }
                }
            }
            optionCache.put(o.getDb_id(), o);
        });
        relations.forEach(r -> relationCache.put(r.getDb_id(), r));
    }

    /**
     * The first check avoids locking once built; the second stops two threads that both saw null
     * from each building an instance.
     */
    public static InternalCache getInstance() throws UsualException {
        if (instance == null) {
            synchronized (InternalCache.class) {
                if (instance == null) {
                    instance = new InternalCache();
                }
            }
        }
        return instance;
    }

    public Cache<Long, Field> getFields() {
        return fieldCache;
    }

    public Field getField(Long id) {
        return fieldCache.get(id);
    }

    public Cache<String, Table> getTables() {
        return tableCache;
    }

    public Table getTable(String name) {
        return tableCache.get(name);
    }

    public Cache<Long, Option> getOptions() {
        return optionCache;
    }

    public Option getOption(Long id) {
        return optionCache.get(id);
    }

    /**
     * Requires a prior getInstance, since instance is dereferenced without a null check.
     */
    public static void close() {
        synchronized (InternalCache.class) {
            instance.myCacheManager.close();
            instance = null;
        }
    }
}
