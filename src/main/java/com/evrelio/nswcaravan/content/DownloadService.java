/*
 * Fetches JSON over HTTP GET on the IntentService worker thread and keeps only the object under
 * the "item" key. It writes that object's string form into an app-private file through Java
 * serialization, then broadcasts the file name and a result code. Callers start it with an intent
 * carrying the URL and FILENAME extras. onHandleIntent does the fetch, parse and save in one pass,
 * and publishResults reports the outcome. The static shouldContinue flag is shared with callers:
 * once it is false, later intents are dropped and the service stops without broadcasting.
 */
package com.evrelio.nswcaravan.content;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

/**
 * DownloadService is a utility class that attempts to download JSON data from a given URL.
 * The JSON will be converted into a JSONObject and stored on the local filesystem.
 */
public class DownloadService extends IntentService {

    /**
     * The system creates services through a public no-argument constructor, and IntentService
     * needs a name for its worker thread.
     */
    public DownloadService() {
        super("DownloadService");
    }

    /**
     * Holds RESULT_OK only after the server answered HTTP 200, and RESULT_CANCELED otherwise. Any
     * exception in the fetch or parse path resets it to RESULT_CANCELED, and the value is broadcast
     * as RESULT.
     */
    private int result = Activity.RESULT_CANCELED;

    /**
     * Intent extra keys: URL and FILENAME are read from the starting intent, while FILEPATH and
     * RESULT are written to the outgoing broadcast.
     */
    public static final String URL = "urlpath";
    public static final String FILENAME = "filename";
    public static final String FILEPATH = "filepath";
    public static final String RESULT = "result";
    public static final String TYPE = "type";
    public static final String NOTIFICATION = "";
    /**
     * Checked once per intent. It is volatile so that a value set on another thread is seen by the
     * worker thread.
     */
    public static volatile boolean shouldContinue = true;

    @Override
    protected void onHandleIntent(Intent intent) {
        String urlPath = intent.getStringExtra(URL);
        String fileName = intent.getStringExtra(FILENAME);

        URL url = null;
        // Run only while shouldContinue is true
        if (shouldContinue) {
            // A malformed URL is only logged here and leaves url null. openConnection below then
            // throws, and the outer catch sets RESULT_CANCELED.
            try {
                url = new URL(urlPath);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            try {
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                StringBuilder stringBuilder = new StringBuilder();
                conn.setRequestProperty("User-Agent", "3dissue-hubs-app");
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestMethod("GET");
                conn.setDoInput(true);

                conn.connect();

                // The status code alone decides result, before any of the body is read.
                int response = conn.getResponseCode();
                if (response != HttpURLConnection.HTTP_OK) {
                    result = Activity.RESULT_CANCELED;
                    conn.disconnect();
                } else {
                    result = Activity.RESULT_OK;
                }

                InputStream in = conn.getInputStream();
                // convert InputStream to a string
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line;
                // readLine strips line terminators, so a body spread over several lines is joined
                // without separators. This is harmless for JSON, where newlines are only
                // whitespace.
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                String jsonResult = stringBuilder.toString();
                JSONObject jsonObj = new JSONObject(jsonResult);
                // get throws when "item" is missing, and the cast throws when it is not an object.
                // Both are caught by the outer catch as RESULT_CANCELED.
                JSONObject item = (JSONObject) jsonObj.get("item");
                String articleData = item.toString();

                ObjectOutput out = null;
                OutputStream outStream = null;
                try {
                    // MODE_PRIVATE replaces any existing file of the same name in the app's files
                    // directory. Because the string goes through ObjectOutputStream, it has to be
                    // read back with ObjectInputStream.readObject.
                    outStream = AppDetails.appContext.openFileOutput(fileName, Context.MODE_PRIVATE);
                    out = new ObjectOutputStream(outStream);

                    // An empty item string writes no object, so the file holds only the stream
                    // header that the ObjectOutputStream constructor already wrote.
                    if (!articleData.contentEquals("")) {
                        out.writeObject(articleData);
                    }
                } catch (FileNotFoundException e) {
                    Log.e("AppDetails.save", "Error saving application data to file. FileNotFound error." + e.getMessage());
                    // Log the error message
                    e.printStackTrace();
                } catch (IOException e) {
                    Log.e("AppDetails.save", "Error saving application data to file. IO error." + e.getMessage());
                    // Log the error message
                    e.printStackTrace();
                } finally {
                    try {
                        if (outStream != null) {
                            outStream.close();
                        }
                        out.close();
                    } catch (IOException e) {
                        Log.e("AppDetails.save", "Error closing application file after saving data. IO error." + e.getMessage());
                        Log.i("Data Storage", "Save unsuccessful");
                    }
                }
                // Reached after the finally block even when the save above caught and logged an
                // exception.
                Log.i("Article Save", fileName + " saved successfully");
            } catch (Exception e) {
                result = Activity.RESULT_CANCELED;
            }

            // The broadcast sends fileName as FILEPATH. RESULT_OK means only that the server
            // answered 200 and nothing after that threw.
            publishResults(fileName, result);
        } else {
            // When shouldContinue is false, the intent is dropped without any broadcast and the
            // service asks to stop.
            stopSelf();
        }
    }

    // Helper method to publish results as a broadcast
    private void publishResults(String outputPath, int result) {
        Intent intent = new Intent(NOTIFICATION);
        intent.putExtra(FILEPATH, outputPath);
        intent.putExtra(RESULT, result);
        sendBroadcast(intent);
    }
}
