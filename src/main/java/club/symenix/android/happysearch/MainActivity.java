/*
 * Main screen. It shows a random picture for the user's stored key while they type, opens web
 * searches for the typed text, and lets them change the key in a settings panel. onCreate wires
 * the views and ads, then calls delegate.appDidFinishLaunching, which loads the saved key and
 * fetches its image list. The text watcher passes each committed change to afterInput. Depending
 * on indEachMode and indDictMode, afterInput either refreshes from that list or, in dictionary
 * mode, fetches images for the key mapped to the last character typed. Mode flags, the search key
 * and the ad counter all live in the shared AppDelegate, so every handler reads and writes the
 * same state.
 */
package club.symenix.android.happysearch;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class MainActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {

    private View baseView;
    private View baseView2;
    private TextView myKeyLabel;
    private TextView sw01Label;
    private ImageView iconImageView;
    private EditText mySearchTextField;
    private EditText myKeyTextField;
    private Button myKeyEditButton;
    private Button settingsButton;
    private View settingsView;
    private Button doneButton;
    private Button bingSearchButton;
    private Button yahooSearchButton;
    private Button googleSearchButton;
    private Button eachButton;
    private Switch sw01;

    private ImageView myImageView;
    /**
     * Used only for the key-based lookups of dictionary mode; stock images come through the
     * delegate.
     */
    private DataExtractor extractor = new DataExtractor();
    AppDelegate delegate;

    private String unitID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    private String mobileID = "A111111AA222222SSS333333SCC444CC";
    /**
     * Replaced with a new instance by loadInterstitial each time a display is attempted.
     */
    private InterstitialAd interstitial;
    private InterstitialAd interstitialAd;
    private View viewAd = null;

    private String strInput;
    private String translatedKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_main);
        // The cast needs the manifest to declare AppDelegate as the application class, or it
        // throws ClassCastException.
        delegate = (AppDelegate)getApplication();

        baseView = findViewById(R.id.baseView);
        baseView2 = findViewById(R.id.baseView2);

        iconImageView = (ImageView)findViewById(R.id.iconImageView);
        mySearchTextField = (EditText) findViewById(R.id.mySearchTextField);
        bingSearchButton = (Button)findViewById(R.id.bingSearchButton);
        yahooSearchButton = (Button)findViewById(R.id.yahooSearchButton);
        googleSearchButton = (Button)findViewById(R.id.googleSearchButton);

        myImageView = (ImageView)findViewById(R.id.myImageView);
        settingsButton = (Button)findViewById(R.id.settingsButton);
        settingsView = findViewById(R.id.settingsView);
        myKeyLabel = (TextView) findViewById(R.id.myKeyLabel);
        myKeyTextField = (EditText) findViewById(R.id.myKeyTextField);
        myKeyEditButton = (Button)findViewById(R.id.myKeyEditButton);
        sw01Label = (TextView) findViewById(R.id.sw01Label);
        eachButton = (Button)findViewById(R.id.eachButton);
        sw01 = (Switch)findViewById(R.id.sw01);
        doneButton = (Button)findViewById(R.id.doneButton);

        // Create the interstitial & admob
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(unitID);
        // Create ad request interstitial & admob
        AdRequest adRequest = new AdRequest.Builder().build();
        // Begin loading your interstitial & admob
        interstitial.loadAd(adRequest);
        //Admob Banner
        AdView mAdView = (AdView) findViewById(R.id.adView);
        // Create an ad request for Banner & admob
        AdRequest adRequestBanner = new AdRequest.Builder().build();
        // Start loading the ad in the background. Banner & admob
        mAdView.loadAd(adRequestBanner);

        // Must run before the key checks below, since it loads myHappyKeyOrg from preferences (or
        // uses "child"). It also resets all mode flags and searchKey, and this happens on every
        // onCreate.
        delegate.appDidFinishLaunching();
        mySearchTextField.addTextChangedListener(watchHandler);
        sw01.setOnCheckedChangeListener( this );

        // load Happy dictionary
        if ( delegate.myHappyKeyOrg.equals("n46") ) {
            delegate.myHappyKeyOrg = "乃木坂46";
            delegate.myHappyKey = delegate.myHappyKeyOrg;
        }
        if ( (delegate.myHappyKeyOrg.equals("n46")) || (delegate.myHappyKeyOrg.equals("乃木坂46")) ) {
            activateDict();
        }

        settingsView.setVisibility(View.GONE);
        getAdjustImageToView();

        // Creates a second interstitial and request, replacing the one set up above.
        loadInterstitial();
    }

    /**
     * The last character decides the case. In character mode without the dictionary, every
     * committed change refreshes from the stock list. With the dictionary, the last character is
     * looked up, and a character with no entry falls back to the full key. In word mode the image
     * refreshes only when the text ends in a space, so typing "cat " refreshes once, at the space.
     */
    private void afterInput(String str) {
        delegate.searchKey = str;

        String lastChar = str.substring(str.length() - 1);
        if ( delegate.indEachMode == 0 ) {
                if ( delegate.indDictMode == 0 ) {
                    getAdjustImageToView();
                    countAndShowAdMobInterst();
                } else {
                    // Covers both the ASCII space and the full-width space. A trailing space
                    // leaves translatedKey as the previous input set it.
                    if ( !(lastChar.equals(" ")) && !(lastChar.equals("　")) ) {
                        translatedKey = "乃木坂46";
                        if (delegate.myKeyDict.containsKey(lastChar)) {
                            translatedKey = delegate.myKeyDict.get(lastChar);
                        }
                    }
                    // Fetches over the network and waits for the page before the image is chosen.
                    getAdjustImageToViewFromKey(translatedKey);
                    countAndShowAdMobInterst();
                }
        } else {
            if ( (lastChar.equals(" ")) || (lastChar.equals("　")) ) {
                getAdjustImageToView();
                countAndShowAdMobInterst();
            }
        }

    }

    private TextWatcher watchHandler = new TextWatcher() {
        // Length before the edit, compared in afterTextChanged to tell deletions from additions.
        int currentLength = 0;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            currentLength = s.toString().length();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Deletions (shorter text) only update the search key. Text still flagged
            // SPAN_COMPOSING by the IME is ignored, so a character is handled once it is committed.
            if (s.toString().length() < currentLength) {
                // Deletions update the search key only, with no image refresh and no ad count.
                delegate.searchKey = s.toString();
            } else {
                // text still being composed by the IME is not handled yet
                boolean unfixed = false;
                // Every span type is checked, since the composing flag can sit on any span the IME
                // attaches.
                Object[] spanned = s.getSpans(0, s.length(), Object.class);
                if (spanned != null) {
                    for (Object obj : spanned) {
                        int flags = s.getSpanFlags(obj);
                        if ((flags & Spanned.SPAN_COMPOSING) == Spanned.SPAN_COMPOSING) {
                            unfixed = true;
                        }
                    }
                }
                if (!unfixed) {
                    String str = s.toString();
                    // your method for input is to call
                    afterInput(str);
                }
            }
        }
    };

    private void getAdjustImageToView() {
        // The picker returns null when the stock list has fewer than two URLs.
        String myURL = delegate.imgUrlExtFromStock();
        getAdjustImageToViewFromUrl(myURL);
    }

    private void getAdjustImageToViewFromKey(String myKey) {
        try {
            String myURL = extractor.imgUrlExtFromKey(myKey);
            // Any failure while fetching or parsing is printed, and the current image stays in
            // place because the load below is skipped.
            getAdjustImageToViewFromUrl(myURL);
        } catch(Exception e) { e.printStackTrace(); }
    }

    private void getAdjustImageToViewFromUrl(String myURL) {
        // Glide loads the picture off the main thread and puts it into the view once it arrives.
        Glide.with(this).load(myURL).into(myImageView);
    }

    /**
     * Runs from the Set button of the confirmation dialog. strInput was captured when the dialog
     * was built. The dictionary switch comes before saveImageURL because activateDict rewrites
     * myHappyKeyOrg, and the image list and the saved value must use the rewritten key.
     */
    private void setKey() {
        delegate.indEditMode = 0;
        delegate.myHappyKeyOrg = strInput;
        if ( (delegate.myHappyKeyOrg.equals("n46")) || (delegate.myHappyKeyOrg.equals("乃木坂46")) ) {
            if ( delegate.indDictMode == 0 ) {
                activateDict();
            }
        } else {
            if ( delegate.indDictMode == 1 ) {
                deactivateDict();
            }
        }

        try { delegate.myHappyKey = URLEncoder.encode(delegate.myHappyKeyOrg,"utf-8");
        } catch (UnsupportedEncodingException e) { e.printStackTrace(); }
        // Fetches the new key's image list synchronously before the first image is shown from it.
        delegate.saveImageURL();
        myKeyLabel.setText(delegate.myHappyKeyOrg);
        myKeyLabel.setVisibility(View.VISIBLE);
        myKeyTextField.setVisibility(View.GONE);
        myKeyEditButton.setText("Edit");
        getAdjustImageToView();
        delegate.saveData();
    }

    /**
     * Lines are read as "key,value". Only the first two fields count, so "a,b,c" maps a to b.
     * Lines without a comma are skipped, and a repeated key keeps the later value. Entries are
     * added to the existing map without clearing it first. Dictionary mode forces character mode
     * and hides the mode controls and the settings panel.
     */
    private void activateDict() {
        delegate.indDictMode = 1;
        baseView.setBackgroundColor(Color.rgb(128,15,133));
        baseView2.setBackgroundColor(Color.rgb(128,15,133));
        delegate.myHappyKeyOrg = "乃木坂46";
        // read the "key,value" dictionary from the assets
        InputStream is = null;
        BufferedReader br = null;
        try {
            is = getAssets().open("n46s13.txt");
            br = new BufferedReader(new InputStreamReader(is));
            String str;
            String[] items;
            while ( null != (str = br.readLine()) ) {
                items = str.split(",", 0);
                if ( items.length > 1 ) {
                    delegate.myKeyDict.put(items[0], items[1]);
                }
            }
        } catch (Exception e) {
            // ignored; keeps the entries read so far
        } finally {
            try {
                // Both the stream and the reader are closed, each only if it was opened.
                if ( is != null ) is.close();
                if ( br != null ) br.close();
            } catch (Exception e) {
            }
        }
        delegate.indEachMode = 0;
        sw01.setVisibility(View.GONE);
        eachButton.setVisibility(View.GONE);
        sw01Label.setVisibility(View.GONE);
        settingsView.setVisibility(View.GONE);
    }

    /**
     * Empties the map, switches to word mode and shows the mode button and its label again.
     */
    private void deactivateDict() {
        delegate.indDictMode = 0;
        baseView.setBackgroundColor(Color.WHITE);
        baseView2.setBackgroundColor(Color.WHITE);
        delegate.myKeyDict.clear();
        delegate.indEachMode = 1;
        eachButton.setVisibility(View.VISIBLE);
        sw01Label.setVisibility(View.VISIBLE);
    }

    public void settingsBtnTouched(View view) {
        myKeyLabel.setText(delegate.myHappyKeyOrg);
        settingsView.setVisibility(View.VISIBLE);
    }

    public void doneBtnTouched(View view) {
        settingsView.setVisibility(View.GONE);
    }

    /**
     * indEditMode toggles the two roles of the button. At 0 it swaps the label for a text field
     * holding the current key, with the cursor at the end and the keyboard shown. At 1 it checks
     * the field and opens a dialog.
     */
    public void editBtnTouched(View view) {
        if ( delegate.indEditMode == 0 ) {
            delegate.indEditMode = 1;
            myKeyLabel.setVisibility(View.GONE);
            myKeyTextField.setVisibility(View.VISIBLE);
            myKeyEditButton.setText("Set");
            hideSoftKeyboard();
            myKeyTextField.setText(delegate.myHappyKeyOrg);

            // The activity starts with the keyboard forced hidden, so the mode is switched before
            // requesting it for the field.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            myKeyTextField.requestFocus();
            String str = myKeyTextField.getText().toString();
            myKeyTextField.setSelection(str.length());
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput( myKeyTextField, 0 );
        } else if ( delegate.indEditMode == 1 ) {
            // Only "Set" changes the key. Set and Keep Key leave edit mode; the other choices stay
            // in it, so the next press checks the field again.
            CharSequence textInput = myKeyTextField.getText();
            // Held in a field because setKey reads it later, when Set is pressed.
            strInput = String.valueOf(textInput);
            if ( strInput.equals("") ) {
                new AlertDialog.Builder(this)
                        .setTitle("INPUT NEW KEY")
                        .setMessage("No word in Box")
                        .setPositiveButton("KEEP KEY", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        alertKeepBtnTouched(null);
                                    }
                                })
                        .setNegativeButton("OK - EDIT", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        alertEditBtnTouched(null);
                                    }
                                })
                        .show();
            } else {
                String setAlertMsg = "Are you sure to set " +  " " + strInput + " as your HAPPY WORD ?";
                new AlertDialog.Builder(this)
                        .setTitle("Set this WORD ?")
                        .setMessage(setAlertMsg)
                        .setPositiveButton("Set", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        setKey();
                                    }
                                })
                        .setNeutralButton("Clear", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Empties the field while staying in edit mode.
                                myKeyTextField.setText("");
                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .show();
            }
        }
    }

    /**
     * The button text names the new mode: 1 is word mode ("Word"), 0 is character mode. Other
     * values leave it unchanged.
     */
    public void eachBtnTouched(View view) {
        if ( delegate.indEachMode == 0 ) {
            delegate.indEachMode = 1;
            eachButton.setText("Word");
        } else if ( delegate.indEachMode == 1 ) {
            delegate.indEachMode = 0;
            eachButton.setText("Character");
        }
    }

    public void bingBtnTouched(View view) {
        hideSoftKeyboard();
        // Each engine URL ends with its query parameter, so the encoded key can be appended
        // directly.
        String bSearcStr = "http://www.bing.com/search?q=";
        operSearchWeb(bSearcStr);
    }

    public void yahooBtnTouched(View view) {
        hideSoftKeyboard();
        String ySearcStr = "http://www.yahoo.com/search?p=";
        operSearchWeb(ySearcStr);
    }

    public void googleBtnTouched(View view) {
        hideSoftKeyboard();
        String gSearcStr = "http://www.google.com/search?q=";
        operSearchWeb(gSearcStr);
    }

    /**
     * The key is appended URL-encoded. An empty key shows an alert instead.
     */
    private void operSearchWeb(String searchEngineStr) {
        // searchKey is kept current by the text watcher and afterInput.
        if (delegate.searchKey.equals("")) {
            showNoInputAlert();
        } else {
            String searchUrlStr = searchEngineStr;
            try { searchUrlStr += URLEncoder.encode(delegate.searchKey, "utf-8");
            } catch (UnsupportedEncodingException e) { e.printStackTrace(); }
            Uri uri = Uri.parse(searchUrlStr);
            // ACTION_VIEW on an http URI is handled by whatever browser is installed.
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(i);
        }
    }

    private void showNoInputAlert() {
        new AlertDialog.Builder(this)
                .setTitle("INPUT SEARCH KEY")
                .setMessage("No word in Box")
                .setNegativeButton("OK", null)
                .show();
    }

    /**
     * Leaves edit mode and shows the label again, without changing the key.
     */
    private void alertKeepBtnTouched(View view) {
        delegate.indEditMode = 0;
        myKeyEditButton.setText("Edit");
        myKeyTextField.setVisibility(View.GONE);
        myKeyLabel.setVisibility(View.VISIBLE);
    }

    /**
     * Keeps edit mode, so the empty field can be filled and Set pressed again.
     */
    private void alertEditBtnTouched(View view) {
        hideSoftKeyboard();
    }

    // Hide the soft keyboard.
    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
        // In word mode an interstitial is tried after 3 refreshes; in character mode, after 8.
        if ( isChecked  ) {
            delegate.indEachMode = 1;
            delegate.indAdSatu = 3;
        } else {
            delegate.indEachMode = 0;
            delegate.indAdSatu = 8;
        }
    }

    /**
     * Fires once the count reaches the threshold, and on each refresh after that until an ad is
     * actually shown, which alone resets the count.
     */
    private void countAndShowAdMobInterst() {
        // With a threshold of 3, refreshes one and two count up and the third tries the ad. If it
        // was not loaded, the fourth tries again.
        delegate.indAdFreq++ ;
        if (delegate.indAdFreq >= delegate.indAdSatu ) {
            displayInterstitial();
        }
    }

    private void loadInterstitial() {
        // A fresh instance each time; isLoaded stays false until its request completes.
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(unitID);
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitial.loadAd(adRequest);
    }

    public void displayInterstitial() {
        // The counter resets only when an ad is actually shown. A new ad is requested in both
        // branches, which replaces an ad that is still loading.
        if (interstitial.isLoaded()) {
            interstitial.show();
            delegate.indAdFreq = 0 ;
        } else {
            System.out.println("Ad not ready...");
        }
        loadInterstitial();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // 「menu」はアプリバーの設定に関連するファイル。初期値であるMainActivityのメニューリソースを使う。
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Consumed with no action.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
