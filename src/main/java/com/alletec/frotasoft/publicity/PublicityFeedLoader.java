/*
 * Fetches an XML publicity feed over HTTP on a background thread, turns each item element into a
 * ReportFilter and hands the list to a listener on the main thread. doInBackground calls
 * fetchFeed, which builds the request from the stored "agente" preference and the device language.
 * It then passes the response text to parseItems, which walks it with a pull parser. Any parse,
 * I/O or null failure ends in null, so the listener receives either a list or null. onPostExecute
 * calls listener without a check, so it has to be set before execute.
 */
package com.alletec.frotasoft.publicity;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.alletec.frotasoft.FeatureFlags;
import com.alletec.frotasoft.MyApplication;
import com.alletec.frotasoft.models.ReportFilter;
import com.alletec.frotasoft.network.ServiceUrl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The task takes no parameters and reports no progress; its result is the parsed item list.
 */
public class PublicityFeedLoader extends AsyncTask<Void, Void, ArrayList<ReportFilter>> {
    public interface FeedListener {
        void onFeedLoaded(ArrayList<ReportFilter> publicityArray);
    }
    private static final String TAG = PublicityFeedLoader.class.getSimpleName();
    /**
     * Base address, which fetchFeed passes through ServiceUrl.apply before appending the query
     * string.
     */
    private String feedUrl = "http://www.publisher.example/2012/noticias/ipadv2.php";

    public FeedListener listener;
    private ArrayList<ReportFilter> publicityArray = new ArrayList<>();

    private SharedPreferences preferences;

    public PublicityFeedLoader() {
    }

    @Override
    protected ArrayList<ReportFilter> doInBackground(Void... params) {
        try {
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            // With namespace awareness on, getName returns the local tag name without any prefix,
            // which is what parseItems compares against.
            parserFactory.setNamespaceAware(true);
            XmlPullParser xmlPullParser = parserFactory.newPullParser();


            // When fetchFeed returns null for a non-200 status, the StringReader constructor
            // throws NullPointerException, which the catch below handles, so the task's result is
            // null.
            xmlPullParser.setInput(new StringReader(fetchFeed(feedUrl)));

            return parseItems(xmlPullParser);

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(ArrayList<ReportFilter> publicityArray) {
        super.onPostExecute(publicityArray);

        // Runs on the main thread and passes null through unchanged when loading failed.
        listener.onFeedLoaded(publicityArray);
    }

    /**
     * Builds one ReportFilter per item element, mapping child tags imagem, url, titulo, texto and
     * idioma to startDate, endDate, plate, driver and value. Tag names match case-insensitively,
     * except that publicidade is only skipped when it matches exactly. Tags that appear before the
     * first item are ignored because item is still null.
     */
    private ArrayList<ReportFilter> parseItems(XmlPullParser parser) throws IOException, XmlPullParserException {
        ArrayList<ReportFilter> result = null;
        ReportFilter item = null;

        int eventType = parser.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    // The parser starts in START_DOCUMENT, so the list exists before any item
                    // arrives, and a feed with no item elements returns an empty list.
                    result = new ArrayList<>();
                    break;
                case XmlPullParser.START_TAG:
                    String name = parser.getName();

                    if (name.equalsIgnoreCase("item")) {
                        item = new ReportFilter();
                    } else if (!name.equals("publicidade")) {
                        if (item != null) {
                            if (name.equalsIgnoreCase("imagem")) {
                                // nextText consumes the element text and stops on its end tag, so
                                // the next() at the loop's end moves past it and the END_TAG case
                                // never sees these child tags.
                                item.setStartDate(parser.nextText());
                            } else if (name.equalsIgnoreCase("url")) {
                                item.setEndDate(parser.nextText());
                            } else if (name.equalsIgnoreCase("titulo")) {
                                item.setPlate(parser.nextText());
                            } else if (name.equalsIgnoreCase("texto")) {
                                item.setDriver(parser.nextText());
                            } else if (name.equalsIgnoreCase("idioma")) {
                                item.setValue(parser.nextText());
                            }
                        }
                    }

                    break;
                case XmlPullParser.END_TAG:
                    name = parser.getName();
                    // An item joins the list only at its closing tag, so a feed with two complete
                    // item blocks yields a list of two.
                    if (name.equalsIgnoreCase("item") && item != null) {
                        result.add(item);
                    }
                    break;
            }

            eventType = parser.next();
        }
        return result;
    }

    /**
     * Returns the whole response body, with a "\n" restored after every line, or null when the
     * status is anything other than 200.
     */
    private String fetchFeed(String url) throws IOException {
        preferences = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
        String agente = preferences.getString("agente", "");
        // A language code such as "pt" is sent as "PT" in the query string but unchanged in the
        // JSON body.
        String language = Locale.getDefault().getLanguage();
        JSONObject newPostJSONObject = new JSONObject();
        HttpURLConnection urlConnection = null;

        try {
            newPostJSONObject.put("idioma", language);
            newPostJSONObject.put("agente", agente);

            if (FeatureFlags.enabled) {
                Log.i(TAG, "PUBLICITY RESPONSE LANGUAGE: " + language);
                Log.i(TAG, "PUBLICITY RESPONSE AGENTE: " + agente);
                Log.i(TAG, "PUBLICITY RESPONSE URL: " + url + "?idioma=" + language.toUpperCase() + "&agente=" + agente.toUpperCase());
            }

            // Open the connection
            URL newPostUrl = new URL(ServiceUrl.apply(url) + "?idioma=" + language.toUpperCase() + "&agente=" + agente.toUpperCase());
            urlConnection = (HttpURLConnection) newPostUrl.openConnection();
            // Redirects are not followed, so a 3xx reply counts as non-200 and fetchFeed returns
            // null.
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("charset", "utf-8");
            urlConnection.setUseCaches(true);
            // This limit covers only establishing the connection; no read timeout is set.
            urlConnection.setConnectTimeout(3000); // 3 sec
            urlConnection.setDoOutput(true);

            // Write the post content.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(urlConnection.getOutputStream());
            outputStreamWriter.write(newPostJSONObject.toString());
            outputStreamWriter.flush();
            outputStreamWriter.close();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(urlConnection.getInputStream(), "utf-8"));
            StringBuilder responseBuilder = new StringBuilder();
            String strCurrentLine;
            while ((strCurrentLine = reader.readLine()) != null) {
                // readLine strips line terminators, so each line gets "\n" back, and a non-empty
                // body always ends with one.
                responseBuilder.append(strCurrentLine + "\n");
            }

            reader.close();
            urlConnection.disconnect();

            String response = responseBuilder.toString();

            if (FeatureFlags.enabled) {
                Log.i(TAG, "PUBLICITY RESPONSE: " + response);
            }
            return response;
        }
        urlConnection.disconnect();

        return null;
    }
}
