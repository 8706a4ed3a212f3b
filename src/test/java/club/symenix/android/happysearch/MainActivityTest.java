/*
 * Robolectric tests that drive MainActivity through its views and check the state it keeps on
 * AppDelegate. Class setup starts the local image search server on the http.proxyPort port and
 * wraps the default ProxySelector, so every URI the app opens is recorded in fetched, and while
 * offline is set it is sent to a dead proxy. Each test calls start, or builds the activity itself,
 * before using the view, click and dialog helpers. Those helpers idle the main looper so that
 * posted work runs. imageShown also sleeps between rounds, so work done off the main looper has
 * time to land.
 */
package club.symenix.android.happysearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import imagesearch.ImageSearchServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Every address the app opened, page fetches and image loads alike. */
    private static final List<String> fetched = Collections.synchronizedList(new ArrayList<String>());
    /** When set, every fetch goes to a closed port and fails, as with no network. */
    private static volatile boolean offline;

    /**
     * Set by start; each test works on the activity it built last.
     */
    private MainActivity activity;
    private AppDelegate delegate;

    @BeforeClass
    public static void startImageSearch() throws IOException {
        // Integer.getInteger returns null when the http.proxyPort property is unset, and unboxing
        // it to int then throws.
        ImageSearchServer.start(Integer.getInteger("http.proxyPort"));
        // The old default is captured before it is replaced, so the wrapper can hand off to it
        // instead of calling itself.
        final ProxySelector selector = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // The URI is recorded before the offline check, so failed attempts are listed too.
                fetched.add(uri.toString());
                if (offline) {
                    // Returning a proxy rather than throwing makes the fetch fail when it
                    // connects, which is how a lost network behaves.
                    return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", 1)));
                }
                return selector.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
                selector.connectFailed(uri, address, e);
            }
        });
    }

    /**
     * Writing the word under pref/myHappyKeyOrg before the build makes the activity read it at
     * creation; null writes nothing.
     */
    private void start(String storedWord) {
        if (storedWord != null) {
            RuntimeEnvironment.getApplication().getSharedPreferences("pref", Context.MODE_PRIVATE)
                    .edit().putString("myHappyKeyOrg", storedWord).commit();
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        delegate = (AppDelegate) activity.getApplication();
        // Every test that uses start begins with an image already on screen, or fails here.
        assertTrue(imageShown());
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        // The cast is unchecked, so asking for the wrong view type throws ClassCastException at
        // the caller's assignment.
        return (T) activity.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        // Runs the tasks the click queued, so its effects can be asserted right away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void clickDialog(int button) {
        // Acts on the most recent dialog, so the click that opens it must come first.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String dialogTitle() {
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString();
    }

    private boolean imageShown() {
        ImageView image = view(R.id.myImageView);
        // Gives up after 200 rounds of 50 ms, about 10 seconds, and then returns false.
        for (int i = 0; i < 200 && image.getDrawable() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        return image.getDrawable() != null;
    }

    /** Edits the search box's text as the keyboard does; tells if a new image was shown. */
    private boolean editRefreshes(Runnable edit) {
        ImageView image = view(R.id.myImageView);
        // A placeholder drawable is set so that a refresh can be told apart from the image that
        // was already there.
        ColorDrawable before = new ColorDrawable();
        image.setImageDrawable(before);
        edit.run();
        shadowOf(Looper.getMainLooper()).idle();
        // The short-circuit returns false without waiting unless the idled work has already
        // swapped out the placeholder. Only after that does imageShown wait for a real image.
        // Typing "d" in word mode leaves the placeholder in place, so the result is false.
        return image.getDrawable() != before && imageShown();
    }

    /** Appends text to the search box as the keyboard commits it. */
    private boolean typeRefreshes(CharSequence text) {
        return editRefreshes(() -> ((EditText) view(R.id.mySearchTextField)).append(text));
    }

    /**
     * Order matters: open settings, press Edit to unlock the field, fill it, press Set to ask for
     * confirmation, then confirm.
     */
    private void setWord(String word) {
        click(R.id.settingsButton);
        click(R.id.myKeyEditButton);
        ((EditText) view(R.id.myKeyTextField)).setText(word);
        click(R.id.myKeyEditButton);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
    }

    private int background(int id) {
        // Throws ClassCastException if the background is anything but a ColorDrawable.
        return ((ColorDrawable) view(id).getBackground()).getColor();
    }

    @Test
    public void startShowsAnImageOfTheStoredWord() {
        start(null);
        // With nothing stored, the app starts on the word "child".
        assertEquals("child", delegate.myHappyKeyOrg);
        assertFalse(delegate.imageURLsArray.isEmpty());
        for (String url : delegate.imageURLsArray) {
            // The server's result page links to /images/child/1.jpg through 6.jpg, so every URL
            // must match that form.
            assertTrue(url, url.contains("/images/child/") && url.endsWith(".jpg"));
        }
        assertTrue(fetched.toString(), fetched.stream().anyMatch(url -> url.contains("/images/child/")));
        assertEquals(View.GONE, view(R.id.settingsView).getVisibility());
    }

    @Test
    public void startWithoutTheImageSearchKeepsRunning() {
        // The try/finally resets the static flag, so a failure here cannot leave later tests
        // offline.
        offline = true;
        try {
            // The activity is built directly, because start would assert that an image loaded.
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertTrue(((AppDelegate) activity.getApplication()).imageURLsArray.isEmpty());
            ((EditText) view(R.id.mySearchTextField)).append("a");
            shadowOf(Looper.getMainLooper()).idle();
            // With no URLs fetched, typing leaves the image empty.
            assertNull(((ImageView) view(R.id.myImageView)).getDrawable());
        } finally {
            offline = false;
        }
    }

    @Test
    public void typingRefreshesPerCharacterOrPerWord() {
        start(null);
        assertTrue(typeRefreshes("a"));
        assertTrue(typeRefreshes("b"));
        assertEquals("ab", delegate.searchKey);
        // Deleting the "b" from "ab" does not refresh.
        assertFalse(editRefreshes(() -> ((EditText) view(R.id.mySearchTextField)).getText().delete(1, 2)));
        SpannableString composing = new SpannableString("c");
        // A composing span marks text the keyboard has not committed yet, and no refresh follows
        // it.
        composing.setSpan(new Object(), 0, 1, Spanned.SPAN_COMPOSING);
        assertFalse(typeRefreshes(composing));
        // Clears the span so the later appends count as committed text.
        BaseInputConnection.removeComposingSpans(((EditText) view(R.id.mySearchTextField)).getText());

        // In word mode only whitespace refreshes, including the ideographic space after "e".
        click(R.id.eachButton);
        assertFalse(typeRefreshes("d"));
        assertTrue(typeRefreshes(" "));
        assertTrue(typeRefreshes("e　"));
    }

    @Test
    public void dictionaryModeLooksUpTheTypedCharacter() {
        // A stored "n46" expands to the shown word, a purple theme, a letter dictionary and no
        // mode button.
        start("n46");
        assertEquals("乃木坂46", delegate.myHappyKeyOrg);
        assertEquals(Color.rgb(128, 15, 133), background(R.id.baseView));
        assertEquals(Color.rgb(128, 15, 133), background(R.id.baseView2));
        assertEquals(View.GONE, view(R.id.eachButton).getVisibility());
        assertEquals("cat", delegate.myKeyDict.get("c"));

        fetched.clear();
        assertTrue(typeRefreshes("c"));
        // fetched[0] is the search page; typing "c" queries its dictionary entry "cat".
        assertTrue(fetched.toString(), fetched.get(0).endsWith("&p=cat"));
        assertTrue(fetched.toString(), fetched.stream().anyMatch(url -> url.contains("/images/cat/")));
        fetched.clear();
        assertTrue(typeRefreshes("z"));
        // A letter with no dictionary entry searches a fixed encoded query instead of an entry.
        assertTrue(fetched.toString(), fetched.get(0).endsWith("&p=%E4%B9%83%E6%9C%A8%E5%9D%8246"));

        // An ordinary word empties the dictionary, turns the background white, selects word mode
        // and shows the mode controls.
        setWord("dog");
        assertEquals(Color.WHITE, background(R.id.baseView));
        assertTrue(delegate.myKeyDict.isEmpty());
        assertEquals(1, delegate.indEachMode);
        assertEquals(View.VISIBLE, view(R.id.eachButton).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.sw01Label).getVisibility());

        setWord("n46");
        assertEquals("乃木坂46", ((TextView) view(R.id.myKeyLabel)).getText().toString());
        assertEquals(Color.rgb(128, 15, 133), background(R.id.baseView));
    }

    @Test
    public void searchButtonsOpenTheBrowserWithTheTypedText() {
        start(null);
        // Nothing has focus, and with an empty box the search button only shows a prompt dialog
        // and starts no activity.
        assertNull(activity.getCurrentFocus());
        click(R.id.bingSearchButton);
        assertEquals("INPUT SEARCH KEY", dialogTitle());
        assertNull(shadowOf(activity).getNextStartedActivity());

        typeRefreshes("cat");
        // Parallel arrays: buttons[i] is expected to open addresses[i].
        int[] buttons = {R.id.bingSearchButton, R.id.yahooSearchButton, R.id.googleSearchButton};
        String[] addresses = {"http://www.bing.com/search?q=cat", "http://www.yahoo.com/search?p=cat",
                "http://www.google.com/search?q=cat"};
        for (int i = 0; i < buttons.length; i++) {
            click(buttons[i]);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(addresses[i], intent.getData().toString());
        }
        ((EditText) view(R.id.mySearchTextField)).getText().clear();
        // After the text is cleared, a search starts no activity.
        click(R.id.googleSearchButton);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void settingsPanelShowsTheWordAndCloses() {
        start(null);
        click(R.id.settingsButton);
        assertEquals(View.VISIBLE, view(R.id.settingsView).getVisibility());
        assertEquals("child", ((TextView) view(R.id.myKeyLabel)).getText().toString());
        click(R.id.doneButton);
        assertEquals(View.GONE, view(R.id.settingsView).getVisibility());
    }

    @Test
    public void editSetsAndKeepsANewWord() {
        start(null);
        click(R.id.settingsButton);
        click(R.id.myKeyEditButton);
        EditText field = view(R.id.myKeyTextField);
        assertEquals("child", field.getText().toString());
        assertEquals("Set", ((Button) view(R.id.myKeyEditButton)).getText().toString());
        // Setting an empty word shows a prompt and keeps "child".
        field.setText("");
        click(R.id.myKeyEditButton);
        assertEquals("INPUT NEW KEY", dialogTitle());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, view(R.id.myKeyLabel).getVisibility());
        assertEquals("child", delegate.myHappyKeyOrg);

        // Edit and then Set, with no new text, asks for confirmation; the neutral button leaves
        // the field empty.
        click(R.id.myKeyEditButton);
        click(R.id.myKeyEditButton);
        assertEquals("Set this WORD ?", dialogTitle());
        clickDialog(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("", field.getText().toString());

        ((ImageView) view(R.id.myImageView)).setImageDrawable(null);
        field.setText("dog");
        click(R.id.myKeyEditButton);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals("dog", ((TextView) view(R.id.myKeyLabel)).getText().toString());
        assertEquals("Edit", ((Button) view(R.id.myKeyEditButton)).getText().toString());
        // Index 1 is the second result link, which must now point under /images/dog/.
        assertTrue(delegate.imageURLsArray.get(1).contains("/images/dog/"));
        assertTrue(imageShown());
        // A fresh start reads the saved "dog" back.
        start(null);
        assertEquals("dog", delegate.myHappyKeyOrg);
    }

    @Test
    public void modeButtonAndSwitchSetTheRefreshMode() {
        start(null);
        click(R.id.eachButton);
        assertEquals("Word", ((Button) view(R.id.eachButton)).getText().toString());
        assertEquals(1, delegate.indEachMode);
        click(R.id.eachButton);
        assertEquals("Character", ((Button) view(R.id.eachButton)).getText().toString());
        assertEquals(0, delegate.indEachMode);

        Switch modeSwitch = view(R.id.sw01);
        // Checked selects word mode with indAdSatu 3; unchecked selects character mode with 8.
        modeSwitch.setChecked(true);
        assertEquals(1, delegate.indEachMode);
        assertEquals(3, delegate.indAdSatu);
        modeSwitch.setChecked(false);
        assertEquals(0, delegate.indEachMode);
        assertEquals(8, delegate.indAdSatu);
    }

    @Test
    public void interstitialShowsAtTheThresholdAndTheCountStartsOver() {
        start(null);
        // Trace: "a" and "b" bring indAdFreq to 2, "c" starts it over at 0, and "d" makes it 1.
        typeRefreshes("a");
        typeRefreshes("b");
        assertEquals(2, delegate.indAdFreq);
        typeRefreshes("c");
        assertEquals(0, delegate.indAdFreq);
        typeRefreshes("d");
        assertEquals(1, delegate.indAdFreq);

        Switch modeSwitch = view(R.id.sw01);
        modeSwitch.setChecked(true);
        modeSwitch.setChecked(false);
        typeRefreshes("e");
        typeRefreshes("f");
        // After the switch toggles and two character refreshes, the space refresh in word mode
        // brings the count back to 0.
        modeSwitch.setChecked(true);
        typeRefreshes(" ");
        assertEquals(0, delegate.indAdFreq);
    }

    @Test
    public void optionsMenuHoldsSettings() {
        start(null);
        // The toolbar carries the appcompat action_bar id.
        Menu menu = ((Toolbar) view(android.support.v7.appcompat.R.id.action_bar)).getMenu();
        assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle());
        // Returns true only when the Settings item is handled.
        assertTrue(menu.performIdentifierAction(R.id.action_settings, 0));
    }
}
