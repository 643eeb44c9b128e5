/*
 * Robolectric tests of a post's comments as a reader meets them: the comments button on the
 * reader, the comment list that loads page by page, and the comment form with its validation,
 * success and refusal paths. Each test starts from the list activity returned by Phone.firstRun in
 * setUp and opens ReadReviewActivity or PostReviewActivity with intents that carry the post id in
 * the "ID" extra. The tests then wait on views, toasts and started intents, and read what the test
 * site stored through site.comments. The helpers rows, text and type wrap the waiting, the reading
 * of row fields, and the filling and sending of the form.
 */
package agency.aic.wpapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import appcfeenergiescom.wpapp.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import site.SiteServer;

/**
 * The site field is inherited from SiteTest; every test here talks to that site.
 */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest extends SiteTest {
    /**
     * The first-run list screen, kept only as the context for the intents that open the other
     * screens.
     */
    private Activity list;

    /**
     * Runs before each test, so each one starts from a fresh first run against the site.
     */
    @Before
    public void setUp() throws Exception {
        list = Phone.firstRun(site);
    }

    /** The comments of a post, opened as the reader's comments button opens them. */
    private ReadReviewActivity comments(String postId) {
        // Opens the comment list directly with the post id and an isOpen flag of true, skipping
        // the reader screen.
        return Phone.start(ReadReviewActivity.class, new Intent(list, ReadReviewActivity.class).putExtra("ID", postId).putExtra("isOpen", true));
    }

    /**
     * Waits until the adapter holds exactly count comments and at least one row is laid out, and
     * fails the test if that never happens, so a page larger or smaller than expected also fails.
     */
    private static ListView rows(ReadReviewActivity comments, int count) {
        ListView rows = comments.findViewById(R.id.main_content);
        // The child count check matters because callers read getChildAt(0), which is null until a
        // row view exists.
        assertTrue(Phone.waitFor(() -> rows.getAdapter().getCount() == count && rows.getChildCount() > 0));
        return rows;
    }

    /**
     * The cast fails if the id names a view that is not a TextView.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Fills the three form fields, then taps the toolbar's send item. It asserts only that the
     * menu handled the tap, so each caller checks the outcome itself.
     */
    private static void type(Activity form, String name, String email, String comment) {
        ((EditText) form.findViewById(R.id.EditTextName)).setText(name);
        ((EditText) form.findViewById(R.id.EditTextEmail)).setText(email);
        ((EditText) form.findViewById(R.id.EditTextComment)).setText(comment);
        // The condition is already true, so this only gives Phone.waitFor a turn between typing
        // and sending.
        Phone.waitFor(() -> true);
        assertTrue(((Toolbar) form.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.send, 0));
    }

    /**
     * Post 123 has 12 comments: the first page shows 10, newest first, and reaching its last row
     * brings in the other 2.
     */
    @Test
    public void theCommentsButtonListsThePostsCommentsPageByPageAndOpensTheForm() throws Exception {
        ReadPostActivity read = Phone.start(ReadPostActivity.class, new Intent(list, ReadPostActivity.class).putExtra("ID", "123"));
        // The button is waited on because it becomes visible only after the post has loaded.
        assertTrue(Phone.waitFor(() -> read.findViewById(R.id.ButtonSendFeedback).getVisibility() == View.VISIBLE));
        read.findViewById(R.id.ButtonSendFeedback).performClick();
        ReadReviewActivity comments = (ReadReviewActivity) Phone.follow();
        ListView rows = rows(comments, 10);
        View newest = rows.getChildAt(0);
        // In a comment row, titre holds the date line, cat the author and texte the body, which is
        // trimmed before comparing.
        assertEquals("6 avril 2024 à 23:31", text(newest, R.id.titre));
        assertEquals("Nadia", text(newest, R.id.cat));
        assertEquals("Hâte d'y être !", text(newest, R.id.texte).trim());
        ImageView avatar = newest.findViewById(R.id.image);
        // The avatar loads in the background, so the test waits until the row holds a bitmap 96
        // pixels wide.
        assertTrue(Phone.waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 96));
        // Selecting row 9, the last of the first page, triggers the next load; the total then
        // reaches 12.
        rows.setSelection(9);
        rows(comments, 12);

        comments.findViewById(R.id.ButtonSendFeedback).performClick();
        // Only the started intent is checked: it targets PostReviewActivity and keeps the post id.
        Intent form = Phone.nextStarted();
        assertEquals(PostReviewActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("123", form.getStringExtra("ID"));
    }

    /**
     * A reply whose second entry lacks every field but its id still shows the complete entry
     * before it and hides the spinner, so the screen does not stay in its loading state.
     */
    @Test
    public void anAnswerWithABrokenEntryShowsTheCommentsBeforeItAndStopsTheSpinner() throws Exception {
        // The first entry is complete apart from a non-numeric sticky, and it is still listed.
        site.setAnswer("comment/123/", "{\"data\":[{\"id\":\"9\",\"titre\":\"6 avril 2024 à 23:31\",\"texte\":\"Bravo\","
                + "\"image\":\"\",\"cat\":\"Nadia\",\"sticky\":\"nope\",\"maxID\":\"0\"},{\"id\":\"10\"}]}");
        ReadReviewActivity comments = comments("123");
        assertEquals("Nadia", text(rows(comments, 1).getChildAt(0), R.id.cat));
        assertEquals(View.GONE, comments.findViewById(R.id.superload).getVisibility());
    }

    /**
     * Post 105 shows its 2 comments, but the list hides the send button; post 101 hides the button
     * on the reader itself.
     */
    @Test
    public void closedCommentsCanBeReadButNotAnswered() throws Exception {
        ReadPostActivity read = Phone.start(ReadPostActivity.class, new Intent(list, ReadPostActivity.class).putExtra("ID", "105"));
        // box_bouton becoming visible is the sign that the post has loaded.
        assertTrue(Phone.waitFor(() -> read.findViewById(R.id.box_bouton).getVisibility() == View.VISIBLE));
        assertEquals("2", ((TextView) read.findViewById(R.id.commentaireCount)).getText().toString());
        read.findViewById(R.id.ButtonSendFeedback).performClick();
        ReadReviewActivity comments = (ReadReviewActivity) Phone.follow();
        assertEquals("Marc", text(rows(comments, 2).getChildAt(0), R.id.cat));
        assertEquals(View.GONE, comments.findViewById(R.id.ButtonSendFeedback).getVisibility());
        ReadPostActivity none = Phone.start(ReadPostActivity.class, new Intent(list, ReadPostActivity.class).putExtra("ID", "101"));
        assertTrue(Phone.waitFor(() -> none.findViewById(R.id.box_bouton).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, none.findViewById(R.id.ButtonSendFeedback).getVisibility());
    }

    /**
     * After a successful send, the form finishes with the comment_sent toast, the site holds the
     * new comment first, and the list shows it on top.
     */
    @Test
    public void aSentCommentIsInTheListAndTheNameAndEmailAreKept() throws Exception {
        comments("104").findViewById(R.id.ButtonSendFeedback).performClick();
        Activity form = Phone.follow();
        type(form, "Anne", "anne@example.org", "Enfin ouvert le dimanche !");
        assertTrue(Phone.waitFor(form::isFinishing));
        assertEquals(form.getString(R.string.comment_sent), ShadowToast.getTextOfLatestToast());
        // The stored author, email and content are joined with spaces so one assertion checks all
        // three.
        SiteServer.Comment sent = site.comments(104).get(0);
        assertEquals("Anne anne@example.org Enfin ouvert le dimanche !", sent.author() + " " + sent.email() + " " + sent.content());

        // Four rows: the 3 comments the site already held for post 104, plus the new one.
        View newest = rows(comments("104"), 4).getChildAt(0);
        assertEquals("Anne", text(newest, R.id.cat));
        assertEquals("Enfin ouvert le dimanche !", text(newest, R.id.texte).trim());
        // A new form for the same post is filled with the saved name and email, but its comment
        // field is empty.
        Activity again = Phone.start(PostReviewActivity.class, new Intent(list, PostReviewActivity.class).putExtra("ID", "104"));
        assertEquals("Anne", text(again.getWindow().getDecorView(), R.id.EditTextName));
        assertEquals("anne@example.org", text(again.getWindow().getDecorView(), R.id.EditTextEmail));
        assertEquals("", text(again.getWindow().getDecorView(), R.id.EditTextComment));
    }

    /**
     * Four inputs, each with one field empty or with an email that has nothing after the @; every
     * tap must be refused without sending.
     */
    @Test
    public void aMissingFieldOrAnInvalidEmailShowsCheckInputAndSendsNothing() throws Exception {
        Activity form = Phone.start(PostReviewActivity.class, new Intent(list, PostReviewActivity.class).putExtra("ID", "104"));
        String[][] inputs = {{"", "anne@example.org", "Bravo"}, {"Anne", "", "Bravo"}, {"Anne", "anne@", "Bravo"},
                {"Anne", "anne@example.org", ""}};
        for (String[] input : inputs) {
            // Reset before each round, so a check_input toast left from the previous round cannot
            // pass this one.
            ShadowToast.reset();
            type(form, input[0], input[1], input[2]);
            assertEquals(form.getString(R.string.check_input), ShadowToast.getTextOfLatestToast());
            // The content staying visible shows that no send was started.
            assertEquals(View.VISIBLE, form.findViewById(R.id.main_content).getVisibility());
        }
        assertFalse(form.isFinishing());
        // The site still holds its 3 comments for post 104, so none of the four taps reached it.
        assertEquals(3, site.comments(104).size());
    }

    @Test
    public void aRefusalShowsTheFailureAndGivesTheFormBackAsItWas() throws Exception {
        // Comments are closed on post 105: the site answers 403.
        Activity form = Phone.start(PostReviewActivity.class, new Intent(list, PostReviewActivity.class).putExtra("ID", "105"));
        type(form, "Anne", "anne@example.org", "Et les piétons ?");
        // The failure toast appears only after the request is refused, so the test waits for it.
        assertTrue(Phone.waitFor(() -> form.getString(R.string.oups_send_fail).equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(View.VISIBLE, form.findViewById(R.id.main_content).getVisibility());
        // After the refusal, the form is shown again, the spinner is hidden and the typed comment
        // is kept, so the reader can try again.
        assertEquals(View.GONE, form.findViewById(R.id.superload).getVisibility());
        assertEquals("Et les piétons ?", text(form.getWindow().getDecorView(), R.id.EditTextComment));
        assertFalse(form.isFinishing());
        assertEquals(2, site.comments(105).size());
        // A new form for post 105 has an empty name, so the name typed before the refusal was not
        // kept.
        assertEquals("", text(Phone.start(PostReviewActivity.class, new Intent(list, PostReviewActivity.class).putExtra("ID", "105")).getWindow().getDecorView(), R.id.EditTextName));
    }
}
