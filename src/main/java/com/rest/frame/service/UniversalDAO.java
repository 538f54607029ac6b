/*
 * Turns table metadata and client-supplied values into Oracle SQL text and runs it through a
 * single MyBatis mapper method, superSelect, for counting, paged selects, inserts, updates,
 * deletes and option lookups. One SqlSessionFactory, built from mybatis.xml when the singleton is
 * first created, is shared by every call. The private spell* helpers build the fragments (column
 * lists, where, order by, values, set), and the escape and literal helpers format each value.
 * Reads open and close their own session. Insert, update and delete run a whole batch in one
 * session, commit once, and roll back on a RuntimeException. Inserts draw new ids from a locked
 * row in "db_count".
 */
package com.rest.frame.service;

import com.rest.frame.exception.UsualException;
import com.rest.frame.model.Data;
import com.rest.frame.model.Field;
import com.rest.frame.model.Option;
import com.rest.frame.model.Table;
import com.rest.frame.util.UniversalUtil;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.ibatis.io.Resources;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 处理数据库的connection连接、数据库sql语句拼装、返回结果
 */
public class UniversalDAO {
    private static Logger logger = LoggerFactory.getLogger(UniversalDAO.class);
    /**
     * Shared by every method. It is reassigned each time the constructor runs, so a getInstance()
     * after close() builds a fresh factory.
     */
    private static SqlSessionFactory sqlSessionFactory = null;
    /**
     * volatile is needed so the double-checked locking in getInstance() never hands out a
     * half-built instance.
     */
    private static volatile UniversalDAO instance = null;

    /**
     * Private, so the only way in is getInstance(). Construction fails with UsualException when
     * the config cannot be read.
     */
    private UniversalDAO() throws UsualException {
        logger.info("DAO组件正在初始化，使用配置文件:mybatis.xml");
        String resource = "mybatis.xml";
        InputStream inputStream = null;
        try {
            // Loaded from the classpath. An IOException is turned into UsualException carrying the
            // resource name.
            inputStream = Resources.getResourceAsStream(resource);
        } catch (IOException e) {
            throw new UsualException("加载配置文件[" + resource + "]出错");
        }
        sqlSessionFactory = new SqlSessionFactoryBuilder().build(inputStream);
        logger.info("DAO组件初始化完成");
    }

    /**
     * 获得UniversalDAO对象，单例模式
     */
    public static UniversalDAO getInstance() throws UsualException {
        // The first check skips the lock once built. The second check, inside the lock, stops two
        // racing threads from each building a factory.
        if (instance == null) {
            synchronized(UniversalDAO.class) {
                if (instance == null) {
                    instance = new UniversalDAO();
                }
            }
        }
        return instance;
    }

    /**
     * 获取sqlSession
     */
    public SqlSession getSession() {
        // Each call opens a new session with MyBatis defaults, which means no auto-commit, so the
        // caller must commit and close it.
        return sqlSessionFactory.openSession();
    }

    /**
     * 销毁
     */
    public static void close() {
        // Only the reference is cleared. Sessions already handed out keep using the old factory
        // until the next getInstance() replaces it.
        synchronized(UniversalDAO.class) {
            instance = null;
        }
    }

    /**
     * 根据键名在这个Data链表中寻找对应的
     */
    private Data getDataByKey(List<Data> datas, String key) {
        // Linear scan where the first Data with an equal key wins. null means the row has no value
        // for that column, and callers treat that as missing.
        for (int i = 0; i < datas.size(); i++) {
            if (datas.get(i).getKey().equals(key)) {
                return datas.get(i);
            }
        }
        return null;
    }

    /**
     * 字符串常量内容转义，单引号写为两个单引号
     */
    private static String escapeLiteral(Object value) {
        // Works on any object via String.valueOf, so null becomes the text null. Example: O'Neil
        // becomes O''Neil, which is safe inside '...'.
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * 字段名加双引号，内部双引号写为两个双引号
     */
    private static String quoteName(String name) {
        // Example: a"b becomes "a""b", so the name stays one quoted identifier.
        return "\"" + String.valueOf(name).replace("\"", "\"\"") + "\"";
    }

    /**
     * 数值常量，非数值时抛出NumberFormatException
     */
    private static String numberLiteral(Object value) {
        // A null value gives the SQL keyword null, not a number.
        if (value == null) {
            return "null";
        }
        // BigDecimal checks the value and normalises it. Example: " 1e3 " trims to 1e3 and prints
        // as 1000. Text like abc throws NumberFormatException.
        return new BigDecimal(value.toString().trim()).toPlainString();
    }

    /**
     * 布尔常量，接受true、false或数值
     */
    private static String booleanLiteral(Object value) {
        if (value == null) {
            return "null";
        }
        String s = value.toString().trim();
        // true and false pass through with their case kept, e.g. TRUE stays TRUE. Anything else
        // must parse as a number, e.g. "1" gives 1.
        if ("true".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s)) {
            return s;
        }
        return numberLiteral(s);
    }
    /**
     * 拼装sql查询语句，查找每一条的具体字段内容。拼装中使用双引号防止关键字不识别
     */
    private String spellField(Table table, String form) {
        List<String> fields = new ArrayList<>();
        // Relation fields are left out, so only real columns are listed, in field order. form is a
        // table alias: "a" gives a."name", and "" gives "name".
        table.getFields().forEach(f -> {
            if (!f.isDb_relation()) {
                if ("".equals(form)) {
                    fields.add("\"" + f.getDb_name() + "\"");
                } else {
                    fields.add(form + ".\"" + f.getDb_name() + "\"");
                }
            }
        });
        return UniversalUtil.spellArgs(fields, ", ");
    }

    /**
     * 拼装sql查询语句，对查询条件字段进行拼装为where，没有内容返回""。拼装中使用双引号防止关键字不识别
     */
    private String spellWhere(List<Field> fields) {
        //没有需要查询的条件时
        if (fields == null) {
            // null means no filter. An empty list also ends as "" through the size check below.
            return "";
        }
        List<String> wheres = new ArrayList<>();
        fields.forEach(f -> {
            // Each condition depends on db_type. Unknown types add no condition.
            switch (f.getDb_type()) {
                case "number":
                    // A non-empty db_regex means an exact match. Otherwise the inclusive range
                    // db_min..db_max is used, e.g. max 10, min 1 gives "x" <= 10 and "x" >= 1.
                    if (!"".equals(f.getDb_regex()) && f.getDb_regex() != null) {
                        wheres.add(quoteName(f.getDb_name()) + " = " + numberLiteral(f.getDb_regex()));
                    } else {
                        wheres.add(quoteName(f.getDb_name()) + " <= " + numberLiteral(f.getDb_max()) + " and " + quoteName(f.getDb_name()) + " >= " + numberLiteral(f.getDb_min()));
                    }
                    break;
                case "text":
                    // A case-insensitive substring match. Example: abc gives lower("x") like
                    // lower('%abc%'). text, clob and string share this form.
                    wheres.add("lower(" + quoteName(f.getDb_name()) + ") like lower('%" + escapeLiteral(f.getDb_regex()) + "%')");
                    break;
                case "clob":
                    wheres.add("lower(" + quoteName(f.getDb_name()) + ") like lower('%" + escapeLiteral(f.getDb_regex()) + "%')");
                    break;
                case "string":
                    wheres.add("lower(" + quoteName(f.getDb_name()) + ") like lower('%" + escapeLiteral(f.getDb_regex()) + "%')");
                    break;
                case "boolean":
                    wheres.add(quoteName(f.getDb_name()) + "=" + booleanLiteral(f.getDb_regex()));
                    break;
                default:
                    break;
            }
        });
        // The conditions are joined with and, behind a leading space so the result can be appended
        // straight after the table name.
        if (wheres.size() != 0) {
            return " where " + UniversalUtil.spellArgs(wheres, " and ");
        } else {
            return "";
        }
    }
    /**
     * 拼装sql查询语句，拼装查询顺序，sequence为true为正序。拼装中使用双引号防止关键字不识别
     */
    private String spellOrderBy(Table table, int orderBy, boolean sequence) {
        // orderBy is a 1-based position in table.getFields(), and relation fields are counted too.
        // 0 or a value past the end throws IndexOutOfBoundsException.
        String order = " order by \"" + table.getFields().get(orderBy - 1).getDb_name() + "\"";
        if (sequence) {
            return order + " asc";
        } else {
            return order + " desc";
        }
    }
    /**
     * 拼装sql插入语句，拼装需要插入的数据，缺失的字段填null，大文本使用引用的形式。拼装中使用双引号防止关键字不识别
     */
    private String spellValues(String sql, Table table, long maxIndex, List<Data> datas) {
        // Result shape: declare argN clob; ... begin argN:='...'; <statement with values>; end;.
        // Clob values are first assigned to PL/SQL variables and then referenced by name in the
        // statement.
        String sql1 = "declare\n";
        String sql2 = "";
        List<String> values = new ArrayList<>();
        for (int i = 0; i < table.getFields().size(); i++) {
            Field field = table.getFields().get(i);
            if (field.isDb_relation()) {
                continue;
            }
            Data data = getDataByKey(datas, field.getDb_name());
            //覆盖index值
            if (i == table.getDb_index() - 1) {
                if (data == null) {
                    data = new Data(field.getDb_name(), maxIndex);
                } else {
                    data.setValue(maxIndex);
                }
            }
            // A column with no matching Data is inserted as null.
            if (data == null) {
                values.add("null");
            } else {
                switch (field.getDb_type()) {
                    case "clob":
                        // The variable name comes from the field position, e.g. field 3 gives
                        // arg3, so names are unique within one statement.
                        sql1 += "arg" + i + " clob;\n";
                        sql2 += "arg" + i + ":='" + escapeLiteral(data.getValue().toString()) + "';\n";
                        values.add("arg" + i);
                        break;
                    case "number":
                        values.add(numberLiteral(data.getValue()));
                        break;
                    case "text":
                        values.add("'" + escapeLiteral(data.getValue().toString()) + "'");
                        break;
                    case "string":
                        values.add("'" + escapeLiteral(data.getValue().toString()) + "'");
                        break;
                    case "boolean":
                        values.add(booleanLiteral(data.getValue()));
                        break;
                    default:
                        break;
                }
            }
        }
        // quoteReplacement keeps any $ or \ in the joined values from being read as group
        // references by replaceAll.
        sql1 += "begin\n"
                + sql2
                + sql.replaceAll("\\$\\{values}", Matcher.quoteReplacement(UniversalUtil.spellArgs(values, ", ")))
                + ";\nend;";
        // With no values, the plain statement is returned with ${values} stripped, not the PL/SQL
        // block.
        if (values.size() != 0) {
            return sql1;
        } else {
            return sql.replaceAll("\\$\\{values}", "");
        }
    }
    /**
     * 拼装sql更新语句，拼装需要更新的具体数据
     */
    private String spellSet(String sql, Table table, List<Data> datas) {
        String sql1 = "declare\n";
        String sql2 = "";
        List<String> sets = new ArrayList<>();
        for (int i = 0; i < table.getFields().size(); i++) {
            //对默认id部分不做处理
            if (i == table.getDb_index() - 1) {
                continue;
            }
            Field field = table.getFields().get(i);
            if (field.isDb_relation()) {
                continue;
            }
            Data data = getDataByKey(datas, field.getDb_name());
            if (data == null) {
                // A field absent from the row is left out of set and keeps its stored value.
                continue;
            }
            switch (field.getDb_type()) {
                case "number":
                    sets.add("\"" + field.getDb_name() + "\" = " + numberLiteral(data.getValue()));
                    break;
                case "text":
                    sets.add("\"" + field.getDb_name() + "\" = '" + escapeLiteral(data.getValue().toString()) + "'");
                    break;
                case "clob":
                    sql1 += "arg" + i + " clob;\n";
                    sql2 += "arg" + i + ":='" + escapeLiteral(data.getValue().toString()) + "';\n";
                    // The clob goes through a PL/SQL variable, as in spellValues, e.g. "body" =
                    // arg4.
                    sets.add("\"" + field.getDb_name() + "\" = arg" + i);
                    break;
                case "string":
                    sets.add("\"" + field.getDb_name() + "\" = '" + escapeLiteral(data.getValue().toString()) + "'");
                    break;
                case "boolean":
                    sets.add("\"" + field.getDb_name() + "\" = " + booleanLiteral(data.getValue()));
                    break;
                default:
                    break;
            }
        }
        sql1 += "begin\n"
                + sql2
                + sql.replaceAll("\\$\\{values}", Matcher.quoteReplacement(UniversalUtil.spellArgs(sets, ", ")))
                + ";\nend;";
        // If nothing is settable, the bare statement is returned with ${values} removed.
        if (sets.size() != 0) {
            return sql1;
        } else {
            return sql.replaceAll("\\$\\{values}", "");
        }
    }
    /**
     * 拼装sql查询语句，用于分页
     */
    private String spellLimit(int pageSize, int page) {
        // Offset is (page-1)*pageSize. Example: page 3, size 10 gives limit 20,10.
        return " limit " + (page - 1) * pageSize + "," + pageSize;
    }
    /**
     * 查询表格的记录总条数
     */
    public long getNumbersOfTable(Table table, List<Field> fields) {
        // Uses the same where as selectList, so the total matches the filter. The unquoted alias
        // count is folded to COUNT by Oracle, which is why the result is read with that key.
        String sql = "select count(*) as count from \"" + table.getDb_name() + "\"" + spellWhere(fields);
        SqlSession session = sqlSessionFactory.openSession();
        logger.debug(sql);
        List<LinkedHashMap<String, Object>> objs;
        try {
            // The session is closed in finally even when the query throws. The parse below only
            // runs on success.
            objs = session.getMapper(BaseMapper.class).superSelect(sql);
        } finally {
            session.close();
        }
        //结果分析
        return Long.parseLong(objs.get(0).get("COUNT").toString());
    }
    /**
     * 查询表格编号最大值
     */
    public long getMaxIndexOfTable(Table table, SqlSession session) throws UsualException {
        InternalCache.getInstance();
        // for update locks the counter row until this session commits or rolls back, so concurrent
        // inserts into the same table wait here. This must run in the caller's transaction
        // session.
        String sql = "select \"db_id\" as \"max\" from \"db_count\" where \"db_name\" = '" + escapeLiteral(table.getDb_name()) + "' for update";
        logger.debug(sql);
        List<LinkedHashMap<String, Object>> objs = session.getMapper(BaseMapper.class).superSelect(sql);
        // With no counter row yet, one is created holding 0 and 0 is returned, so the first
        // inserted id is 1.
        if (objs.isEmpty() || objs.get(0) == null) {
            String sql2 = "insert into \"db_count\"(\"db_name\", \"db_id\") values('" + escapeLiteral(table.getDb_name()) + "', 0)";
            session.getMapper(BaseMapper.class).superSelect(sql2);
            return 0;
        } else {
            // The quoted alias keeps the lower-case key max.
            return Long.parseLong(objs.get(0).get("max").toString());
        }
    }
    /**
     * query select语句进行查询，使用双重where进行分页
     */
    public List<List<Data>> selectList(Table table, int pageSize, int page, int orderBy, boolean sequence, List<Field> fields) {
        // Oracle ROWNUM paging. The inner query filters and sorts, b numbers the rows, t keeps rn
        // <= page*pageSize and tt keeps rn > (page-1)*pageSize. Example: page 2, size 10 gives
        // rows 11..20. The outer select lists only field columns, dropping rn.
        String sql = "select " + spellField(table, "a")
                + " from ("
                + "select tt.* from (select t.* from "
                + "(select b.*, ROWNUM as rn from (select " + spellField(table, "") + " from \"" + table.getDb_name() + "\"" + spellWhere(fields) + spellOrderBy(table, orderBy, sequence) + ") b) t"
                + " where t.rn <= " + (page * pageSize) + ") tt where tt.rn > " + (page - 1) * pageSize
                + ") a";
        SqlSession session = sqlSessionFactory.openSession();
        logger.debug(sql);
        List<LinkedHashMap<String, Object>> objs;
        try {
            objs = session.getMapper(BaseMapper.class).superSelect(sql);
        } finally {
            session.close();
        }
        //结果分析
        List<List<Data>> datas = new ArrayList<>();
        // Each row map becomes a Data list in column order, since the maps are LinkedHashMap.
        objs.forEach(obj -> {
            List<Data> data = new ArrayList<>();
            obj.entrySet().iterator().forEachRemaining(entry -> data.add(new Data(entry.getKey(), entry.getValue())));
            datas.add(data);
        });
        return datas;
    }

    /**
     * 数据插入
     */
    public int insertList(Table table, List<List<Data>> datas) throws UsualException {
        //启动事务
        SqlSession session = sqlSessionFactory.openSession();
        // The counter read, every insert and the counter update all share this one session, so
        // they commit or roll back together.
        int count = 0;
        try {
            // Called first so the counter row stays locked for the whole batch.
            long maxIndex = getMaxIndexOfTable(table, session);
            for (int i=0; i<datas.size(); i++) {
                String sql1 = "insert into \"" + table.getDb_name() + "\"(" + spellField(table, "") + ") values(${values})";
                // Row i gets id maxIndex+i+1. Example: maxIndex 10 and three rows give ids 11, 12
                // and 13.
                String sql = spellValues(sql1, table, maxIndex + i + 1, datas.get(i));
                logger.debug(sql);
                session.getMapper(BaseMapper.class).superSelect(sql);
                count++;
            }
            //更新最大值
            String sql = "update \"db_count\" set \"db_id\" = " + (maxIndex+count) + " where \"db_name\" = '" + escapeLiteral(table.getDb_name()) + "'";
            // The counter becomes maxIndex+count, 13 in the example above, so the next batch
            // starts at 14.
            session.getMapper(BaseMapper.class).superSelect(sql);
            //提交事务
            session.commit();
        } catch (RuntimeException e) {
            // Forced rollback undoes every row in the batch, then the exception propagates to the
            // caller.
            session.rollback(true);
            throw e;
        } finally {
            session.close();
        }
        // On success this equals datas.size().
        return count;
    }
    /**
     * 更新数据，通过id作为约束条件
     */
    public int updateList(Table table, List<List<Data>> datas) {
        SqlSession session = sqlSessionFactory.openSession();
        int count = 0;
        try {
            for (int i=0; i<datas.size(); i++) {
                // The first Data of each row must be the id column. Its value is parsed as a long,
                // so a non-integer throws and rolls back the whole batch.
                String indexName = datas.get(i).get(0).getKey();
                long index = Long.parseLong(datas.get(i).get(0).getValue().toString());
                // The id goes in as a parsed long and its column name is quoted, so neither can
                // break the statement.
                String sql1 = "update \"" + table.getDb_name() + "\" set ${values} where " + quoteName(indexName) + "=" + index;
                // ${values} is filled with the set list, or stripped when the row has nothing to
                // change.
                String sql = spellSet(sql1, table, datas.get(i));
                logger.debug(sql);
                session.getMapper(BaseMapper.class).superSelect(sql);
                count++;
            }
            //提交事务
            session.commit();
        } catch (RuntimeException e) {
            session.rollback(true);
            throw e;
        } finally {
            session.close();
        }
        return count;
    }

    /**
     * 删除数据，通过id作为约束条件
     */
    public int deleteList(Table table, List<List<Data>> datas) {
        SqlSession session = sqlSessionFactory.openSession();
        int count = 0;
        try {
            for (int i=0; i<datas.size(); i++) {
                String indexName = datas.get(i).get(0).getKey();
                // As in updateList, the first Data of each row names and holds the id used in the
                // where clause.
                long index = Long.parseLong(datas.get(i).get(0).getValue().toString());
                String sql = "delete from \"" + table.getDb_name() + "\" where " + quoteName(indexName) + "=" + index;
                logger.debug(sql);
                session.getMapper(BaseMapper.class).superSelect(sql);
                count++;
            }
            //提交事务
            session.commit();
        } catch (RuntimeException e) {
            session.rollback(true);
            throw e;
        } finally {
            session.close();
        }
        return count;
    }
    /**
     * 外键关联处理，获取关联
     */
    @SuppressWarnings("rawtypes")
    public Map selectOption(Option option) {
        SqlSession session = sqlSessionFactory.openSession();
        String sql = "";
        // Base options come from "base_option" keyed by the option's name. Otherwise two columns
        // of the related table are read, ordered by its "id" column.
        if (option.isDb_base()) {
            //基础表取值
            sql = "select \"base_value\", \"base_view\" from \"base_option\" where \"base_name\" = '" + escapeLiteral(option.getDb_name()) + "'";
        } else {
            //其它表取值
            sql = "select \"" + option.getField_index().getDb_name() + "\", \"" + option.getField_value().getDb_name() + "\" from \"" + option.getTable().getDb_name() + "\" order by \"id\"";
        }
        logger.debug(sql);
        List<LinkedHashMap<String, Object>> objs;
        try {
            objs = session.getMapper(BaseMapper.class).superSelect(sql);
        } finally {
            session.close();
        }
        //结果分析
        @SuppressWarnings({ "unchecked" })
        Map response = new HashMap<>();
        objs.forEach(obj -> {
            // The first selected column is the key and the second is the value. HashMap keeps the
            // last value for a duplicate key and does not keep row order.
            response.put(obj.values().toArray()[0], obj.values().toArray()[1]);
        });
        return response;
    }
}
