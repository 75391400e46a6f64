package com.gardavo.enbusifree;

import static com.gardavo.enbusifree.ShareScreenTest.textOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs that go through the web services, answered by the stand-in in stubs/ that the build
 * starts; the account is signed in through LoginActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class WebServicesTest {
    /**
     * The account given web access in the server's accounts file; a second account without that
     * access is used for the refusal case.
     */
    static final String WEB_ACCOUNT = "web@lingoapp.example";
    static final String WEB_PASSWORD = "web-secret";

    /**
     * JUnit makes a new instance for each test, so each test starts with an empty executor.
     */
    private final PausedExecutorService backgroundTasks = new PausedExecutorService();

    /** The build starts the stand-in just before the tests: wait until it listens. */
    @BeforeClass
    public static void awaitStandIn() throws InterruptedException {
        // Polls every 200 ms for up to 60 s.
        long deadline = System.currentTimeMillis() + 60_000;
        while (true) {
            // A plain TCP connect and close, with no TLS handshake, only proves that the port
            // accepts connections.
            try (Socket socket = new Socket("127.0.0.1", 443)) {
                return;
            } catch (IOException notYet) {
                if (System.currentTimeMillis() > deadline) {
                    // After the deadline the test fails with the last connection error as the
                    // cause.
                    throw new AssertionError("the stand-in services did not start", notYet);
                }
                Thread.sleep(200);
            }
        }
    }

    @Before
    public void holdBackgroundTasks() {
        // From here on AsyncTask.execute only queues work on backgroundTasks until settle runs it.
        ShadowPausedAsyncTask.overrideExecutor(backgroundTasks);
    }

    /** Runs the screen's background tasks and what they post, until nothing is left. */
    void settle() {
        // Idling first runs posted main-thread work, which may queue tasks; runAll then runs them,
        // and their results post more main-thread work, so the loop repeats until one pass runs
        // zero tasks.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (backgroundTasks.runAll() > 0);
    }

    /**
     * Each call overwrites only username and password in UserInfo and leaves other keys such as
     * "authorized" as they were.
     */
    static void signIn(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.signInButton).performClick();
    }

    MosaShareActivity share(String text) {
        MosaShareActivity activity = ShareScreenTest.share(text).get();
        // Settling lets the translation and account calls started by the screen finish before any
        // assertion.
        settle();
        return activity;
    }

    static List<String> items(MosaShareActivity activity, int spinnerId) {
        Spinner spinner = activity.findViewById(spinnerId);
        List<String> items = new ArrayList<>();
        // Each item's toString is a language code, an app id or a category name, depending on the
        // spinner.
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            items.add(spinner.getAdapter().getItem(i).toString());
        }
        return items;
    }

    static List<String> standInLog(String name) throws IOException {
        Path log = Path.of(System.getProperty("stubs.dir"), name);
        // A log that does not exist yet reads as empty, so a count taken before the first write is
        // 0.
        return Files.exists(log) ? Files.readAllLines(log) : new ArrayList<String>();
    }

    @Test
    public void translationShowsTheDecodedReplyAndSendsAUsageStat() throws IOException {
        signIn(WEB_ACCOUNT, WEB_PASSWORD);
        // Counting first lets the test accept entries that earlier tests left in the same log.
        int stats = standInLog("stats.log").size();
        MosaShareActivity activity = share("hello \"friend\"");

        // The test expects plain quotes on screen, so any escaping in the reply must be undone
        // before it is shown.
        assertEquals("hola \"amigo\"", textOf(activity, R.id.translatedText));
        List<String> sent = standInLog("stats.log");
        assertTrue(sent.size() > stats);
        // The server logs the stat's query parameters as a map printed in sorted key order.
        assertEquals("{s.name=API usage, s.original=en, s.plateform=Android, s.translation=es, "
                + "s.value=/plugin/translate, s.version=11.18}", sent.get(sent.size() - 1));
    }

    @Test
    public void refusedTranslationIsToasted() {
        signIn(WEB_ACCOUNT, WEB_PASSWORD);
        // Sharing an empty text makes the translation request fail, which the screen reports with
        // this toast.
        share("");
        assertTrue(ShadowToast.showedToast("Translation service temporarily unavailable"));
    }

    @Test
    public void webAccountGetsItsLanguagesAppsAndCategories() {
        signIn(WEB_ACCOUNT, WEB_PASSWORD);
        MosaShareActivity activity = share("hello");

        assertEquals(WEB_ACCOUNT, textOf(activity, R.id.loginText));
        // For this account the eleven default source codes are replaced by en and fr.
        assertEquals(Arrays.asList("en", "fr"), items(activity, R.id.listViewOriginal));
        assertEquals(Arrays.asList("mosa_en-fr", "mosa_en-es"), items(activity, R.id.listViewExtra));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.listViewExtra).getVisibility());
        assertEquals(Arrays.asList("Travel", "Work", "Default"), items(activity, R.id.listViewCategories));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.listViewCategories).getVisibility());
        // A successful account fetch stores authorized as true.
        assertTrue(activity.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).getBoolean("authorized", false));
    }

    @Test
    public void accountWithoutAccessAndWrongPasswordAreToasted() {
        signIn("basic@lingoapp.example", "basic-secret");
        MosaShareActivity activity = share("hello");
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.noMosaWebAccessMsg)));
        // The lookup's default of true means the screen must have stored false explicitly for this
        // account without access.
        assertFalse(activity.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).getBoolean("authorized", true));

        // Only the password changes here; the same account with a wrong password must show
        // accountError.
        signIn(WEB_ACCOUNT, "wrong");
        activity = share("hello");
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.accountError)));
    }

    @Test
    public void languageChangesRefreshTheListsAndTranslateAgain() {
        signIn(WEB_ACCOUNT, WEB_PASSWORD);
        MosaShareActivity activity = share("bonjour mon ami");
        // With en as the source, the French words come back unchanged.
        assertEquals("bonjour mon ami", textOf(activity, R.id.translatedText));

        ((Spinner) activity.findViewById(R.id.listViewOriginal)).setSelection(1);
        // Index 1 of the source list is fr; settling lets the lists rebuild and the new
        // translation arrive.
        settle();

        // The target list for fr has no fr and gains en.
        assertEquals(Arrays.asList("en", "es", "de", "pt", "it", "ko", "jp", "ar"), items(activity, R.id.listViewTranslation));
        assertEquals("hola mi amigo", textOf(activity, R.id.translatedText));
        // For fr the apps spinner is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.listViewExtra).getVisibility());
        assertEquals(Arrays.asList("Verbs", "Default"), items(activity, R.id.listViewCategories));

        ((Spinner) activity.findViewById(R.id.listViewTranslation)).setSelection(0);
        // Index 0 of the rebuilt target list is en.
        settle();
        assertEquals("hello my friend", textOf(activity, R.id.translatedText));
    }

    @Test
    public void addedCardKeepsTheChosenCategoryAndOpensTheSuccessScreen() throws IOException {
        signIn(WEB_ACCOUNT, WEB_PASSWORD);
        MosaShareActivity activity = share("hello");
        ((Spinner) activity.findViewById(R.id.listViewCategories)).setSelection(1);
        // The category at index 1 is "Work", whose id userCat_12 the sent card must carry;
        // clearing the started activities leaves the success screen as the next one.
        shadowOf(activity).clearNextStartedActivities();

        activity.findViewById(R.id.buttonAddCard).performClick();
        settle();

        List<String> cards = standInLog("cards.log");
        String card = cards.get(cards.size() - 1);
        // The card line is passed as the failure message so a mismatch shows what was sent.
        assertTrue(card, card.contains("categoryId=userCat_12") && card.contains("sourceText=hello")
                && card.contains("translationText=hola"));
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.addedSuccess)));
        Intent success = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareSuccessActivity.class.getName(), success.getComponent().getClassName());

        // Result code 3 from the success screen must close the share screen as well.
        shadowOf(activity).receiveResult(success, 3, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedCardAndMissingAccountAreToasted() {
        signIn(WEB_ACCOUNT, WEB_PASSWORD);
        // With an empty shared text the card request is refused, which shows addCardErrorMsg.
        MosaShareActivity activity = share("");
        activity.findViewById(R.id.buttonAddCard).performClick();
        settle();
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.addCardErrorMsg)));

        // With UserInfo cleared there is no account, so the next click must show the toast and
        // open LoginActivity at once, with no background work to settle.
        activity.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit().clear().commit();
        ShadowToast.reset();
        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(R.id.buttonAddCard).performClick();
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.credentialsDesc)));
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
