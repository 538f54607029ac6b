/*
 * Exposes generic JSON endpoints for selecting, inserting, updating and deleting rows of any table
 * known to InternalCache, plus CORS preflight responses for those paths. Implementers supply only
 * before and after, and the default methods run the same sequence: before may replace or veto the
 * request, the table name is checked against the cache, UniversalDAO does the work, and after runs
 * on success. Any exception along that path becomes a 400 response carrying the exception message.
 * The path pattern only admits letters as the table name.
 */
package com.rest.frame.service;

import com.rest.frame.exception.TableNotExistException;
import com.rest.frame.exception.UsualException;
import com.rest.frame.model.Data;
import com.rest.frame.model.RestResponse;
import com.rest.frame.model.Table;
import com.rest.frame.util.UniversalUtil;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import javax.annotation.security.PermitAll;
import javax.ws.rs.Consumes;
import javax.ws.rs.OPTIONS;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import oracle.sql.CLOB;

import org.ehcache.Cache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 统一处理各个表格传输的请求
 * <p>说明：
 * <p>1、如果请求不符合格式将返回400错误
 * <p>2、如果请求符合格式将处理好后返回原输入，除异常以外一律返回两个整形数、数据
 */
public interface UniversalRest {

    /**
     * Interface fields are implicitly public static final, so this one logger is shared by every
     * default method.
     */
    public static Logger logger = LoggerFactory.getLogger(UniversalRest.class);

    /**
     * 接口前的处理
     */
    public RestResponse before(RestResponse requests, String tableName, String method) throws UsualException;

    /**
     * 接口后的处理
     */
    public void after(RestResponse requests, String tableName, String method) throws UsualException;

    /**
     * 动态查询
     */
    @POST
    @Path("/Select/{tableName:[A-Za-z]+}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public default Response universalSelect(@PathParam("tableName") String tableName, RestResponse request) {
        try {
            // before may return a different object, which is then used for the rest of the
            // request. null aborts with 400.
            RestResponse res = before(request, tableName, "Select");
            if (res == null) {
                return Response.status(Status.BAD_REQUEST).entity("{\"message\":\"无需变更的操作\"}").build();
            }
            // Both are singletons, and the DAO builds its factory on the first request that
            // reaches here.
            InternalCache cache = InternalCache.getInstance();
            UniversalDAO dao = UniversalDAO.getInstance();
            Cache<String, Table> tables = cache.getTables();
            // An unknown table name throws TableNotExistException, which the catch below turns
            // into 400.
            UniversalUtil.myAssert(tables.containsKey(tableName), new TableNotExistException(tableName));
            Table table = tables.get(tableName);
            res.setTable(table);
            // The total is counted with the same filters as the page query, so clients can compute
            // the number of pages.
            res.setTotal(dao.getNumbersOfTable(table, res.getRequests()));
            List<List<Data>> datas = dao.selectList(table, res.getPageSize(), res.getPage(), res.getOrderBy(), res.isSquence(), res.getRequests());
            datas.forEach(ds -> {
                ds.forEach(d -> {
                    // CLOB values are converted to String so the response can be serialised. The
                    // SQLException is wrapped because the lambda cannot throw a checked exception,
                    // and the outer catch reports it as 400.
                    if (d.getValue() instanceof CLOB) {
                        try {
                            d.setValue(((CLOB) d.getValue()).stringValue());
                        } catch (SQLException e1) {
                            throw new IllegalStateException(e1);
                        }
                    }
                });
            });
            res.setDatas(datas);
            // after runs only when everything before it succeeded, and it sees the filled datas
            // and total.
            after(res, tableName, "Select");
            logger.debug("查询表[ {} ]总计共 {} 条数据，获取 {} 条", tableName, res.getTotal(), res.getDatas().size());
            return Response.status(Status.OK).entity(res).build();
        } catch (Exception e) {
            if (logger.isDebugEnabled()) {
                e.printStackTrace();
            }
            // Every failure, from hooks, validation or the database, gives 400 with the message.
            // The stack trace is printed only when debug logging is on.
            return Response.status(Status.BAD_REQUEST).entity(Collections.singletonMap("message", e.getMessage())).build();
        }
    }

    /**
     * 动态插入
     */
    @POST
    @Path("/Insert/{tableName:[A-Za-z]+}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public default Response universalInsert(@PathParam("tableName") String tableName, RestResponse request) {
        try {
            RestResponse res = before(request, tableName, "Insert");
            if (res == null) {
                return Response.status(Status.BAD_REQUEST).entity("{\"message\":\"无需变更的操作\"}").build();
            }
            InternalCache cache = InternalCache.getInstance();
            UniversalDAO dao = UniversalDAO.getInstance();
            Cache<String, Table> tables = cache.getTables();
            UniversalUtil.myAssert(tables.containsKey(tableName), new TableNotExistException(tableName));
            //执行插入并获得成功条数
            int change = dao.insertList(tables.get(tableName), res.getDatas());
            after(res, tableName, "Insert");
            logger.debug("插入表[ {} ]总计共 {} 条数据，成功完成 {} 条", tableName, res.getDatas().size(), change);
            // Answers 201 with the (possibly before-modified) request as the body.
            return Response.status(Status.CREATED).entity(res).build();
        } catch (Exception e) {
            if (logger.isDebugEnabled()) {
                e.printStackTrace();
            }
            return Response.status(Status.BAD_REQUEST).entity(Collections.singletonMap("message", e.getMessage())).build();
        }
    }

    /**
     * 动态更新
     */
    @POST
    @Path("/Update/{tableName:[A-Za-z]+}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public default Response universalUpdate(@PathParam("tableName") String tableName, RestResponse request) {
        try {
            RestResponse res = before(request, tableName, "Update");
            if (res == null) {
                return Response.status(Status.BAD_REQUEST).entity("{\"message\":\"无需变更的操作\"}").build();
            }
            InternalCache cache = InternalCache.getInstance();
            UniversalDAO dao = UniversalDAO.getInstance();
            Cache<String, Table> tables = cache.getTables();
            UniversalUtil.myAssert(tables.containsKey(tableName), new TableNotExistException(tableName));

            //执行更新并获得成功条数
            int change = dao.updateList(tables.get(tableName), res.getDatas());
            after(res, tableName, "Update");
            logger.debug("更新表[ {} ]总计共 {} 条数据，成功完成 {} 条", tableName, res.getDatas().size(), change);
            // Also 201, echoing the request.
            return Response.status(Status.CREATED).entity(res).build();
        } catch (Exception e) {
            if (logger.isDebugEnabled()) {
                e.printStackTrace();
            }
            return Response.status(Status.BAD_REQUEST).entity(Collections.singletonMap("message", e.getMessage())).build();
        }
    }

    /**
     * 动态删除
     */
    @POST
    @Path("/Delete/{tableName:[A-Za-z]+}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public default Response universalDelete(@PathParam("tableName") String tableName, RestResponse request) {
        try {
            RestResponse res = before(request, tableName, "Delete");
            if (res == null) {
                return Response.status(Status.BAD_REQUEST).entity("{\"message\":\"无需变更的操作\"}").build();
            }
            InternalCache cache = InternalCache.getInstance();
            UniversalDAO dao = UniversalDAO.getInstance();
            Cache<String, Table> tables = cache.getTables();
            UniversalUtil.myAssert(tables.containsKey(tableName), new TableNotExistException(tableName));
            //执行删除并获得成功条数
            int change = dao.deleteList(tables.get(tableName), res.getDatas());
            after(res, tableName, "Delete");
            logger.debug("删除表[ {} ]总计共 {} 条数据，成功完成 {} 条", tableName, res.getDatas().size(), change);
            return Response.status(Status.CREATED).entity(res).build();
        } catch (Exception e) {
            if (logger.isDebugEnabled()) {
                e.printStackTrace();
            }
            return Response.status(Status.BAD_REQUEST).entity(Collections.singletonMap("message", e.getMessage())).build();
        }
    }

    /**
     * 返回前端options
     */
    @OPTIONS
    @Path("/Select/{tableName:[A-Za-z]+}")
    @PermitAll
    @Consumes(MediaType.APPLICATION_JSON)
    public default Response universalSelectOption(@PathParam("tableName") String tableName) {
        // CORS preflight answer: 204 allowing any origin and the content-type header. It never
        // calls before or after and never touches the database.
        return Response.status(Status.NO_CONTENT).header("Access-Control-Allow-Origin", "*").header("Access-Control-Allow-Headers", "content-type").build();
    }

    /**
     * 返回前端options
     */
    @OPTIONS
    @Path("/Insert/{tableName:[A-Za-z]+}")
    @PermitAll
    @Consumes(MediaType.APPLICATION_JSON)
    public default Response universalInsertOption(@PathParam("tableName") String tableName) {
        // Same preflight answer as for Select, for the Insert path.
        return Response.status(Status.NO_CONTENT).header("Access-Control-Allow-Origin", "*").header("Access-Control-Allow-Headers", "content-type").build();
    }

    /**
     * 返回前端options
     */
    @OPTIONS
    @Path("/Update/{tableName:[A-Za-z]+}")
    @PermitAll
    @Consumes(MediaType.APPLICATION_JSON)
    public default Response universalUpdateOption(@PathParam("tableName") String tableName) {
        // Same preflight answer, for the Update path.
        return Response.status(Status.NO_CONTENT).header("Access-Control-Allow-Origin", "*").header("Access-Control-Allow-Headers", "content-type").build();
    }

    /**
     * 返回前端options
     */
    @OPTIONS
    @Path("/Delete/{tableName:[A-Za-z]+}")
    @PermitAll
    @Consumes(MediaType.APPLICATION_JSON)
    public default Response universalDeleteOption(@PathParam("tableName") String tableName) {
        // Same preflight answer, for the Delete path.
        return Response.status(Status.NO_CONTENT).header("Access-Control-Allow-Origin", "*").header("Access-Control-Allow-Headers", "content-type").build();
    }
}
