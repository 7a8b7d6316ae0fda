package com.lanviza.view.helpers;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.lanviza.text.TextProviderFactory;
import com.lanviza.util.constants.TextKeys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalizedStringsTest {

    /** The form's saved fields: load is "" when nothing is saved, gives back what was saved, and "" again after remove. */
    @Test
    public void savesLoadsAndRemovesFormFields() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("", LocalizedStrings.load(context, TextKeys.SESSION_TOKEN));

        LocalizedStrings.save(context, TextKeys.SESSION_TOKEN, "tok-1");
        LocalizedStrings.save(context, TextKeys.EMAIL, "a@b.c");
        assertEquals("tok-1", LocalizedStrings.load(context, TextKeys.SESSION_TOKEN));
        assertEquals("a@b.c", LocalizedStrings.getString(context, TextKeys.EMAIL, "x"));

        LocalizedStrings.remove(context, TextKeys.SESSION_TOKEN);
        assertEquals("", LocalizedStrings.load(context, TextKeys.SESSION_TOKEN));
        assertEquals("Sending", LocalizedStrings.getString(context, TextKeys.SENDING_FEEDBACK_TITLE, "Sending"));
    }

    /** A text shows in English unless the app's table has its own wording for it. */
    @Test
    public void textProviderUsesTheTableElseEnglish() {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(TextProviderFactory.PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString("Yes", "Ja").commit();

        assertEquals("Ja", TextProviderFactory.create(context).getText("Yes"));
        assertEquals("No", TextProviderFactory.create(context).getText("No"));
    }
}
