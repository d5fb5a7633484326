/*
 * Checks that constructing ActivBoard fills its static m_boardTypes list from resources with
 * exactly one entry, with the expected name and vendor ID. The fields are read by reflection using
 * their names, so renaming them breaks the test.
 */
package com.weltaren.unifiedclientservice;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class ActivBoardTest {

    @Test
    public void boardTypesComeFromTheResources() {
        // The instance is thrown away; only the static list its construction fills is checked.
        new ActivBoard(RuntimeEnvironment.getApplication());
        Vector<?> types = ReflectionHelpers.getStaticField(ActivBoard.class, "m_boardTypes");
        assertEquals(1, types.size());
        assertEquals("ActivBoard Touch", ReflectionHelpers.getField(types.get(0), "name"));
        assertEquals(ActivBoard.Vendor_Id_Promethean, (int) ReflectionHelpers.getField(types.get(0), "vid"));
    }
}
