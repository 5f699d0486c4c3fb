/*
 * Checks that DownloadInfoParser reads a JSON stream into a DownloadInfo, taking only the keys it
 * knows and leaving the others null.
 */
package com.vellevio.android.afwprovisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class DownloadInfoParserTest {

    /**
     * Wraps the JSON's UTF-8 bytes in an in-memory stream for the parser.
     */
    private static DownloadInfo parse(String json) throws Exception {
        return DownloadInfoParser.parse(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void unknownKeysAreSkippedAndMissingOnesStayNull() throws Exception {
        // Version holds a nested object and an array, which must be skipped whole. The key url
        // differs from Url only by case, so the URL it holds is not taken and stays null.
        DownloadInfo info = parse("{\"Version\":{\"Code\":[1,2]},\"url\":\"lower case\",\"Sha1\":\"a9993e36\"}");

        assertEquals("a9993e36", info.getSha1());
        assertNull(info.getUrl());
    }
}
