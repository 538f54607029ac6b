/*
 * Drives the library end to end. One server on a free port and one JSON client are built once for
 * the whole class. Each test posts to the Select, Insert, Update or Delete path and then checks
 * the effect by reading rows back through Select. Some checks skip HTTP and call the DAO, the
 * cache, the pool factory or universalSelect directly. The server, the client, the database and
 * the DAO and cache singletons are shared by every test, and no test relies on another having run
 * first.
 */
package com.rest.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rest.frame.example.ExampleServer;
import com.rest.frame.model.Data;
import com.rest.frame.model.RestResponse;
import com.rest.frame.service.HikariDataSourceFactory;
import com.rest.frame.service.InternalCache;
import com.rest.frame.service.UniversalDAO;
import com.rest.frame.service.UniversalRestInterface;
import com.sun.net.httpserver.HttpServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.FutureTask;

import javax.sql.DataSource;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

import org.apache.ibatis.session.SqlSession;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each job of the library through the example's server (Jersey, MyBatis, Hikari and the Oracle
 * stand-in with the demo metadata), or from Java where the job is a public call. Tests share one
 * database, so each works on rows it inserted itself, told apart by a word in "name".
 */
public class UniversalRestTest {
    /**
     * Static fields, set once in startExample and shared by every test.
     */
    private static HttpServer server;
    private static Client client;

    @BeforeClass
    public static void startExample() throws Exception {
        // Port 0 lets the system pick a port, so later URLs must read it back from getAddress.
        server = ExampleServer.start(0);
        // The client needs JacksonFeature so readEntity can turn JSON into a RestResponse.
        client = ClientBuilder.newClient().register(JacksonFeature.class);
    }

    @AfterClass
    public static void stopExample() {
        client.close();
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        server.stop(0);
    }

    private static Response post(String path, String json) {
        // Entity.json sends the body as application/json.
        return client.target("http://localhost:" + server.getAddress().getPort()).path(path).request().post(Entity.json(json));
    }

    /**
     * Select sorted by the index field ascending, with the rows whose field contains the word and
     * the other conditions given.
     */
    private static RestResponse select(String table, String field, String word, int page, int pageSize, String conditions) {
        // The text in conditions is pasted right after the first condition. It must therefore be
        // empty or start with a comma, for example ",{...}". The first condition is a string match
        // of word on field.
        Response response = post("Select/" + table, "{\"page\":" + page + ",\"pageSize\":" + pageSize + ",\"orderBy\":1,\"squence\":true,"
                + "\"requests\":[{\"db_name\":\"" + field + "\",\"db_type\":\"string\",\"db_regex\":\"" + word + "\"}" + conditions + "]}");
        // A failing Select fails the test here, so readEntity never has to parse an error body.
        assertEquals(200, response.getStatus());
        return response.readEntity(RestResponse.class);
    }

    private static RestResponse select(String word, int page, int pageSize, String conditions) {
        return select("staff", "name", word, page, pageSize, conditions);
    }

    /**
     * The first Data with the key wins, and the scan is linear.
     */
    private static Object value(List<Data> row, String key) {
        for (Data d : row) {
            if (d.getKey().equals(key)) {
                return d.getValue();
            }
        }
        // A missing key and a stored null both give null, so assertNull cannot tell the two apart.
        return null;
    }

    private static List<Object> column(RestResponse res, String key) {
        List<Object> values = new ArrayList<>();
        // One value per row, in the order the server returned the rows, so list assertions also
        // check the order.
        res.getDatas().forEach(row -> values.add(value(row, key)));
        return values;
    }

    @Test
    public void insertGivesEachRowTheNextIndexFromDbCount() throws Exception {
        // dept's index field has the id 6 but is the first field of its table; its relation field
        // (id 9) is no column and gets no value
        Response response = post("Insert/dept", "{\"datas\":[[{\"key\":\"title\",\"value\":\"index Sales\"}],[{\"key\":\"title\",\"value\":\"index Ops\"}]]}");
        assertEquals(201, response.getStatus());
        // Only rows whose title contains "index" are read, so rows from other tests are left out.
        List<Object> ids = column(select("dept", "title", "index", 1, 10, ""), "id");
        assertEquals(2, ids.size());
        long first = ((Number) ids.get(0)).longValue();
        // Rows in one request get consecutive indexes: if the first gets 5, the second gets 6.
        assertEquals(first + 1, ((Number) ids.get(1)).longValue());
        // A FutureTask can run the post on another thread and be polled with isDone.
        FutureTask<Response> waiting = new FutureTask<>(() -> post("Insert/dept", "{\"datas\":[[{\"key\":\"title\",\"value\":\"index Legal\"}]]}"));
        try (SqlSession session = UniversalDAO.getInstance().getSession()) {
            // The counter read here equals the last index handed out, first + 1.
            assertEquals(first + 1, UniversalDAO.getInstance().getMaxIndexOfTable(InternalCache.getInstance().getTable("dept"), session));
            // another insert waits until the counter read here is released
            new Thread(waiting).start();
            // This check assumes that an insert which is not blocked would answer within 300 ms.
            Thread.sleep(300);
            assertFalse(waiting.isDone());
        }
        // get blocks until the post answers, which happens after the try block has closed the
        // session.
        assertEquals(201, waiting.get().getStatus());
        // The third row by ascending id is "index Legal" with first + 2. So reading the counter
        // under the open session did not use up a number.
        assertEquals(first + 2, ((Number) column(select("dept", "title", "index", 1, 10, ""), "id").get(2)).longValue());

        StringBuilder text = new StringBuilder("it's ");
        // Each append adds 13 characters to the 5 of "it's ". The loop stops at 5 + 13 × 462 =
        // 6011, the first length of at least 6000. The text also holds a quote and line breaks.
        while (text.length() < 6000) {
            text.append("a clob;\nend; ");
        }
        // Line breaks become \n so the string stays valid JSON.
        assertEquals(201, post("Insert/staff", "{\"datas\":[[{\"key\":\"name\",\"value\":\"insert One\"},{\"key\":\"body\",\"value\":\""
                + text.toString().replace("\n", "\\n") + "\"},{\"key\":\"active\",\"value\":true}]]}").getStatus());
        List<Data> row = select("insert", 1, 10, "").getDatas().get(0);
        // The long value, with its quote and line breaks, comes back exactly as sent.
        assertEquals(text.toString(), value(row, "body"));
        assertEquals(true, value(row, "active"));
        // Fields missing from the insert read back as null.
        assertNull(value(row, "note"));
        assertNull(value(row, "dept"));

        // a row that fails takes the rows before it back and leaves the counter free
        assertEquals(400, post("Insert/staff", "{\"datas\":[[{\"key\":\"name\",\"value\":\"half One\"}],[{\"key\":\"name\",\"value\":\"half Two\"},{\"key\":\"dept\",\"value\":\"x\"}]]}").getStatus());
        // This insert succeeding right away shows the failed request did not leave the counter
        // held.
        assertEquals(201, post("Insert/staff", "{\"datas\":[[{\"key\":\"name\",\"value\":\"half Three\"}]]}").getStatus());
        // Only "half Three" exists, so "half One" was taken back with the failed request.
        assertEquals(Arrays.asList("half Three"), column(select("half", 1, 10, ""), "name"));
    }

    @Test
    public void selectNarrowsByEachConditionKind() {
        // Three rows, with dept 10, 20 and 30 and active true, false and true.
        assertEquals(201, post("Insert/staff", "{\"datas\":["
                + "[{\"key\":\"name\",\"value\":\"cond Alpha\"},{\"key\":\"note\",\"value\":\"Red apple\"},{\"key\":\"body\",\"value\":\"CLOB one\"},{\"key\":\"active\",\"value\":true},{\"key\":\"dept\",\"value\":10}],"
                + "[{\"key\":\"name\",\"value\":\"cond Beta\"},{\"key\":\"note\",\"value\":\"green\"},{\"key\":\"body\",\"value\":\"other\"},{\"key\":\"active\",\"value\":false},{\"key\":\"dept\",\"value\":20}],"
                + "[{\"key\":\"name\",\"value\":\"cond Gamma\"},{\"key\":\"note\",\"value\":\"dark red\"},{\"key\":\"body\",\"value\":\"a clob\"},{\"key\":\"active\",\"value\":true},{\"key\":\"dept\",\"value\":30}]]}").getStatus());
        // "COND" matches "cond …", so the string condition ignores case. The total counts all
        // three rows.
        RestResponse all = select("COND", 1, 10, "");
        assertEquals(3, all.getTotal());
        // The response names the table it read from.
        assertEquals("staff", all.getTable().getDb_name());
        assertEquals(Arrays.asList("cond Alpha", "cond Beta", "cond Gamma"), column(all, "name"));
        // Its before drops the incoming empty request and returns a request of its own. That shows
        // the select runs on what before returns.
        UniversalRestInterface other = new UniversalRestInterface() {
            @Override
            public RestResponse before(RestResponse request, String tableName, String operation) {
                RestResponse own = new RestResponse();
                own.setPage(1);
                own.setPageSize(10);
                own.setOrderBy(1);
                own.setSquence(true);
                // Reuses the conditions that the earlier response carried back.
                own.setRequests(all.getRequests());
                return own;
            }

            @Override
            public void after(RestResponse response, String tableName, String operation) {
            }
        };
        // A direct Java call with no HTTP, so getEntity is the RestResponse object itself, not
        // JSON.
        Response own = other.universalSelect("staff", new RestResponse());
        assertEquals(200, own.getStatus());
        assertEquals(column(all, "name"), column((RestResponse) own.getEntity(), "name"));
        // The range 15 to 25 matches only dept 20.
        assertEquals(Arrays.asList("cond Beta"), column(select("cond", 1, 10, ",{\"db_name\":\"dept\",\"db_type\":\"number\",\"db_min\":15,\"db_max\":25}"), "name"));
        // Inside the range 0 to 99, the match on "20" still narrows the rows to dept 20.
        assertEquals(Arrays.asList("cond Beta"), column(select("cond", 1, 10, ",{\"db_name\":\"dept\",\"db_type\":\"number\",\"db_regex\":\"20\",\"db_min\":0,\"db_max\":99}"), "name"));
        // "RED" matches "Red apple" and "dark red", so text matching also ignores case.
        assertEquals(Arrays.asList("cond Alpha", "cond Gamma"), column(select("cond", 1, 10, ",{\"db_name\":\"note\",\"db_type\":\"text\",\"db_regex\":\"RED\"}"), "name"));
        // Clob matching ignores case too: "Clob" matches "CLOB one" and "a clob".
        assertEquals(Arrays.asList("cond Alpha", "cond Gamma"), column(select("cond", 1, 10, ",{\"db_name\":\"body\",\"db_type\":\"clob\",\"db_regex\":\"Clob\"}"), "name"));
        RestResponse inactive = select("cond", 1, 10, ",{\"db_name\":\"active\",\"db_type\":\"boolean\",\"db_regex\":\"false\"}");
        // The boolean is given as the string "false" and matches the one inactive row.
        assertEquals(1, inactive.getTotal());
        assertEquals(Arrays.asList("cond Beta"), column(inactive, "name"));
    }

    @Test
    public void selectGivesTheAskedPageAndTheWholeTotal() {
        assertEquals(201, post("Insert/staff", "{\"datas\":[[{\"key\":\"name\",\"value\":\"page A\"}],[{\"key\":\"name\",\"value\":\"page B\"}],[{\"key\":\"name\",\"value\":\"page C\"}]]}").getStatus());
        // Page 2 of size 2 covers row 3 only. The total counts every match, not just the rows on
        // this page.
        RestResponse second = select("page", 2, 2, "");
        assertEquals(3, second.getTotal());
        assertEquals(Arrays.asList("page C"), column(second, "name"));
        // orderBy 2 sorts on staff's second field, and squence false makes the order C, B, A. Page
        // 2 then holds A.
        Response byName = post("Select/staff", "{\"page\":2,\"pageSize\":2,\"orderBy\":2,\"squence\":false,\"requests\":[{\"db_name\":\"name\",\"db_type\":\"string\",\"db_regex\":\"page\"}]}");
        assertEquals(Arrays.asList("page A"), column(byName.readEntity(RestResponse.class), "name"));
    }

    @Test
    public void updateSetsTheGivenFieldsOfTheRowItsFirstKeyPicks() {
        assertEquals(201, post("Insert/staff", "{\"datas\":[[{\"key\":\"name\",\"value\":\"update Old\"},{\"key\":\"note\",\"value\":\"kept\"}],[{\"key\":\"name\",\"value\":\"update Other\"}]]}").getStatus());
        // The index field comes first in each row, so the first entry of the first row is its id.
        Object id = select("update Old", 1, 10, "").getDatas().get(0).get(0).getValue();
        assertEquals(201, post("Update/staff", "{\"datas\":[[{\"key\":\"id\",\"value\":" + id + "},{\"key\":\"name\",\"value\":\"update New\"},{\"key\":\"body\",\"value\":\"it's new\"}]]}").getStatus());
        List<Data> row = select("update New", 1, 10, "").getDatas().get(0);
        assertEquals(id, value(row, "id"));
        // Fields not named in the update keep their values.
        assertEquals("kept", value(row, "note"));
        assertEquals("it's new", value(row, "body"));
        // Only the row picked by the first key changed; "update Other" is untouched.
        assertEquals(Arrays.asList("update New", "update Other"), column(select("update", 1, 10, ""), "name"));

        // a failed row takes the rows before it back and frees their locks
        assertEquals(400, post("Update/staff", "{\"datas\":[[{\"key\":\"id\",\"value\":" + id + "},{\"key\":\"name\",\"value\":\"update Lost\"}],[{\"key\":\"id\",\"value\":\"x\"}]]}").getStatus());
        // This update succeeding right away shows the failed request gave the row's lock back.
        assertEquals(201, post("Update/staff", "{\"datas\":[[{\"key\":\"id\",\"value\":" + id + "},{\"key\":\"note\",\"value\":\"again\"}]]}").getStatus());
        // The name is still "update New", so the first row's change was undone.
        assertEquals(Arrays.asList("update New", "update Other"), column(select("update", 1, 10, ""), "name"));
    }

    @Test
    public void deleteRemovesTheRowItsFirstKeyPicks() {
        assertEquals(201, post("Insert/staff", "{\"datas\":[[{\"key\":\"name\",\"value\":\"delete Gone\"}],[{\"key\":\"name\",\"value\":\"delete Stays\"}]]}").getStatus());
        Object id = select("delete Gone", 1, 10, "").getDatas().get(0).get(0).getValue();
        // Delete answers 201, the same as Insert and Update.
        assertEquals(201, post("Delete/staff", "{\"datas\":[[{\"key\":\"id\",\"value\":" + id + "}]]}").getStatus());
        assertEquals(Arrays.asList("delete Stays"), column(select("delete", 1, 10, ""), "name"));
        Object stays = select("delete Stays", 1, 10, "").getDatas().get(0).get(0).getValue();
        // The second row fails, and the first row's delete is undone with it.
        assertEquals(400, post("Delete/staff", "{\"datas\":[[{\"key\":\"id\",\"value\":" + stays + "}],[{\"key\":\"id\",\"value\":\"x\"}]]}").getStatus());
        // The row is still there after the failed request, so this delete succeeds.
        assertEquals(201, post("Delete/staff", "{\"datas\":[[{\"key\":\"id\",\"value\":" + stays + "}]]}").getStatus());
        // A total of 0 shows both rows are gone.
        assertEquals(0, select("delete", 1, 10, "").getTotal());
    }

    @Test
    public void preflightAllowsAnyOriginOnEachPath() {
        for (String path : new String[] {"Select", "Insert", "Update", "Delete"}) {
            // An OPTIONS request carries no body.
            Response response = client.target("http://localhost:" + server.getAddress().getPort()).path(path + "/staff").request().options();
            // Every path answers 204 with the same CORS headers.
            assertEquals(204, response.getStatus());
            assertEquals("*", response.getHeaderString("Access-Control-Allow-Origin"));
            assertEquals("content-type", response.getHeaderString("Access-Control-Allow-Headers"));
        }
    }

    @Test
    public void errorsAnswer400Or403() {
        Response unknown = post("Select/nosuch", "{\"page\":1,\"pageSize\":10,\"orderBy\":1,\"squence\":true}");
        assertEquals(400, unknown.getStatus());
        // An unknown table gives 400, with the table name inside a JSON message.
        assertEquals("{\"message\":\"数据库表[ nosuch ]不存在\"}", unknown.readEntity(String.class));
        // the example's before() hands back the request, so a null body makes it return null
        for (String path : new String[] {"Insert", "Update", "Delete"}) {
            // "null" is a JSON body that parses to a null request.
            Response stopped = post(path + "/staff", "null");
            assertEquals(400, stopped.getStatus());
            assertEquals("{\"message\":\"无需变更的操作\"}", stopped.readEntity(String.class));
        }
        // more failed selects than the pool has connections
        for (int i = 0; i < 11; i++) {
            // Each select names a column that does not exist and fails. Each must still give its
            // connection back to the pool.
            assertEquals(400, post("Select/staff", "{\"page\":1,\"pageSize\":10,\"orderBy\":1,\"squence\":true,\"requests\":[{\"db_name\":\"nosuch\",\"db_type\":\"string\",\"db_regex\":\"x\"}]}").getStatus());
        }
        // This select succeeds only if the failed ones gave their connections back. Its empty word
        // puts no limit on the names.
        select("", 1, 1, "");
        Response forbidden = post("Select/abc1", "{}");
        assertEquals(403, forbidden.getStatus());
        // Unlike the 400 answers, the 403 has an empty body.
        assertEquals("", forbidden.readEntity(String.class));
    }

    @Test
    public void selectOptionMapsValuesToViews() throws Exception {
        UniversalDAO dao = UniversalDAO.getInstance();
        Map<Object, Object> base = new HashMap<>();
        base.put("1", "low");
        base.put("2", "high");
        // Option 1 maps the string keys "1" and "2" to their views.
        assertEquals(base, dao.selectOption(InternalCache.getInstance().getOption(1L)));
        assertEquals(201, post("Insert/dept", "{\"datas\":[[{\"key\":\"title\",\"value\":\"Legal\"}]]}").getStatus());
        // Option 2 reads dept's rows when called, so a title inserted just now is among its
        // values.
        assertTrue(dao.selectOption(InternalCache.getInstance().getOption(2L)).containsValue("Legal"));
    }

    @Test
    public void cacheResolvesOptionsAndReloadsAfterClose() throws Exception {
        InternalCache cache = InternalCache.getInstance();
        // staff holds fields 1 to 5 and 8. Ids 6 and 7 belong to dept, as the next lines show for
        // field 7.
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L, 5L, 8L), Arrays.asList(cache.getTable("staff").getFields().stream().map(f -> f.getDb_id()).toArray()));
        assertEquals("title", cache.getField(7L).getDb_name());
        assertEquals("dept", cache.getOption(2L).getTable().getDb_name());
        assertEquals("id", cache.getOption(2L).getField_index().getDb_name());
        assertEquals("title", cache.getOption(2L).getField_value().getDb_name());
        // Writes a table row straight into the metadata, without going through the cache.
        try (SqlSession session = UniversalDAO.getInstance().getSession();
                PreparedStatement insert = session.getConnection().prepareStatement(
                        "insert into \"db_table\"(\"db_id\", \"db_name\", \"db_index\") values(?, ?, ?)")) {
            insert.setLong(1, 90);
            insert.setString(2, "added");
            insert.setInt(3, 1);
            insert.executeUpdate();
            // Committed so the cache can read the row after it reloads.
            session.getConnection().commit();
        }
        // The cache that is already loaded does not see the new table.
        assertNull(InternalCache.getInstance().getTable("added"));
        InternalCache.close();
        // After close, getInstance gives a cache that does find the added table.
        assertNotNull(InternalCache.getInstance().getTable("added"));
    }

    @Test
    public void hikariFactoryBuildsThePoolOrGivesNull() throws Exception {
        // Properties named as Hikari's settings, with a pool of at most 2 connections.
        Properties properties = new Properties();
        properties.setProperty("driverClassName", "standin.OracleStandInDriver");
        properties.setProperty("jdbcUrl", "jdbc:oracle-stand-in:mem:demo;DB_CLOSE_DELAY=-1");
        properties.setProperty("username", "rest");
        properties.setProperty("password", "rest");
        properties.setProperty("maximumPoolSize", "2");
        HikariDataSourceFactory factory = new HikariDataSourceFactory();
        factory.setProperties(properties);
        DataSource pool = factory.getDataSource();
        try (Connection connection = pool.getConnection()) {
            assertTrue(connection.isValid(1));
        }
        ((AutoCloseable) pool).close();
        properties.setProperty("maximumPoolSize", "many");
        // A pool size that is not a number makes getDataSource return null instead of throwing.
        assertNull(factory.getDataSource());
    }
}
