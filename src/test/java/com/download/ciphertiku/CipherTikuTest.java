/*
 * Checks that CipherTiku.crypt is its own inverse: coding changes the bytes, and coding them again
 * restores the original.
 */
package com.download.ciphertiku;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CipherTikuTest {

    @Test
    public void cryptTwiceGivesTheInputBack() throws Exception {
        byte[] plain = "{\"name\":\"数学\"}".getBytes("UTF-8");
        byte[] coded = CipherTiku.crypt(plain);
        assertFalse(Arrays.equals(plain, coded));
        assertArrayEquals(plain, CipherTiku.crypt(coded, 0, coded.length));
        // The String overload, called with true and then with false, gives back the original text.
        assertEquals("课本", CipherTiku.crypt(CipherTiku.crypt("课本", true), false));
    }
}
