package club.symenix.android.happysearch;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AppDelegate extends Application {

    // public variables for shared use
    public String myHappyKeyOrg;
    public String myHappyKey;
    public String exchangedKeyword;
    public String searchKey;
    public Map <String, String> myKeyDict;
    public int indEditMode;
    public int indEachMode;
    public int indAdFreq;
    public int indAdSatu;
    public int indDictMode;
    public ArrayList<String> imageURLsArray = new ArrayList<>();
    public int imageCnt;

    // private instances
    private DataExtractor extractor = new DataExtractor();

    /**
     * Must run after loadData, because the image fetch uses myHappyKeyOrg. indAdSatu is the
     * interstitial threshold, and 3 matches the per-word value set by the switch.
     */
    public void appDidFinishLaunching() {
        loadData();
        indEditMode = 0;
        indEachMode = 0;
        indAdFreq = 0;
        indAdSatu = 3;
        indDictMode = 0;
        searchKey = "";
        saveImageURL();
    }

    public void loadData() {
        SharedPreferences pref = getSharedPreferences("pref", Context.MODE_PRIVATE);
        myHappyKeyOrg = pref.getString("myHappyKeyOrg", "");
        // A missing or empty stored key falls back to "child". The dictionary starts empty on
        // every load.
        if ( (myHappyKeyOrg.equals(null)) || (myHappyKeyOrg.equals("")) ) {
            myHappyKeyOrg = "child";
        }
        myHappyKey = myHappyKeyOrg;
        myKeyDict = new HashMap<>();
    }

    public void saveData() {
        saveAs(myHappyKeyOrg, "myHappyKeyOrg");
    }

    private void saveAs(String value, String key) {
        SharedPreferences pref = getSharedPreferences("pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = pref.edit();
        e.putString(key, value);
        e.commit();
    }

    public String exchangeKey(String keyOrg) {
        return keyOrg;
    }

    /**
     * If the fetch throws, the previous list (empty before the first fetch) stays in place and is
     * counted again.
     */
    public void saveImageURL() {
        try {
            imageURLsArray = extractor.imgUrlArrayExtFromKey(myHappyKeyOrg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        imageCnt = imageURLsArray.size();
    }

    /**
     * Picks an index from 1 to imageCnt-1 and never 0. For example, imageCnt 5 gives 1 to 4. With
     * fewer than two URLs in the list there is no image, and null is returned.
     */
    public String imgUrlExtFromStock() {
        ArrayList<String> imgArr = imageURLsArray;
        int imgMax = imageCnt - 1;
        if ( imgMax < 1 ) {
            return null;
        }
        int imgNum = (int) (Math.random() * imgMax) + 1;
        String imgUrlExt = imgArr.get(imgNum);
        return imgUrlExt;
    }

}
