/*
 * Checks GsonUtil under Robolectric: json2Bean returns null instead of throwing for null, empty,
 * truncated, wrongly shaped or wrongly typed JSON, and maps good JSON onto VersionModel's getters.
 * A list written by jsonCreate and read back by json2List keeps its values and order.
 */
package com.brasavia.lib_common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.brasavia.lib_common.version.VersionModel;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * GsonUtil: bad input gives null instead of an exception; good input is parsed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GsonUtilTest {

    @Test
    public void json2Bean_badInput_returnsNull() {
        assertNull(GsonUtil.json2Bean(null, VersionModel.class));
        assertNull(GsonUtil.json2Bean("", VersionModel.class));
        // Truncated input ends mid-object, and the call still returns null.
        assertNull(GsonUtil.json2Bean("{\"versionname\":", VersionModel.class));
        // A top-level array where an object is expected also returns null.
        assertNull(GsonUtil.json2Bean("[1,2]", VersionModel.class));
        // Well-formed JSON whose id cannot become an int also gives null.
        assertNull(GsonUtil.json2Bean("{\"id\":\"not a number\"}", VersionModel.class));
    }

    @Test
    public void json2Bean_goodInput_parsed() {
        VersionModel model = GsonUtil.json2Bean(
                "{\"id\":3,\"versioncode\":\"120\",\"versionname\":\"1.2.0\",\"isvalid\":1}", VersionModel.class);
        assertEquals(3, model.getId());
        assertEquals("120", model.getVersioncode());
        assertEquals("1.2.0", model.getVersionname());
        assertEquals(1, model.getIsvalid());

        assertEquals(Arrays.asList("/a.jpg", "/b.jpg"), GsonUtil.json2List(
                GsonUtil.jsonCreate(Arrays.asList("/a.jpg", "/b.jpg")), String.class));
    }
}
