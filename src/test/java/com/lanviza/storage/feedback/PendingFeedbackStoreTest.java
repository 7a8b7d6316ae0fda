package com.lanviza.storage.feedback;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanviza.utils.io.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashMap;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class PendingFeedbackStoreTest {

    /** A failed send is kept with its fields and screenshot, counted for its session only, and gone once removed. */
    @Test
    public void keepsCountsPerSessionAndRemoves() throws Exception {
        String session = "s-" + UUID.randomUUID();
        HashMap<String, String> fields = new HashMap<String, String>();
        fields.put("text", "It crashed");
        byte[] png = {(byte) 0x89, 'P', 'N', 'G'};

        PendingFeedbackStore.PendingUpload first = PendingFeedbackStore.store(fields, png, session);
        PendingFeedbackStore.PendingUpload second = PendingFeedbackStore.store(fields, null, session);
        assertEquals(2, PendingFeedbackStore.count(session));
        assertEquals(0, PendingFeedbackStore.count("other-" + session));

        File dir = PendingFeedbackStore.getDirectory();
        int found = 0;
        for (String name : dir.list()) {
            if (name.startsWith(session + ".") && name.endsWith(".png")) {
                assertArrayEquals(png, FileUtil.readBytes(new File(dir, name)));
                String fieldsPath = new File(dir, name.replace(".png", ".fields")).getPath();
                assertEquals(fields, FileUtil.readObject(fieldsPath));
                found++;
            }
        }
        assertEquals(1, found);

        first.remove();
        assertEquals(1, PendingFeedbackStore.count(session));
        second.remove();
        assertEquals(0, PendingFeedbackStore.count(session));
    }
}
