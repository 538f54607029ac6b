/*
 * Creates the database tables and demo data through the DAO's pooled session, then serves a
 * resource that passes requests through unchanged, using Jersey on the JDK's built-in HTTP server
 * at localhost. start returns the running server, so a caller such as the tests can read the bound
 * port and stop it later. main only picks the port and prints where the server listens.
 */
package com.rest.frame.example;

import com.rest.frame.model.RestResponse;
import com.rest.frame.service.ExceptionMapperSupport;
import com.rest.frame.service.UniversalDAO;
import com.rest.frame.service.UniversalRest;
import com.sun.net.httpserver.HttpServer;

import java.net.URI;

import javax.ws.rs.Path;

import org.apache.ibatis.io.Resources;
import org.apache.ibatis.jdbc.ScriptRunner;
import org.apache.ibatis.session.SqlSession;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;

/**
 * 示例：在Jersey的JDK HTTP服务器上提供UniversalRest，数据库为stubs/中的Oracle替身
 * <p>用法：ExampleServer [端口]，默认8080
 */
public class ExampleServer {

    /**
     * 调用方的资源类：before原样返回请求，after不做处理
     */
    @Path("/")
    public static class ExampleResource implements UniversalRest {
        @Override
        public RestResponse before(RestResponse requests, String tableName, String method) {
            // Because the request comes back unchanged, the client's posted body is what the
            // operation runs on.
            return requests;
        }

        @Override
        public void after(RestResponse requests, String tableName, String method) {
        }
    }

    /**
     * 建立元数据表和示例数据，在localhost上启动服务；端口为0时由系统分配
     */
    public static HttpServer start(int port) throws Exception {
        // try-with-resources closes the session once both scripts have run, which gives its
        // connection back.
        try (SqlSession session = UniversalDAO.getInstance().getSession()) {
            ScriptRunner runner = new ScriptRunner(session.getConnection());
            // A null log writer keeps ScriptRunner from echoing each statement to standard output.
            runner.setLogWriter(null);
            // Both scripts run again on every start, and schema.sql always runs before demo.sql.
            runner.runScript(Resources.getResourceAsReader("schema.sql"));
            runner.runScript(Resources.getResourceAsReader("demo.sql"));
        }
        // JacksonFeature lets Jersey read and write JSON bodies as RestResponse. The exception
        // mapper class is registered as a provider next to the resource.
        ResourceConfig config = new ResourceConfig(ExampleResource.class, ExceptionMapperSupport.class, JacksonFeature.class);
        // Port 0 makes the operating system pick a free port. The factory starts the server before
        // returning it.
        return JdkHttpServerFactory.createHttpServer(URI.create("http://localhost:" + port + "/"), config);
    }

    public static void main(String[] args) throws Exception {
        // A port argument that is not a number makes parseInt throw NumberFormatException.
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        // Prints the bound port rather than the argument, so a 0 shows as the real port.
        System.out.println("Serving on http://localhost:" + server.getAddress().getPort() + "/");
    }
}
