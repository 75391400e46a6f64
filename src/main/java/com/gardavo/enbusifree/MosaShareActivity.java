/*
 * Shows text shared from another app, translates it through a remote service and saves it as a
 * card in one of the user's apps under a chosen category. onCreate wires the views and fills the
 * language, app and category spinners; onResume reads the shared text again and, once a username
 * is stored in the "UserInfo" preferences, starts a translation and a fetch of the user's apps and
 * rights. AsyncTask inner classes do the network calls, write their results into the activity's
 * fields and, in onPostExecute, refresh the spinners, the progress indicator and the translated
 * text. Spinner selections update originalLanguage, translationLanguage and selectedApp, which the
 * next task reads when it is built or run.
 */
package com.gardavo.enbusifree;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MosaShareActivity extends AppCompatActivity {
    /**
     * Sent as s.version with every usage stat report.
     */
    public static final String APP_VERSION = "11.18";
    /**
     * Only "fb" is ever sent, as authenticationMethod for accounts saved as third-party logins;
     * email accounts send no method parameter.
     */
    private static final String AUTHENTICATION_TYPE_FACEBOOK = "fb";
    private static final String AUTHENTICATION_TYPE_EMAIL = "email";
    /**
     * Appended after a "|" to the trimmed text before hashing, so the verification value sent with
     * each translation depends on both.
     */
    private static final String VERIFICATION_PADDING = "VERIFICATION_PADDING_PLACEHOLDER";
    /**
     * Category ID used when the category spinner is hidden or empty; also the ID of
     * defaultCategory.
     */
    protected static final String DEFAULT_CATEGORY = "userCat_800";

    /**
     * Each task field holds the running task and is reset to null in that task's onPostExecute and
     * onCancelled.
     */
    private TranslationUsageStatsTask mTranslationStatsUsageTask = null;
    private TranslationTask mTranslationTask = null;
    private GetUserInfoTask mUserInfoTask = null;
    private AddUserCardTask mAddUserCardTask = null;

    /**
     * App that receives new cards, set by the app spinner or, while still null, by GetUserInfoTask
     * to the first app for the current source language. addCardToGardavo refuses to start while it
     * is null.
     */
    private AppInfo selectedApp = null;

    /**
     * Language codes of the current source and target; spinner listeners change them, and each
     * TranslationTask and stats task copies them at construction.
     */
    private String originalLanguage;
    private String translationLanguage;

    /**
     * Written by TranslationTask on its background thread and read back in its onPostExecute.
     */
    private String returnedTranslation = "";

    /**
     * Apps from the last user info reply grouped by source language code, for example {en=[a1,
     * a3], es=[a2]}; keys are the exact strings the server sent.
     */
    private HashMap<String, ArrayList<AppInfo>> userApps;
    /**
     * Source languages offered by the first spinner: the fixed list from getAllOriginalLanguages,
     * replaced by the user's own languages after a successful, authorized user info fetch.
     */
    private ArrayList<ListElement> availableOriginalLanguages;
    private ArrayList<AppInfo> availableApps;

    private ImageView closeActivityButton;
    private ImageView settingsButton;
    private TextView loginText;
    private Button addCardButton;

    private TextView selectedTextView;
    private TextView translatedTextView;

    private Spinner originalListView;
    private Spinner translationListView;
    private Spinner availableAppsListView;
    private Spinner categoriesListView;

    private View mProgressView;
    /**
     * Loaded from the "authorized" preference by checkIfAccountExists and recomputed from the
     * server reply by GetUserInfoTask; gates adding cards.
     */
    private boolean isUserAuthorized = false;
    /**
     * Passed to the login screen as HOST_LANG and used by populateListViews to preselect a
     * matching source language.
     */
    private String hostAppLanguage = "en";
    private Toolbar toolbar;
    /**
     * Fallback category: shown alone before any app is chosen and appended to any app's list that
     * lacks it.
     */
    private CategoryInfo defaultCategory = new CategoryInfo(DEFAULT_CATEGORY,"Default");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Everything after super.onCreate runs in one try block, so an exception only prints its
        // stack trace and leaves later views and listeners unset.
        try {
            FacebookSdk.sdkInitialize(getApplicationContext());

            setContentView(R.layout.activity_mosa_share);
            availableApps = new ArrayList<>();

            loginText = findViewById(R.id.loginText);
            closeActivityButton = findViewById(R.id.closeActivityButton);
            settingsButton = findViewById(R.id.settingsButton);

            selectedTextView = findViewById(R.id.selectedText);
            translatedTextView = findViewById(R.id.translatedText);

            // Needs selectedTextView and translatedTextView, so it runs after both are looked up.
            checkContextData();
            addCardButton = findViewById(R.id.buttonAddCard);

            toolbar = findViewById(R.id.my_toolbar);

            setSupportActionBar(toolbar);

            // Overwritten by populateListViews with the first entry of the source language list.
            originalLanguage = "en";
            userApps = new HashMap<>();

            originalListView = findViewById(R.id.listViewOriginal);
            translationListView = findViewById(R.id.listViewTranslation);
            availableAppsListView = findViewById(R.id.listViewExtra);
            categoriesListView = findViewById(R.id.listViewCategories);

            // Needs all four spinners found above; the app spinner's listener shows and refills
            // categoriesListView.
            populateListViews();

            closeActivityButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            addCardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no stored username the user is sent to login; a stored but unauthorized
                    // account re-runs the user info fetch, which may grant access for the next
                    // click; only an authorized account posts the card.
                    if (checkIfAccountExists()) {
                        if (isUserAuthorized) {
                            addCardToGardavo();
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.noMosaWebAccessMsg, Toast.LENGTH_LONG).show();
                            fetchUserInfo();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.credentialsDesc, Toast.LENGTH_LONG).show();
                        openLoginView();
                    }
                }
            });

            settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openLoginView();
                }
            });

            mProgressView = findViewById(R.id.main_progress);
            // Records one analytics event each time the screen is created.
            trackEvent();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a tracker with exception reporting and IP anonymization, sets a ten second local
     * dispatch period and sends one event with value 1.
     */
    private void trackEvent() {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        Tracker tracker = analytics.newTracker("UA-XXXXXXXX-X");
        tracker.enableExceptionReporting(true);
        tracker.setAnonymizeIp(true);
        analytics.setLocalDispatchPeriod(10);
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
        eventBuilder.setCategory("share_extension");
        eventBuilder.setAction("add_card_mosashare_android");
        eventBuilder.setLabel("add_card");
        eventBuilder.setValue(1);
        tracker.send(eventBuilder.build());
    }

    private void checkContextData() {
        Intent intent = getIntent();

        if (intent.hasExtra("selectedText")){
            String text = intent.getStringExtra("selectedText");
            if (text != null && !text.isEmpty() && text.charAt(0) == '"'){
                text = text.replaceAll("\"", "");

                int codePosition = text.indexOf("http");
                if (codePosition > 0){
                    text = text.substring(0, codePosition);
                }
            }

            selectedTextView.setText(text);

        translatedTextView.setText("");
        }
    }

    private void addCardToGardavo(){
        // The category comes from the spinner only when it is visible and holds items; otherwise
        // DEFAULT_CATEGORY is used. The email type passed here is replaced inside the task from
        // the stored "thirdparty" flag.
        if (selectedApp != null) {
            String categoryID = "";
            if (categoriesListView.getVisibility() == View.VISIBLE && categoriesListView.getAdapter().getCount() > 0) {
                CategoryInfo selectedCategory = (CategoryInfo) categoriesListView.getSelectedItem();
                categoryID = selectedCategory.getId();
            } else {
                categoryID = DEFAULT_CATEGORY;
            }
            mAddUserCardTask = new AddUserCardTask(categoryID, AUTHENTICATION_TYPE_EMAIL);
            showProgress(true);
            mAddUserCardTask.execute((Void) null);
        } else {
            Toast.makeText(getApplicationContext(),"You must select one app!",Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Closing the share screen sends the user to the home screen; a configuration change,
        // which recreates the screen, does not.
        if (!isChangingConfigurations()) {
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
    }

    private void openLoginView(){
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        // An open login screen is brought to the front instead of stacking another one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        // The host language travels to the login screen as the HOST_LANG extra.
        intent.putExtra("HOST_LANG",hostAppLanguage);
        startActivity(intent);
    }

    /**
     * Returns whether a username is stored, and on the way refreshes the login text, the settings
     * button and isUserAuthorized from the saved preferences.
     */
    private boolean checkIfAccountExists(){
        // The same "UserInfo" preferences are read by the background tasks for their credentials.
        SharedPreferences userPreferences = getSharedPreferences("UserInfo", MODE_PRIVATE);
        String username = userPreferences.getString("username", "");

        if (username.isEmpty()){
            settingsButton.setVisibility(View.VISIBLE);

            Spannable wordtoSpan = Spannable.Factory.getInstance().newSpannable("Please login");
            ClickableSpan myClickableSpan = new ClickableSpan() {

                @Override
                public void onClick(View widget) {
                    openLoginView();
                }
            };

            // Offsets 7 to 12 cover "login" in "Please login" ("Please " is 7 characters), so only
            // that word is clickable.
            wordtoSpan.setSpan(myClickableSpan, 7, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            loginText.setText(wordtoSpan);
            // LinkMovementMethod is what lets the ClickableSpan receive taps on the text view.
            loginText.setMovementMethod(LinkMovementMethod.getInstance());
            isUserAuthorized = false;
            return false;
        } else {
            loginText.setText(username);
            // Only the saved flag is read here; GetUserInfoTask.onPostExecute rewrites it after
            // each fetch.
            isUserAuthorized = userPreferences.getBoolean("authorized",false);
            return true;
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        checkContextData();
        if (checkIfAccountExists()){
            callTranslationAPI();
            fetchUserInfo();
        }
    }

    private void fetchUserInfo() {
            mUserInfoTask = new GetUserInfoTask(AUTHENTICATION_TYPE_EMAIL);
            showProgress(true);
            mUserInfoTask.execute((Void) null);
    }

    /**
     * Fixed list of 11 source codes built as new objects on each call; its first entry, "en",
     * becomes the initial source language.
     */
    private ArrayList<ListElement> getAllOriginalLanguages(){
        ArrayList<ListElement> languages = new ArrayList<>();

        languages.add(new ListElement("en"));
        languages.add(new ListElement("es"));
        languages.add(new ListElement("de"));
        languages.add(new ListElement("fr"));
        languages.add(new ListElement("pt"));
        languages.add(new ListElement("it"));
        languages.add(new ListElement("ru"));
        languages.add(new ListElement("cn"));
        languages.add(new ListElement("ko"));
        languages.add(new ListElement("jp"));
        languages.add(new ListElement("ar"));

        return languages;
    }

    /**
     * Collects the current source plus "ru" and "cn", then returns every other entry of a fresh
     * full list. With source "de" the result is en, es, fr, pt, it, ko, jp, ar; with source "ru"
     * it keeps 9 of the 11.
     */
    private ArrayList<ListElement> getValidTranslations(){
        ArrayList<ListElement> translations = new ArrayList<>();
        ArrayList<ListElement> originals = getAllOriginalLanguages();

        for (ListElement original : originals){
            if (original.getLanguage().equals(originalLanguage) || original.getLanguage().equals("ru") || original.getLanguage().equals("cn")){
                translations.add(original);
            }
        }
        originals.removeAll(translations);
        return originals;
    }

    private void populateListViews(){
        availableOriginalLanguages = getAllOriginalLanguages();
        // The initial source is the first fixed entry, "en".
        originalLanguage = availableOriginalLanguages.get(0).getLanguage();
        ArrayList<ListElement> validTranslations = getValidTranslations();

        // At most 3 of the 11 entries are removed, so the list always has a first entry; with
        // source "en" it is "es".
        translationLanguage = validTranslations.get(0).getLanguage();
        // The category spinner starts hidden, holding only the default category, until an app is
        // selected.
        categoriesListView.setVisibility(View.INVISIBLE);
        ArrayList<CategoryInfo> categories = new ArrayList<>();
        categories.add(defaultCategory);
        CategoriesAdapter categoriesAdapter = new CategoriesAdapter(this.getApplicationContext(), categories);
        categoriesListView.setAdapter(categoriesAdapter);

        // userApps is still empty before the first user info reply, so this list is empty and the
        // app spinner starts hidden.
        availableApps = getAvailableAppsForOriginal(originalLanguage);
        AppInfoListAdapter availableAppsAdapter = new AppInfoListAdapter(this, availableApps);
        availableAppsListView.setAdapter(availableAppsAdapter);

        if (availableApps.size() > 1) {
            availableAppsListView.setVisibility(View.VISIBLE);
        } else {
            availableAppsListView.setVisibility(View.INVISIBLE);
        }

        // Selecting an app stores it, shows the category spinner and reloads it with that app's
        // categories; populateCategories hides it again when the app has none.
        availableAppsListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedApp = (AppInfo) parent.getSelectedItem();
                categoriesListView.setVisibility(View.VISIBLE);
                ((CategoriesAdapter)categoriesListView.getAdapter()).notifyDataSetInvalidated();
                populateCategories();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                categoriesListView.setVisibility(View.INVISIBLE);
            }
        });

        // A separate list for the adapter, so GetUserInfoTask clearing and refilling
        // availableOriginalLanguages does not change the adapter's data directly.
        ArrayList<ListElement> sourceLanguages = new ArrayList<>();
        sourceLanguages.addAll(availableOriginalLanguages);

        LanguageListAdapter originalAdapter = new LanguageListAdapter(this, sourceLanguages);

        originalListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ListElement selectedItem = (ListElement) parent.getSelectedItem();
                originalLanguage = selectedItem.getLanguage();
                fetchAvailableApps();
                ArrayList<ListElement> validTranslations = getValidTranslations();

                ((LanguageListAdapter)translationListView.getAdapter()).refreshDataSource(validTranslations);
                populateCategories();
                if (checkIfAccountExists()) {
                    callTranslationAPI();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        originalListView.setAdapter(originalAdapter);


        LanguageListAdapter translationAdapter = new LanguageListAdapter(this, validTranslations);
        translationListView.setAdapter(translationAdapter);
        // Without a stored account a target change sends the user to login instead of translating.
        translationListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ListElement selectedItem = (ListElement) parent.getSelectedItem();
                translationLanguage = selectedItem.getLanguage();
                if (checkIfAccountExists()) {
                    callTranslationAPI();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.credentialsDesc, Toast.LENGTH_LONG).show();
                    openLoginView();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Selects the first source entry matching the host language case-insensitively and adopts
        // that entry's spelling; skipped when they already match, as with both "en" defaults.
        if (!hostAppLanguage.equalsIgnoreCase(originalLanguage)) {
            for (int i = 0, adapterCount = originalListView.getAdapter().getCount(); i < adapterCount; i++) {
                ListElement item = (ListElement) originalListView.getAdapter().getItem(i);
                if (item.getLanguage().equalsIgnoreCase(hostAppLanguage)) {
                    originalListView.setSelection(i);
                    hostAppLanguage = item.getLanguage();
                    break;
                }
            }
        }
    }

    /**
     * Both tasks copy the languages and text now, so later spinner changes don't affect them. Only
     * the translation shows the progress indicator; the stats report runs silently.
     */
    private void callTranslationAPI(){
        mTranslationTask = new TranslationTask(originalLanguage,translationLanguage,selectedTextView.getText().toString());
        showProgress(true);
        mTranslationTask.execute((Void) null);
        mTranslationStatsUsageTask = new TranslationUsageStatsTask(originalLanguage, translationLanguage);
        mTranslationStatsUsageTask.execute((Void) null);
    }

    /**
     * Apps with either of these two IDs, in any case, are left out of the source languages and
     * userApps.
     */
    private boolean isMonolingualApp(String appId){
        return appId != null && (appId.equalsIgnoreCase("mosa_en-toeic") || appId.equalsIgnoreCase("mosa_en-toefl"));
    }

    /**
     * Reuses the existing adapter. With exactly one app for the language the spinner is hidden
     * (INVISIBLE keeps its layout space) while its adapter still holds that app.
     */
    private void fetchAvailableApps(){
        availableApps = getAvailableAppsForOriginal(originalLanguage);
        AppInfoListAdapter availableAppsAdapter = (AppInfoListAdapter) availableAppsListView.getAdapter();
        availableAppsAdapter.refreshDataSource(availableApps);

        if (availableApps.size() > 1) {
            availableAppsListView.setVisibility(View.VISIBLE);
        } else {
            availableAppsListView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows categories only for a selected app that has some, appending the default category when
     * the app's list lacks it so the list always includes it; otherwise hides the spinner.
     */
    private void populateCategories(){
        if (selectedApp != null && selectedApp.hasCategories()) {
            categoriesListView.setVisibility(View.VISIBLE);

            CategoriesAdapter categoriesAdapter = (CategoriesAdapter) categoriesListView.getAdapter();

            ArrayList<CategoryInfo> categories = selectedApp.getCustomCategories();
            if (!selectedApp.containsDefaultCategory()) {
                categories.add(defaultCategory);
            }
            categoriesAdapter.refreshDataSource(categories);
        } else {
            categoriesListView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Never returns null: an unknown language yields a new empty list, which is not stored in
     * userApps.
     */
    private ArrayList<AppInfo> getAvailableAppsForOriginal(String original){
        ArrayList<AppInfo> apps = null;
        if (userApps.containsKey(original)){
            apps = userApps.get(original);
        }
        if (apps == null) {
            apps= new ArrayList<>();
        }

        return apps;
    }

    /**
     * Posts the shared text and its translation as a new card for selectedApp, authenticated with
     * credentials from the "UserInfo" preferences.
     */
    public class AddUserCardTask extends AsyncTask<Void, Void, Boolean> {

        private final String categoryID;
        private String authenticationType;
        /**
         * Field initializers run when the task is constructed on the UI thread, so both texts are
         * captured at click time, not when the request runs.
         */
        private final String sourceText = selectedTextView.getText().toString();
        private final String translationText = translatedTextView.getText().toString();

        AddUserCardTask(String categoryID, String authenticationType) {
            this.categoryID = categoryID;
            this.authenticationType = authenticationType;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                String restCallURL = "https://sync.lingoapp.example/content/addUserCard?";

                SharedPreferences userPreferences = getSharedPreferences("UserInfo", MODE_PRIVATE);
                HashMap<String, String> urlParameters = new HashMap<>();
                String username = userPreferences.getString("username", "");
                String password = userPreferences.getString("password","");

                urlParameters.put("account", username);
                // "app" takes selectedApp.getOriginalLanguage(); "lang" reads the activity's
                // current target language when the background work runs.
                urlParameters.put("app", selectedApp.getOriginalLanguage());
                urlParameters.put("lang", translationLanguage);
                urlParameters.put("sourceText",sourceText);
                urlParameters.put("translationText",translationText);
                urlParameters.put("exampleText", "");
                urlParameters.put("exampleTranslation", "");
                urlParameters.put("categoryId",categoryID);
                // The constructor's type is replaced here: a stored third-party login switches to
                // "fb", anything else to email.
                boolean authenticatedUserThirdParty = userPreferences.getBoolean("thirdparty", false);

                if (authenticatedUserThirdParty){
                    authenticationType = AUTHENTICATION_TYPE_FACEBOOK;
                } else {
                    authenticationType = AUTHENTICATION_TYPE_EMAIL;
                }

                if (authenticationType.equals(AUTHENTICATION_TYPE_FACEBOOK)) {
                    urlParameters.put("authenticationMethod",AUTHENTICATION_TYPE_FACEBOOK);
                }

                // Builds the Basic authorization value from "username:password"; NO_WRAP keeps it
                // on one line, as a header value must be.
                String encoded = Base64.encodeToString((new StringBuilder(username).append(":").append(password).toString()).getBytes(), Base64.NO_WRAP);

                HashMap<String, String> headerParameters = new HashMap<String, String>();
                headerParameters.put("Authorization", "Basic "+encoded);

                HTTPUtils addUserCardRequest = new HTTPUtils(getApplicationContext(), headerParameters);
                addUserCardRequest.performHTTPPostCall(restCallURL, urlParameters);
                int responseCode = addUserCardRequest.getResponseCode();
                // Only HTTP 200 counts as success; any other code or any exception returns false.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            mAddUserCardTask = null;
            showProgress(false);

            if (success) {
                Toast.makeText(getApplicationContext(),R.string.addedSuccess,Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(getApplicationContext(), ShareSuccessActivity.class);
                startActivityForResult(intent, 0);
            } else {
                Toast.makeText(getApplicationContext(),R.string.addCardErrorMsg,Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            mAddUserCardTask = null;
            showProgress(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        if (resultCode == 3) {
            finish();
        }
    }

    private void refreshListViews() {}

    /**
     * Shows or hides the progress indicator.
     */
    private void showProgress(final boolean show) {
        // One indicator serves every task and keeps no count, so whichever task finishes first
        // hides it. Visibility is set at once and again when the alpha animation, lasting the
        // platform's short animation time, ends.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mProgressView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) { mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Reports one translate call for a language pair to the stats endpoint; the outcome is only
     * logged.
     */
    public class TranslationUsageStatsTask extends AsyncTask<Void, Void, Boolean> {
        private final String statName = "API usage";
        private final String statValue = "/plugin/translate";
        private final String original;
        private final String translation;

        TranslationUsageStatsTask(String original, String translation){
            this.original = original;
            this.translation = translation;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                String restCallURL = "https://support.lingoapp.example/stat?";

                // The query is built by hand: language codes go in raw, while name and value are
                // URL-encoded, so "API usage" becomes "API+usage" and "/plugin/translate" becomes
                // "%2Fplugin%2Ftranslate".
                StringBuilder urlParameters = new StringBuilder("s.original=");
                urlParameters.append(original);
                urlParameters.append("&s.translation=").append(translation);
                urlParameters.append("&s.name=").append(encodeValue(statName));
                urlParameters.append("&s.value=").append(encodeValue(statValue));
                urlParameters.append("&s.version=").append(APP_VERSION).append("&s.plateform=Android");

                HTTPUtils sendUsageStatsRequest = new HTTPUtils(getApplicationContext());
                String result = sendUsageStatsRequest.performSimpleHTTPPostCallUrlParamsOnly(restCallURL, urlParameters.toString());
                // Any reply containing "OK" anywhere counts as success.
                if (result.indexOf("OK") > -1) {
                    return true;
                }
            } catch (Exception e) {
                Logger.getLogger("MOSA_SHARE_ACTIVITY").log(Level.SEVERE, "Unable to send usage stats to the server!");
                e.printStackTrace();
                return false;
            }
            return false;
        }

        /**
         * Falls back to the unencoded value if UTF-8 is reported unsupported, which the Java
         * platform guarantees it is not.
         */
        private String encodeValue(String value) {
            try {
                return URLEncoder.encode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return value;

        }

        @Override
        protected void onPostExecute(final Boolean success) {
            mTranslationStatsUsageTask = null;

            if (success) {
                Logger.getLogger("MOSA_SHARE_ACTIVITY").log(Level.INFO, "Successfully sent usage stats to the server!");
            } else {
                Logger.getLogger("MOSA_SHARE_ACTIVITY").log(Level.INFO, "Unable to send usage stats to the server!");
            }
        }

        @Override
        protected void onCancelled() {
            mTranslationStatsUsageTask = null;
        }
    }

    /**
     * Sends the text and language pair to the translate endpoint with a hash-based verification
     * value, then shows the first returned translation in the target view.
     */
    public class TranslationTask extends AsyncTask<Void, Void, Boolean> {

        private final String original;
        private final String translation;
        private final String textToTranslate;

        TranslationTask(String original, String translation, String textToTranslate) {
            this.translation = translation;
            // Code "cn" is sent as "zh", and for "cn" and "ko" the text first loses its combining
            // accents; other languages pass through unchanged.
            if (original.equals("cn")) {
                this.original = "zh";
                this.textToTranslate = stripAccents(textToTranslate);
            } else if (original.equals("ko")) {
                this.textToTranslate = stripAccents(textToTranslate);
                this.original = original;
            } else  {
                this.original = original;
                this.textToTranslate = textToTranslate;
            }
        }

        /**
         * Two lowercase hex digits per byte: 0x05 gives "05" through the padding branch, and -1
         * masks to 255, giving "ff".
         */
        private String bytesToHexString(byte[] bytes) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < bytes.length; i++) {
                String hex = Integer.toHexString(0xFF & bytes[i]);
                if (hex.length() == 1) {
                    // could use a for loop, but we're only dealing with a single
                    // byte
                    sb.append('0');
                }
                sb.append(hex);
            }
            return sb.toString();
        }


        // SHA-256 hex digest of the text followed by the verification padding
        public String getSHA256Fix(String textToTranslate) {
            try {

                try {
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    // The digest is 32 bytes, so the result is 64 hex characters with the same
                    // zero padding as above; any failure returns an empty string.
                    String prepVerif = textToTranslate + "|" + VERIFICATION_PADDING;
                    digest.update(prepVerif.getBytes(StandardCharsets.UTF_8));
                    byte[] hash = digest.digest();
                    StringBuilder hexString = new StringBuilder(2 * hash.length);
                    for (int i = 0; i < hash.length; i++) {
                        String hex = Integer.toHexString(0xff & hash[i]);
                        if(hex.length() == 1) {
                            hexString.append('0');
                        }
                        hexString.append(hex);
                    }
                    return hexString.toString();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
            } catch (Throwable e) {
            }
            return "";
        }


        /**
         * Hashes the text alone, with the same hex encoding and empty-string fallback as
         * getSHA256Fix.
         */
        public String getSHA256From(String textToTranslate) {
            Logger.getLogger("MOSA_SHARE_ACTIVITY").log(Level.INFO, "DOING NEW IMPLEMENTATION: ");
            try {

            try {

                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                digest.update(textToTranslate.getBytes(StandardCharsets.UTF_8));
                byte[] hash = digest.digest();
                StringBuilder hexString = new StringBuilder(2 * hash.length);
                for(int i=0; i<hash.length ; i++){
                    String hex = Integer.toHexString(0xff & hash[i]);
                    if(hex.length() == 1) {
                        hexString.append('0');
                    }
                    hexString.append(hex);
                }

                return hexString.toString();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            } catch (Throwable e) {

            }
            return "";
        }

        /**
         * NFD splits accented letters into a base letter plus combining marks, and the regex
         * removes the marks, so "café" becomes "cafe".
         */
        private String stripAccents(String text){
            return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("[\\p{InCombiningDiacriticalMarks}]", "");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                String restCallURL = "https://utils.lingoapp.example/plugin/translate?";

                HashMap<String, String> urlParameters = new HashMap<>();

                urlParameters.put("q", textToTranslate);
                urlParameters.put("sourceLang", original);
                urlParameters.put("targetLang", translation);
                // The hash covers the trimmed text, while q sends the text untrimmed.
                urlParameters.put("verification", getSHA256Fix(textToTranslate.trim()));

                Logger.getLogger("MOSA_SHARE_ACTIVITY").log(Level.INFO, "Calling translation service with parameters: " + urlParameters.toString());

                HTTPUtils callTranslationServiceRequest = new HTTPUtils(getApplicationContext());
                String result = callTranslationServiceRequest.performHTTPPostCall(restCallURL, urlParameters);

                // Parsing starts only when "data" appears somewhere in the reply. The expected
                // shape is {"data":{"translations":[{"translatedText":...}]}} and only the first
                // entry is used; a missing key throws JSONException, which the catch turns into
                // false.
                if (result.indexOf("data")>-1){
                    JSONObject jsonResponse = new JSONObject(result);
                    JSONArray translations = jsonResponse.getJSONObject("data").getJSONArray("translations");
                    if (translations != null && translations.length() > 0) {
                        JSONObject translationObject = translations.getJSONObject(0);
                        returnedTranslation = translationObject.getString("translatedText");
                        return true;
                    } else {
                        Logger.getLogger("MOSA_SHARE_ACTIVITY").log(Level.INFO, "Service did not returned any translation!");
                        return false;
                    }
                } else {
                    Logger.getLogger("MOSA_SHARE_ACTIVITY").log(Level.INFO, "Service response without data: " + result);
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.getLogger("MOSA_SHARE_ACTIVITY").log(Level.INFO, "Service response without data: " + e.toString());
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            mTranslationTask = null;
            showProgress(false);

            if (success) {
                // The stored translation is decoded from HTML before display.
                translatedTextView.setText(decodeHtmlString(returnedTranslation));
            } else {
                Toast.makeText(getApplicationContext(), "Translation service temporarily unavailable", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            mTranslationTask = null;
            showProgress(false);
        }

        /**
         * Html.fromHtml turns entities such as &#39; into characters and drops tags; if it throws,
         * the raw string is shown instead.
         */
        private String decodeHtmlString(String htmlString){
            try {
                return (Html.fromHtml(htmlString, Html.FROM_HTML_MODE_LEGACY)).toString();
            } catch (Exception e) {
                return htmlString;
            }
        }
    }

    /**
     * Fetches the apps and categories available to the user's account.
     */
    public class GetUserInfoTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Message shown when the result is unauthorized; replaced by the account error when the
         * reply lacks both "apps" and "categories", and kept after an exception.
         */
        private String error = getString(R.string.noMosaWebAccessMsg);
        private String authenticationType;
        GetUserInfoTask(String authenticationType) {
            this.authenticationType = authenticationType;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                String restCallURL = "https://sync.lingoapp.example/content/getAppsForUser?";
                SharedPreferences userPreferences = getSharedPreferences("UserInfo", MODE_PRIVATE);
                HashMap<String, String> urlParameters = new HashMap<String, String>();

                String username = userPreferences.getString("username", "");
                String password = userPreferences.getString("password","");

                urlParameters.put("account", username);
                // As in AddUserCardTask, the stored "thirdparty" flag overrides the type passed to
                // the constructor.
                boolean authenticatedUserThirdParty = userPreferences.getBoolean("thirdparty", false);

                if (authenticatedUserThirdParty){
                    authenticationType = AUTHENTICATION_TYPE_FACEBOOK;
                } else {
                    authenticationType = AUTHENTICATION_TYPE_EMAIL;
                }

                if (authenticationType.equals(AUTHENTICATION_TYPE_FACEBOOK)) {
                    urlParameters.put("authenticationMethod",AUTHENTICATION_TYPE_FACEBOOK);
                }

                String encoded = Base64.encodeToString((new StringBuilder(username).append(":").append(password).toString()).getBytes(), Base64.NO_WRAP);
                HashMap<String, String> headerParameters = new HashMap<String, String>();
                headerParameters.put("Authorization", "Basic "+encoded);

                HTTPUtils loginRequest = new HTTPUtils(getApplicationContext(),headerParameters);
                String result = loginRequest.performHTTPPostCall(restCallURL, urlParameters);

                // Expected reply: "apps" maps each app ID to its source language, "categories"
                // maps each app ID to an array of {id, name}, and "rights" is an optional array.
                // Both objects must be present, or getJSONObject throws and the task returns
                // false.
                if (result.indexOf("apps")>-1 || result.indexOf("categories") > -1){
                    JSONObject jsonResponse = new JSONObject(result);
                    JSONObject apps = jsonResponse.getJSONObject("apps");
                    JSONObject categories = jsonResponse.getJSONObject("categories");
                    Iterator<String> keys = apps.keys();

                    // Previous apps, languages and authorization are cleared before the loop, so a
                    // reply that throws midway leaves them partly rebuilt.
                    userApps.clear();
                    isUserAuthorized = false;
                    availableOriginalLanguages.clear();
                    while (keys.hasNext()) {
                        String appID = keys.next();

                        // Access is granted when any app ID matches isB2BApp or the rights array
                        // contains "web". The check runs before the monolingual skip, so skipped
                        // apps still count, and with no apps the user stays unauthorized.
                        if (isB2BApp(appID) || ((result.indexOf("rights")> -1) && (hasWebRights(jsonResponse.getJSONArray("rights"))))) {
                            isUserAuthorized = true;
                        }
                        if (isMonolingualApp(appID)) {
                            continue;
                        }
                        String appOriginalLanguage = apps.getString(appID);
                        boolean containsLanguage = false;
                        // Languages are deduplicated case-insensitively in the order keys are met.
                        // For example apps {a1:en, a2:es, a3:en} give languages [en, es] and
                        // userApps {en=[a1, a3], es=[a2]}.
                        if (!availableOriginalLanguages.isEmpty()) {
                            for (ListElement language : availableOriginalLanguages) {
                                if (language.getLanguage().equalsIgnoreCase(appOriginalLanguage)) {
                                    containsLanguage = true;
                                    break;
                                }
                            }

                            if (!containsLanguage) {
                                availableOriginalLanguages.add(new ListElement(appOriginalLanguage));
                            }
                        } else {
                            availableOriginalLanguages.add(new ListElement(appOriginalLanguage));
                        }

                        AppInfo appInfo = new AppInfo(appID, appOriginalLanguage);
                        // Every app not skipped needs an entry under "categories", or getJSONArray
                        // throws and the whole fetch fails.
                        JSONArray appCategories = categories.getJSONArray(appID);
                        for (int i = 0; i < appCategories.length(); i++) {
                            JSONObject appCategory = appCategories.getJSONObject(i);
                            String categoryId = appCategory.getString("id");
                            String categoryName = appCategory.getString("name");
                            appInfo.getCustomCategories().add(new CategoryInfo(categoryId,categoryName));
                        }

                        if (userApps.containsKey(appOriginalLanguage)) {
                            userApps.get(appOriginalLanguage).add(appInfo);
                        } else {
                            ArrayList<AppInfo> appInfos = new ArrayList<>();
                            appInfos.add(appInfo);
                            userApps.put(appOriginalLanguage, appInfos);
                        }
                    }
                    // Keeps an existing selection; otherwise picks the first app for the current
                    // source language, if there is one.
                    if (userApps.containsKey(originalLanguage) && selectedApp == null) {
                        selectedApp = userApps.get(originalLanguage).get(0);
                    }
                    return true;
                } else {
                    error = getString(R.string.accountError);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            mUserInfoTask = null;
            showProgress(false);
            SharedPreferences userPreferences = getSharedPreferences("UserInfo", MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = userPreferences.edit();
            // The authorization result is saved first, so that checkIfAccountExists reads it on the
            // next click or resume, and already when re-selecting the source language below.
            prefsEditor.putBoolean("authorized", isUserAuthorized);
            prefsEditor.commit();
            // On success the source spinner switches to the user's languages and reselects the
            // previous language by case-insensitive match, making no selection when none matches;
            // otherwise it returns to the full fixed list and hides categories.
            if (success && isUserAuthorized) {
                // Read before the adapter is refreshed, since the refresh can change what the
                // selected position holds.
                String savedLanguage = ((ListElement) originalListView.getSelectedItem()).getLanguage();
                ArrayList<ListElement> sourceLanguages = new ArrayList<>();
                sourceLanguages.addAll(availableOriginalLanguages);
                ((LanguageListAdapter) originalListView.getAdapter()).refreshDataSource(sourceLanguages);
                if (savedLanguage != null) {
                    for (int i = 0; i < originalListView.getAdapter().getCount(); i++) {
                        ListElement l = (ListElement) originalListView.getAdapter().getItem(i);

                        if (l.getLanguage().equalsIgnoreCase(savedLanguage)) {
                            originalListView.setSelection(i);
                            break;
                        }
                    }
                }
                // Reloads the app spinner from the new userApps for the current source language.
                fetchAvailableApps();
            } else {
                ((LanguageListAdapter) originalListView.getAdapter()).refreshDataSource(getAllOriginalLanguages());
                if (!isUserAuthorized) {
                    Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
                }
                categoriesListView.setVisibility(View.INVISIBLE);
            }
            // Runs in both branches so the category spinner matches selectedApp.
            populateCategories();
        }

        /**
         * Case-insensitive search for "web"; a JSONException on any entry ends the search and
         * returns false.
         */
        private boolean hasWebRights(JSONArray rights) {

            for (int i =0; i < rights.length(); i++){
                try {
                    if (rights.getString(i).equalsIgnoreCase("web")) {
                        return true;
                    }
                } catch (JSONException e) {
                    break;
                }
            }
            return false;
        }

        @Override
        protected void onCancelled() {
            mUserInfoTask = null;
            showProgress(false);
        }

        /**
         * Substring matches, so any app ID containing one of these three fragments counts.
         */
        private boolean isB2BApp(String appID){
            return (appID.contains("en-busi-accor") || appID.contains("en-alli") || appID.contains("en-bdf"));
        }
    }
}
