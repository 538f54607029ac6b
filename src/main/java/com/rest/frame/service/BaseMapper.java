/*
 * MyBatis mapper interface; the statements behind these methods come from MyBatis mapping
 * configuration, and the four select methods supply the definitions InternalCache loads once.
 */
package com.rest.frame.service;

import com.rest.frame.model.Field;
import com.rest.frame.model.Option;
import com.rest.frame.model.Relation;
import com.rest.frame.model.Table;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * <p><b>
 *   Mybatis Mapper save base method.
 * </p></b>
 *
 */
public interface BaseMapper {

    /**
     * Each row comes back as a LinkedHashMap, which keeps column order when the rows are iterated.
     */
    List<LinkedHashMap<String, Object>> superSelect(String paramString);

    List<Table> selectTables();

    List<Field> selectFields();

    List<Option> selectOptions();

    List<Relation> selectRelations();
}
