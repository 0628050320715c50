/*
 * Checks that FAQActivity fills its expandable list from the getFAQ reply, in the phone's
 * language. Also checks that, with no server, the screen ends in the unable-to-connect dialog.
 * Each test builds a fresh activity against the ApiServer that ApiTestCase runs, and waits on the
 * main looper until rows appear.
 */
package com.pribezo.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.pribezo.ApiTestCase;
import com.pribezo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FAQActivityTest extends ApiTestCase {

    /**
     * Waits until the list has at least one row, that is, until the reply has been shown; waitFor
     * fails after ten seconds.
     */
    private static ExpandableListView loadedList() throws InterruptedException {
        FAQActivity activity = Robolectric.buildActivity(FAQActivity.class).setup().get();
        ExpandableListView list = activity.findViewById(R.id.faqList);
        waitFor(() -> list.getChildCount() > 0);
        return list;
    }

    /**
     * Child rows without a lblQuestion view, such as an open answer, are skipped, so the list
     * holds only the questions in order.
     */
    private static List<String> questions(ExpandableListView list) {
        List<String> questions = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView question = list.getChildAt(i).findViewById(R.id.lblQuestion);
            if (question != null) {
                questions.add(question.getText().toString());
            }
        }
        return questions;
    }

    @Test
    public void theServersQuestionsAreListedAndATapShowsTheAnswer() throws Exception {
        ExpandableListView list = loadedList();
        assertEquals(List.of("How do I check my balance?", "How do I add minutes?", "What happens when my plan expires?"), questions(list));

        // Tapping flat position 1, the second question, opens it, and its answer row then sits
        // right below at child index 2.
        shadowOf(list).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();

        TextView answer = list.getChildAt(2).findViewById(R.id.lblAnswer);
        assertEquals("Tap Promo Code on the home screen and enter a valid code, or buy a plan from the Buy Plan button.", answer.getText().toString());
    }

    @Test
    @Config(qualifiers = "es")
    public void aSpanishPhoneGetsTheSpanishQuestions() throws Exception {
        // With the es qualifier the first question comes back in Spanish, so the request follows
        // the phone's language.
        assertEquals("¿Cómo reviso mi saldo?", questions(loadedList()).get(0));
    }

    @Test
    public void noServerShowsUnableToConnect() throws Exception {
        // Stopping the server first makes the FAQ call fail to connect.
        server.stop();

        // Building the activity is itself the action, since the FAQ request goes out while the
        // screen starts.
        AlertDialog error = nextDialog(() -> Robolectric.buildActivity(FAQActivity.class).setup());

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dlg_unable_to_connect), shadowOf(error).getMessage().toString());
    }
}
