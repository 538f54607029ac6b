/*
 * Exposes generic JSON create, read, update and delete endpoints for any table in the internal
 * table cache; implementors supply only the before and after hooks. Each POST handler passes the
 * body through before and stops with 400 if it returns null. Otherwise it looks the table up by
 * the path name, calls the matching UniversalDAO method, hands the result to after and returns it.
 * Any exception, whether from a hook, the missing-table check or the DAO, becomes a 400 whose body
 * holds a single message entry. Each OPTIONS handler answers the cross-origin preflight for the
 * matching POST path.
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
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import oracle.sql.CLOB;

import org.ehcache.Cache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 定义通配的接口
 */
public interface UniversalRestInterface {
	
	/**
	 * As an interface field it is implicitly static and final, so every implementor logs under
	 * this interface's name.
	 */
	public static final Logger logger = LoggerFactory.getLogger(UniversalRestInterface.class);

	/**
	 * 接口执行方法前的处理方法
	 * 
	 * @param request
	 * @param tableName
	 * @param operation
	 * @return 如果返回null，将不继续向后执行，直接返回用户
	 * @throws UsualException
	 */
	public RestResponse before(RestResponse request, String tableName, String operation) throws UsualException;
	
	/**
	 * 接口执行方法后的处理方法
	 * @param response
	 * @param tableName
	 * @param operation
	 * @throws UsualException
	 */
	public void after(RestResponse response, String tableName, String operation) throws UsualException;
	
	/**
	 * Returns one page of rows plus the total count; the path regex admits only ASCII letters, so
	 * names with digits or underscores never reach this method.
	 */
	@POST
	@Path("/Select/{tableName:[A-Za-z]+}")
	@Consumes("application/json")
	@Produces("application/json")
	public default Response universalSelect(
			@PathParam("tableName") String tableName,
			RestResponse request) {
		
		try {
			
			// The hook's return value, not the original request, drives the query, so before may
			// rewrite paging, ordering or filters.
			RestResponse res = before(request, tableName, "Select");
			
			// A null from before short-circuits with 400 and a fixed JSON string, and no lookup or
			// query runs.
			if(res == null) return Response.status(Status.BAD_REQUEST).entity("{\"message\":\"无需变更的操作\"}").build();
			
			// Both singletons are fetched on each call, since an interface cannot hold instance
			// state.
			InternalCache cache = InternalCache.getInstance();
			UniversalDAO dao = UniversalDAO.getInstance();
			Cache<String, Table> tables = cache.getTables();
			
			// An unknown name raises TableNotExistException, which the catch below turns into a
			// 400 carrying its message.
			UniversalUtil.myAssert(tables.containsKey(tableName), new TableNotExistException(tableName));
			
			Table table = tables.get(tableName);
			
			res.setTable(table);
			
			// The count uses the same filters as the page query, so 95 matching rows with pageSize
			// 10 gives total 95 and 10 returned rows.
			res.setTotal(dao.getNumbersOfTable(table, res.getRequests()));
			
			List<List<Data>> datas = dao.selectList(table, res.getPageSize(), res.getPage(), res.getOrderBy(), res.isSquence(), res.getRequests());
			
			// 将CLOB字段转换为字符串
			datas.forEach((ds)->{
				ds.forEach((d)->{
					// CLOB values are replaced with their string content so the JSON writer gets
					// plain text; other values are left unchanged.
					if(d.getValue() instanceof CLOB) {
						try {
							d.setValue(((CLOB)(d.getValue())).stringValue());
						} catch (SQLException e) {
							// A lambda cannot throw the checked SQLException, so it is wrapped;
							// the outer catch still turns it into a 400.
							throw new IllegalStateException(e);
						}
					}
				});
			});
			
			res.setDatas(datas);

			// after sees the fully populated response, so it can adjust the rows or the total
			// before they are written.
			after(res, tableName, "Select");
			
			logger.debug("查询表[ {} ]总计共 {} 条数据，获取 {} 条", tableName, res.getTotal(), res.getDatas().size());
			
			return Response.status(Status.OK).entity(res).build();
			
		} catch(Exception e) {
			
			// Stack traces print only when debug logging is on; the client gets only the exception
			// message, which can be null.
			if(logger.isDebugEnabled()) e.printStackTrace();
			
			return Response.status(Status.BAD_REQUEST).entity(Collections.singletonMap("message", e.getMessage())).build();
			
		}
		
	}
	
	
	/**
	 * Inserts the rows from the body and echoes the body back with 201.
	 */
	@POST
	@Path("/Insert/{tableName:[A-Za-z]+}")
	@Consumes("application/json")
	@Produces("application/json")
	public default Response universalInsert(
			@PathParam("tableName") String tableName,
			RestResponse request) {
		
		try {
			
			// Unlike Select, the hook's result replaces request, so the inserted rows and the
			// returned body both come from it.
			request = before(request, tableName, "Insert");
			
			if(request == null) return Response.status(Status.BAD_REQUEST).entity("{\"message\":\"无需变更的操作\"}").build();
			
			InternalCache cache = InternalCache.getInstance();
			UniversalDAO dao = UniversalDAO.getInstance();
			Cache<String, Table> tables = cache.getTables();
			
			UniversalUtil.myAssert(tables.containsKey(tableName), new TableNotExistException(tableName));
			
			Table table = tables.get(tableName);
			
			// change is only logged; the response body does not include it.
			int change = dao.insertList(table, request.getDatas());
			
			after(request, tableName, "Insert");
			
			logger.debug("插入表[ {} ]总计共 {} 条数据，成功完成 {} 条", tableName, request.getDatas().size(), change);
			
			// The echoed body is the hook-adjusted request, not data read back from the table.
			return Response.status(Status.CREATED).entity(request).build();
			
		} catch(Exception e) {
			
			if(logger.isDebugEnabled()) e.printStackTrace();
			
			return Response.status(Status.BAD_REQUEST).entity(Collections.singletonMap("message", e.getMessage())).build();
			
		}
		
	}
	
	/**
	 * Updates the rows from the body, using the same hook, lookup and error flow as Insert.
	 */
	@POST
	@Path("/Update/{tableName:[A-Za-z]+}")
	@Consumes("application/json")
	@Produces("application/json")
	public default Response universalUpdate(
			@PathParam("tableName") String tableName,
			RestResponse request) {
		
		try {

			request = before(request, tableName, "Update");
			
			if(request == null) return Response.status(Status.BAD_REQUEST).entity("{\"message\":\"无需变更的操作\"}").build();
			
			InternalCache cache = InternalCache.getInstance();
			UniversalDAO dao = UniversalDAO.getInstance();
			Cache<String, Table> tables = cache.getTables();
			
			UniversalUtil.myAssert(tables.containsKey(tableName), new TableNotExistException(tableName));
			
			Table table = tables.get(tableName);
			
			int change = dao.updateList(table, request.getDatas());
			
			after(request, tableName, "Update");
			
			logger.debug("更新表[ {} ]总计共 {} 条数据，成功完成 {} 条", tableName, request.getDatas().size(), change);
			
			// Returns 201, as Insert does, with the request echoed back.
			return Response.status(Status.CREATED).entity(request).build();
			
		} catch(Exception e) {
			
			if(logger.isDebugEnabled()) e.printStackTrace();
			
			return Response.status(Status.BAD_REQUEST).entity(Collections.singletonMap("message", e.getMessage())).build();
			
		}
		
	}
	
	/**
	 * Deletes the rows listed in the body; the flow matches Update.
	 */
	@POST
	@Path("/Delete/{tableName:[A-Za-z]+}")
	@Consumes("application/json")
	@Produces("application/json")
	public default Response universalDelete(
			@PathParam("tableName") String tableName,
			RestResponse request) {
		
		try {

			request = before(request, tableName, "Delete");

			if(request == null) return Response.status(Status.BAD_REQUEST).entity("{\"message\":\"无需变更的操作\"}").build();
			
			InternalCache cache = InternalCache.getInstance();
			UniversalDAO dao = UniversalDAO.getInstance();
			Cache<String, Table> tables = cache.getTables();
			
			UniversalUtil.myAssert(tables.containsKey(tableName), new TableNotExistException(tableName));
			
			Table table = tables.get(tableName);
			
			// The DAO receives the whole per-row Data lists and decides how rows are matched.
			int change = dao.deleteList(table, request.getDatas());
			
			after(request, tableName, "Delete");
			
			logger.debug("删除表[ {} ]总计共 {} 条数据，成功完成 {} 条", tableName, request.getDatas().size(), change);
			
			return Response.status(Status.CREATED).entity(request).build();
			
		} catch(Exception e) {
			
			if(logger.isDebugEnabled()) e.printStackTrace();
			
			return Response.status(Status.BAD_REQUEST).entity(Collections.singletonMap("message", e.getMessage())).build();
			
		}
		
	}
	
	/**
	 * Answers the browser preflight for the Select path with 204 and no body; PermitAll opens it
	 * to every role.
	 */
	@OPTIONS
	@Path("/Select/{tableName:[A-Za-z]+}")
	@PermitAll
	@Consumes("application/json")
	public default Response universalSelectOption(
			@PathParam("tableName") String tableName) {
		
		// Any origin is allowed, and the content-type header is listed because the JSON POST sends
		// application/json.
		return Response.status(Status.NO_CONTENT)
				.header("Access-Control-Allow-Origin", "*")
				.header("Access-Control-Allow-Headers", "content-type")
				.build();
	
	}
	
	/**
	 * Same preflight reply for the Insert path.
	 */
	@OPTIONS
	@Path("/Insert/{tableName:[A-Za-z]+}")
	@PermitAll
	@Consumes("application/json")
	public default Response universalInsertOption(
			@PathParam("tableName") String tableName) {
		
		return Response.status(Status.NO_CONTENT)
				.header("Access-Control-Allow-Origin", "*")
				.header("Access-Control-Allow-Headers", "content-type")
				.build();
	
	}
	
	/**
	 * Same preflight reply for the Update path.
	 */
	@OPTIONS
	@Path("/Update/{tableName:[A-Za-z]+}")
	@PermitAll
	@Consumes("application/json")
	public default Response universalUpdateOption(
			@PathParam("tableName") String tableName) {
		
		return Response.status(Status.NO_CONTENT)
				.header("Access-Control-Allow-Origin", "*")
				.header("Access-Control-Allow-Headers", "content-type")
				.build();
	
	}
	
	/**
	 * Same preflight reply for the Delete path; the name is never checked against the cache, so
	 * preflight succeeds even for unknown tables.
	 */
	@OPTIONS
	@Path("/Delete/{tableName:[A-Za-z]+}")
	@PermitAll
	@Consumes("application/json")
	public default Response universalDeleteOption(
			@PathParam("tableName") String tableName) {
		
		return Response.status(Status.NO_CONTENT)
				.header("Access-Control-Allow-Origin", "*")
				.header("Access-Control-Allow-Headers", "content-type")
				.build();
	
	}
	
}
