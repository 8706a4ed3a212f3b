/*
 * Downloads an image search results page for a keyword and pulls image links out of its HTML.
 * imgUrlArrayExtFromKey builds the search URL and passes it to getDataStrFromUrlAsync. That method
 * runs a Task on a worker thread, which calls dataStrFromURL, and waits for the page text. The
 * links are then scanned for quoted href values containing ".jpg". The two pickers choose a random
 * entry other than index 0; imgUrlExtFromStock reads the list already cached in AppDelegate
 * instead of fetching.
 */
package club.symenix.android.happysearch;

import android.app.Activity;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONException;

public class DataExtractor extends Activity {

    /**
     * Set only inside imgUrlExtFromStock, from getApplication.
     */
    AppDelegate delegate;

    public ArrayList<String> imgUrlArrayExtFromKey(String keyword) throws Exception {
        ArrayList<String> imgArr;
        // A null keyword returns a null list rather than an empty one.
        if (keyword == null) {
            imgArr = null;
        } else {
            try { keyword = URLEncoder.encode(keyword, "utf-8");
            } catch (UnsupportedEncodingException e) { e.printStackTrace(); }
            String yStr = "http://image.search.yahoo.co.jp/search?ei=UTF-8&fr=top_ga1_sa&p=";
            String yUrlStr = yStr + keyword;
            String htmlStr = getDataStrFromUrlAsync(yUrlStr);
            // Split at every closing h2 tag and keep piece 1, the text between the first and
            // second one (or to the end if there is only one).
            String afterHeading = htmlStr.split("</h2>", 0)[1];
            String[] linkPieces = afterHeading.split("<a href=", 0);
            imgArr = new ArrayList<>();
            for (String eachStr : linkPieces) {
                String[] quoted = eachStr.split("\"", 0);
                if ( quoted.length < 2 ) {
                    continue;
                }
                String strExt = quoted[1];
                // indexOf returns -1 if ".jpg" is not found
                int range = strExt.indexOf(".jpg");
                if ( range > -1) {
                    imgArr.add(strExt);
                }
            }
        }
        return imgArr;
    }

    /**
     * Despite the name, future.get blocks the caller until the download finishes; the pool only
     * moves the network work off the calling thread. Task failures arrive wrapped in an
     * ExecutionException.
     */
    private String getDataStrFromUrlAsync( String url ) throws InterruptedException, ExecutionException, JSONException {
        final ExecutorService service = Executors.newCachedThreadPool();
        final Future<String> future = service.submit(new Task(url));
        service.shutdown();
        return future.get();
    }

    public String dataStrFromURL(URL url) throws IOException {
        URLConnection urlConnection = url.openConnection();
        InputStream in = new BufferedInputStream(urlConnection.getInputStream());
        // readLine drops line breaks, so the page comes back as one unbroken string.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder result = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }
        } finally {
            reader.close();
        }
        System.out.println(result.toString());
        return result.toString();
    }

    public String imgUrlExtFromKey(String keyword) throws Exception {
        ArrayList<String> imgArr = imgUrlArrayExtFromKey(keyword);
        // Index 0 is never chosen: with size 5, Math.random()*4 truncates to 0..3, plus 1 gives
        // 1..4.
        int imgNum = (int) (Math.random() * (imgArr.size() - 1)) + 1;
        String imgUrlExt = imgArr.get(imgNum);
        return imgUrlExt;
    }

    public String imgUrlExtFromStock() {
        delegate = (AppDelegate)getApplication();
        ArrayList<String> imgArr = delegate.imageURLsArray;
        int imgMax = delegate.imageCnt - 1;
        int imgNum = (int) (Math.random() * imgMax) + 1;
        String imgUrlExt = imgArr.get(imgNum);
        return imgUrlExt;
    }

    public class Task implements Callable<String> {

        String param;

        public Task (String param) {
            this.param = param;
        }

        @Override
        public String call () throws IOException {
            URL url = new URL(param);
            String result = dataStrFromURL(url);
            return result;
        }

    }
}
