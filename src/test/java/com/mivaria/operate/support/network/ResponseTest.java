/*
 * Checks how Response.toResult turns an HTTP status and a JSON body into an AlResult. A 200 with a
 * body yields success, carrying the message and the nested "result" object as data. A non-200
 * status or a missing body yields failure, carrying the body's code, or 188 when no code can be
 * read.
 */
package com.mivaria.operate.support.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.network.toolbox.JSONModel;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResponseTest {

    @Before
    public void setUp() {
        // Set before each test so that code reading AlContext.appContext finds the Robolectric
        // application.
        AlContext.appContext = RuntimeEnvironment.getApplication();
    }

    @Test
    public void toResultParsesNestedResultOnSuccess() throws Exception {
        AlResult<JSONModel> result = Response.toResult(200,
                new JSONObject("{\"message\":\"m\",\"result\":{\"id\":7}}"), JSONModel.class);
        assertTrue(result.success());
        assertEquals(0, result.code()); // a missing code reads as 0
        assertEquals("m", result.message());
        // The data is a JSONModel built from the nested "result" object, not from the whole body.
        assertEquals(7, result.data().json().getInt("id"));
    }

    @Test
    public void toResultFailureBranches() throws Exception {
        AlResult<JSONModel> withCode = Response.toResult(500,
                new JSONObject("{\"code\":42,\"message\":\"down\"}"), JSONModel.class);
        assertFalse(withCode.success());
        assertEquals(42, withCode.code());
        assertEquals("down", withCode.message());

        // A JSON null under "code" counts as no code, giving the same 188 as a missing body.
        AlResult<JSONModel> nullCode = Response.toResult(500, new JSONObject("{\"code\":null}"), JSONModel.class);
        assertEquals(188, nullCode.code());

        AlResult<JSONModel> noJson = Response.toResult(200, null, JSONModel.class);
        assertFalse(noJson.success());
        assertEquals(188, noJson.code());
    }
}
