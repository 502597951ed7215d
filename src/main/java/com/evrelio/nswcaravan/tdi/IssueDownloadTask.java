/*
 * Downloads one issue's files in the background and records the issue's state and progress on its
 * TdiIssue. doInBackground marks the issue DOWNLOADING, then reads bookinfo.xml through
 * getUriXmlPullParser to build a list of relative paths. If the index turns banners on, it also
 * reads topbanner.xml the same way. It then fetches each path into the issue's local folder with
 * downloadFile, publishing a percentage after each file. The connection field is shared:
 * getUriXmlPullParser replaces it on every call and doInBackground disconnects it. onPostExecute
 * posts the optional notification and completes the issue, while onCancelled resets it to
 * NOTSTARTED instead.
 */
package com.evrelio.nswcaravan.tdi;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.evrelio.nswcaravan.content.AppDetails;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Runs with no parameters and no result; progress values are whole percentages from 0 to 100,
 * passed on to the issue by onProgressUpdate.
 */
@SuppressLint("DefaultLocale")
public class IssueDownloadTask extends AsyncTask<Void, Integer, Void> {
    private static final String TAG = IssueDownloadTask.class.getSimpleName();
    /**
     * Holds the connection from the latest getUriXmlPullParser call; doInBackground disconnects it
     * once it has finished with that parser.
     */
    private HttpURLConnection connection = null;
    /**
     * Counts tries for the file currently being fetched; doInBackground resets it to 0 before each
     * file, and downloadFile stops retrying once it reaches 5.
     */
    private int attempts = 0;
    /**
     * Starts at 1 for each task and is incremented before use, so every task posts its
     * notification with id 2.
     */
    int mNotificationId = 1;
    TdiIssue issueInfo;
    Notification notification = null;
    NotificationManager mngr;
    /**
     * Set while bookinfo.xml is parsed and read afterwards to decide whether topbanner.xml is
     * fetched and parsed.
     */
    private boolean bannersEnabled;
    final Context ctx;

    /**
     * Class constructor
     * @param issue TdiIssue object with issue data
     * @param context context
     */
    public IssueDownloadTask(TdiIssue issue, Context context) {
        this.issueInfo   = issue;
        this.ctx         = context;
    }

    /**
     * Class constructor
     * @param issue TdiIssue object with issue data
     * @param context context
     * @param n Notification. Object to use for issue download notifications.
     * @param m NotificationManager. Object to notify when issue download has been completed.
     */
    public IssueDownloadTask(TdiIssue issue, Context context, Notification n, NotificationManager m) {
        // With this constructor a notification is posted on completion; the two-argument form
        // leaves notification null, so onPostExecute skips it.
        this.issueInfo   = issue;
        this.ctx         = context;
        this.notification = n;
        this.mngr        = m;
    }

    /**
     * AsyncTask calls this instead of onPostExecute when the task is cancelled, so
     * completeDownload() is not called. A task that cancelled itself because the issue's index
     * could not be read leaves the issue DOWNLOADING: it goes back to NOTSTARTED, so it can be
     * downloaded again.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (issueInfo.downloadState == TdiIssue.DOWNLOAD_STATE.DOWNLOADING) {
            issueInfo.setDownloadState(TdiIssue.DOWNLOAD_STATE.NOTSTARTED);
            AppDetails.evrelioGridAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // values[0] is the percentage computed in downloadFile, e.g. 50 after file 5 of 10.
        issueInfo.updateProgress(values[0]);
    }
    @SuppressLint("DefaultLocale")
    @Override
    protected Void doInBackground(Void... arg0) {
        Log.d(TAG, "Starting download for " + issueInfo.title);
        // Reset on each run, because the banner pass below depends only on what this run's index
        // says.
        bannersEnabled = false;
        issueInfo.setDownloadState(TdiIssue.DOWNLOAD_STATE.DOWNLOADING);



        // construct list of files to download
        String filesUrl = "files/";
        // Every entry is a path relative to issueInfo.url and to issueInfo.localPath, and each
        // begins with "files/", so downloadFile can always find a '/' to split off the folder.
        ArrayList<String> filesToDownload = new ArrayList<String>();
        filesToDownload.add(filesUrl + "assets/preloader/pl.png");
        filesToDownload.add(filesUrl + "assets/sounds/rollover.mp3");
        filesToDownload.add(filesUrl + "assets/sounds/rollout.mp3");
        filesToDownload.add(filesUrl + "data/bookinfo.xml");
        boolean audioBookEnabled = false; //gets set from server xml

        // Download bookinfo.xml
        String bookinfoUrl = issueInfo.url;
        // issueInfo.url is used as a prefix with no separator added, so it must already end in
        // '/'.
        bookinfoUrl += filesUrl + "data/bookinfo.xml";
        XmlPullParser parser;
        boolean indexRead = false;
        try {
            parser = getUriXmlPullParser(bookinfoUrl);
            int eventType = parser.getEventType();
            // Single pass over the index in document order: a value030 tag adds page images and
            // flags, ibuttons adds button icons, and value012, value011 and value010 tags add
            // media files.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tagName = parser.getName();
                    if (tagName.equalsIgnoreCase("value030")) {
                        // The value040 attribute is used as the page count; each page adds three
                        // images, e.g. 3 pages give thumbs/1-3, large/1-3, and either tablet/1-3
                        // or smartphone/1-3.
                        int numPages = Integer.parseInt(parser.getAttributeValue(null, "value040"));
                        try {
                            // value702 is optional; if it is missing or not a number the exception
                            // is swallowed and companyId keeps its earlier value.
                            int companyId = Integer.parseInt(parser.getAttributeValue(null, "value702"));
                            issueInfo.companyId = (companyId + "");
                        } catch (Exception e) {
                        }
                        for (int j = 1; j <= numPages; j++) {
                            filesToDownload.add(filesUrl + "pages/thumbs/" + j + ".jpg");
                            filesToDownload.add(filesUrl + "pages/large/" + j + ".jpg");
                            if (AppDetails.isTablet ||
                                    AppDetails.isKindle) {
                                filesToDownload.add(filesUrl + "pages/tablet/" + j + ".jpg");
                            } else {
                                filesToDownload.add(filesUrl + "pages/smartphone/" + j + ".jpg");
                            }
                        }
                        String audioBookEnabledValue = parser.getAttributeValue(null, "value189");
                        if (audioBookEnabledValue != null) {
                            // audioBookEnabled only affects value011 tags that come after this tag
                            // in the document, since the flag is checked as parsing goes along.
                            audioBookEnabled = audioBookEnabledValue.equalsIgnoreCase("true");
                        }
                        String bannersEnabledString = parser.getAttributeValue(null, "value210");
                        if (bannersEnabledString != null) {
                            bannersEnabled = bannersEnabledString.equalsIgnoreCase("true");
                            if (bannersEnabled) {
                                filesToDownload.add(filesUrl + "data/topbanner.xml");
                            }
                        }
                        String backgroundAudioValue = parser.getAttributeValue(null, "value190");
                        if (backgroundAudioValue != null) {
                            boolean backgroundAudio = backgroundAudioValue.equalsIgnoreCase("true");
                            if (backgroundAudio) {
                                filesToDownload.add(filesUrl + "assets/background/background.mp3");
                            }
                        }
                        String introUrl = parser.getAttributeValue(null, "value051");
                        if (!introUrl.equals("")) {
                            // toLowerCase makes the ".swf" test case-insensitive, so "Intro.SWF"
                            // is not queued; any other non-empty value is queued under files/.
                            if (introUrl.toLowerCase().indexOf(".swf") == -1) {
                                filesToDownload.add(filesUrl + introUrl);
                            }
                        }
                        String preloaderColour = parser.getAttributeValue(null, "value052d");
                        // Colours arrive in "0x" form and are stored in "#" form, e.g. "0xFF0000"
                        // becomes "#FF0000".
                        issueInfo.preloaderColor = preloaderColour.replace("0x", "#");
                        // When value213a is "1" no background is read; otherwise value213b chooses
                        // between a colour (0) and an image (any other number).
                        boolean defaultBg = parser.getAttributeValue(null, "value213a").equalsIgnoreCase("1");
                        if (!defaultBg) {
                            int bgType = Integer.parseInt(parser.getAttributeValue(null, "value213b"));
                            if (bgType == 0) {
                                String backgroundColor = parser.getAttributeValue(null, "value213d");
                                issueInfo.backgroundColor = backgroundColor.replace("0x", "#");
                            } else {
                                String backgroundUrl = filesUrl + parser.getAttributeValue(null, "value213c");
                                // An empty value213c leaves backgroundUrl equal to "files/", which
                                // is not queued and leaves backgroundImage unchanged.
                                if (!backgroundUrl.equalsIgnoreCase(filesUrl)) {
                                    filesToDownload.add(backgroundUrl);
                                    issueInfo.backgroundImage = backgroundUrl;
                                }
                            }
                        }
                        // value034 and value038 must be integers; a missing or non-numeric value
                        // throws here and ends parsing through the catch below.
                        int contentsEnabled = Integer.parseInt(parser.getAttributeValue(null, "value034"));
                        if (contentsEnabled > 0) {
                            filesToDownload.add(filesUrl + "data/menuinfo.xml");
                        }
                        int searchEnabled = Integer.parseInt(parser.getAttributeValue(null, "value038"));
                        if (searchEnabled > 0) {
                            filesToDownload.add(filesUrl + "data/search.html");
                        }
                    } else if (tagName.equalsIgnoreCase("ibuttons")) {
                        // Moves to the first child start tag; each loop pass reads one child, and
                        // the loop ends at a tag whose name is not 7 characters, such as the
                        // closing ibuttons tag.
                        parser.nextTag();
                        tagName = parser.getName();
                        // only button tags whose names are 7 characters long are read
                        while (tagName.length() == 7) {
                            BUTTON buttonId = BUTTON.APPLICATION;
                            // The last two characters of the name are parsed as the button number,
                            // e.g. a name ending "08" gives 8 and VIDEO; numbers with no case keep
                            // APPLICATION and add no file.
                            switch (Integer.parseInt(tagName.substring(5))) {
                                case (1):
                                    buttonId = BUTTON.AUDIO;
                                    break;
                                case (2):
                                    buttonId = BUTTON.COMMENT;
                                    break;
                                case (4):
                                    buttonId = BUTTON.EMAIL;
                                    break;
                                case (6):
                                    buttonId = BUTTON.JUMPTO;
                                    break;
                                case (8):
                                    buttonId = BUTTON.VIDEO;
                                    break;
                                case (9):
                                    buttonId = BUTTON.WEBLINK;
                                    break;
                                case (11):
                                    buttonId = BUTTON.INFORMATION;
                                    break;
                                case (12):
                                    buttonId = BUTTON.IMAGE_GALLERY;
                                    break;
                                case (13):
                                    buttonId = BUTTON.CART;
                                    break;
                                case (14):
                                    buttonId = BUTTON.ANIMATION;
                                    break;
                                case (15):
                                    buttonId = BUTTON.TEL;
                                    break;

                            }
                            // nextText returns the element's text and leaves the parser on its end
                            // tag, so the nextTag below moves on to the next sibling or to the
                            // closing tag.
                            String buttonValue = parser.nextText();
                            switch (buttonId) {
                                case AUDIO:
                                    // A value of "dot" in any case queues no icon; any other value
                                    // queues the fixed icon file for that button.
                                    if (!buttonValue.equalsIgnoreCase("dot")) {
                                        filesToDownload.add(filesUrl + "assets/buttons/ao.png");
                                    }
                                    break;
                                case COMMENT:
                                    if (!buttonValue.equalsIgnoreCase("dot")) {
                                        filesToDownload.add(filesUrl + "assets/buttons/ct.png");
                                    }
                                    break;
                                case EMAIL:
                                    if (!buttonValue.equalsIgnoreCase("dot")) {
                                        filesToDownload.add(filesUrl + "assets/buttons/el.png");
                                    }
                                    break;
                                case JUMPTO:
                                    if (!buttonValue.equalsIgnoreCase("dot")) {
                                        filesToDownload.add(filesUrl + "assets/buttons/jt.png");
                                    }
                                    break;
                                case VIDEO:
                                    if (!buttonValue.equalsIgnoreCase("dot")) {
                                        filesToDownload.add(filesUrl + "assets/buttons/vo.png");
                                    }
                                    break;
                                case WEBLINK:
                                    if (!buttonValue.equalsIgnoreCase("dot")) {
                                        filesToDownload.add(filesUrl + "assets/buttons/wk.png");
                                    }
                                    break;
                                case INFORMATION:
                                    if (!buttonValue.equalsIgnoreCase("dot")) {
                                        filesToDownload.add(filesUrl + "assets/buttons/in.png");
                                    }
                                    break;
                                case IMAGE_GALLERY:
                                    if (!buttonValue.equalsIgnoreCase("dot")) {
                                        filesToDownload.add(filesUrl + "assets/buttons/ig.png");
                                    }
                                    break;
                                case CART:
                                    if (!buttonValue.equalsIgnoreCase("dot")) {
                                        filesToDownload.add(filesUrl + "assets/buttons/sc.png");
                                    }
                                    break;
                                case ANIMATION:
                                    if (!buttonValue.equalsIgnoreCase("dot")) {
                                        filesToDownload.add(filesUrl + "assets/buttons/an.png");
                                    }
                                    break;
                                case TEL:
                                    if (!buttonValue.equalsIgnoreCase("dot")) {
                                        filesToDownload.add(filesUrl + "assets/buttons/ph.png");
                                    }
                                    break;
                            }
                            parser.nextTag();
                            tagName = parser.getName();
                        }
                    } else if (tagName.equalsIgnoreCase("value012")) {
                        String type = parser.getAttributeValue(null, "value013");
                        // For type "hot" the real type is taken from value013a before the media
                        // check.
                        if (type.equalsIgnoreCase("hot")) {
                            type = parser.getAttributeValue(null, "value013a");
                        }
                        if (type.equalsIgnoreCase("vos") ||
                                type.equalsIgnoreCase("pvl") ||
                                type.equalsIgnoreCase("vema") ||
                                type.equalsIgnoreCase("vemp") ||
                                type.equalsIgnoreCase("aos") ||
                                type.equalsIgnoreCase("pal")) {
                            String mediaUrl = filesUrl + parser.getAttributeValue(null, "value020");
                            // The contains check keeps a file shared by several tags from being
                            // queued twice; an empty value020 gives just "files/" and is skipped.
                            if (!mediaUrl.equalsIgnoreCase(filesUrl) && !filesToDownload.contains(mediaUrl)) {
                                filesToDownload.add(mediaUrl);
                            }
                            // Only the vema and vemp types also have a second file, read from
                            // value020a.
                            if (type.equalsIgnoreCase("vema") || type.equalsIgnoreCase("vemp")) {
                                String posterUrl = filesUrl + parser.getAttributeValue(null, "value020a");
                                if (!posterUrl.equalsIgnoreCase(filesUrl) && !filesToDownload.contains(posterUrl)) {
                                    filesToDownload.add(posterUrl);
                                }
                            }
                        }
                    } else if (audioBookEnabled &&
                            tagName.equalsIgnoreCase("value011")) {
                        String type = parser.getAttributeValue(null, "value013");
                        if (type.equalsIgnoreCase("aud")) {
                            String audioUrl = filesUrl + parser.getAttributeValue(null, "value020");
                            if (!audioUrl.equalsIgnoreCase(filesUrl) && !filesToDownload.contains(audioUrl)) {
                                filesToDownload.add(audioUrl);
                            }
                        }
                    } else if (tagName.equalsIgnoreCase("value010")) {
                        String imageUrl = filesUrl + parser.getAttributeValue(null, "value020");
                        if (!imageUrl.equalsIgnoreCase(filesUrl) && !filesToDownload.contains(imageUrl)) {
                            filesToDownload.add(imageUrl);
                        }
                        // value010 tags can name both an image (value020) and a thumbnail
                        // (value020c); each is queued only if non-empty and not yet listed.
                        String thumbUrl = filesUrl + parser.getAttributeValue(null, "value020c");
                        if (!thumbUrl.equalsIgnoreCase(filesUrl) && !filesToDownload.contains(thumbUrl)) {
                            filesToDownload.add(thumbUrl);
                        }
                    }
                }
                eventType = parser.next();
            }
            connection.disconnect();
            // From here on the index is known, so a failure while reading banners no longer
            // cancels the task and the files already listed are still downloaded.
            indexRead = true;

            //parse banners xml
            if (bannersEnabled) {
                String bannerUrl = issueInfo.url;
                bannerUrl += filesUrl + "data/topbanner.xml";
                parser = getUriXmlPullParser(bannerUrl);
                // Set at an image start tag so that the next TEXT event is taken as that image's
                // file name, then cleared.
                boolean foundImage = false;
                if (parser != null) {
                    eventType = parser.getEventType();
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        if (eventType == XmlPullParser.START_TAG) {
                            if (parser.getName().equalsIgnoreCase("image")) {
                                foundImage = true;
                            }
                        }
                        if (eventType == XmlPullParser.TEXT && foundImage) {
                            foundImage = false;
                            String text = parser.getText();
                            // Names containing ".swf" (case-sensitive here) are not downloaded;
                            // others go under files/assets/banner/.
                            if (!text.contains(".swf")) {
                                filesToDownload.add(filesUrl + "assets/banner/" + text);
                            }
                        }
                        eventType = parser.next();

                    }
                }
            }
            // When banners are enabled the field now holds the banner connection, so this
            // disconnects that one.
            connection.disconnect();
        } catch (Exception e) {
            // Without its index the issue's pages are unknown, so nothing is downloaded and the
            // issue is not marked complete (see onCancelled).
            if (!indexRead) {
                // cancel(false) only sets the flag; the download loop below checks isCancelled()
                // before its first file and exits, and AsyncTask then calls onCancelled.
                cancel(false);
            }
        }
        if (connection != null) {
            connection.disconnect();
        }

        // The total is stored on the issue and read back, so progress is measured against the same
        // count the issue holds.
        issueInfo.setNumFilesToDownload(filesToDownload.size());
        int len = issueInfo.getNumFilesToDownload();
        for (int i = 0; i < len ; i++){
            if (isCancelled()) break;
            // Each file gets its own budget of tries.
            attempts = 0;
            downloadFile(filesToDownload.get(i), i, len);
        }
        return null;
    }

    private void downloadFile(String fileUrl, int current, int total){
        // Any path with a ".." segment is skipped, so files are only written under the issue's
        // local folder.
        if (hasParentReference(fileUrl)) {
            Log.w(TAG, "Skipping file outside issue folder: " + fileUrl);
            return;
        }
        try {
            attempts++;
            // The returned connection is connected but its stream is not used; the file body is
            // read from a second stream opened on the same URL.
            URL url = new URL (issueInfo.url + fileUrl);
            URLConnection connection = url.openConnection();
            connection.connect();

            // download the file
            InputStream input = new BufferedInputStream(url.openStream());
            // The folder is the path up to its last '/', e.g. "files/pages/large/3.jpg" creates
            // localPath + "files/pages/large".
            File path = new File(issueInfo.localPath + fileUrl.substring(0, fileUrl.lastIndexOf('/')));

            path.mkdirs();
            // An existing file is overwritten from the start by the FileOutputStream.
            File partialFile = new File(issueInfo.localPath + fileUrl);
            partialFile.createNewFile();
            OutputStream output = new FileOutputStream(partialFile);

            byte data[] = new byte[1024];
            int count;
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }

            output.flush();
            output.close();
            input.close();
            // Progress is reported only when a file succeeds, e.g. current 4 of total 10 gives
            // (5*100)/10 = 50; a file that fails 5 times publishes nothing.
            publishProgress(((current+1)*100)/total);

            Thread.sleep(16);
        } catch (Exception e) {
            // The retry is a recursive call that increments attempts again, so a file is tried at
            // most 5 times: after the fifth failure attempts is 5 and the exception is dropped.
            if (attempts < 5) {
                downloadFile(fileUrl, current, total);
            }
        }
    }
    /**
     * Splits on both '/' and '\' and matches whole segments, e.g. "files/../x" is rejected but
     * "files/a..b.png" is accepted.
     */
    private static boolean hasParentReference(String fileUrl) {
        for (String segment : fileUrl.split("[/\\\\]")) {
            if (segment.equals("..")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Nothing to prepare here; the DOWNLOADING state is set at the start of doInBackground.
     */
    @Override
    protected void onPreExecute() {

    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs only when the task was not cancelled; a cancelled task goes to onCancelled instead.
        if (notification != null) {
            mNotificationId++;
            mngr.notify(mNotificationId, notification);
        }
        issueInfo.completeDownload();
    }

    /**
     * Opens the URL, stores the connection in the connection field for the caller to disconnect,
     * and returns a parser on the response body, or null if the parser cannot be created, an
     * IOException occurs or the input is rejected.
     */
    protected XmlPullParser getUriXmlPullParser(final String urlStr) {

        InputStream  stream     = null;
        URL          url        = null;
        XmlPullParser parser     = null;

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // Namespace-aware parsing leaves getName returning local names, which the callers
            // compare case-insensitively.
            factory.setNamespaceAware(true);
            parser = factory.newPullParser();
        } catch (XmlPullParserException e) {
            Log.e("getUriXmlPullParser", "Unable to create XmlPullParser", e);
            return null;
        }

        try {
            url = new URL(urlStr);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        try {
            connection = (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            e.printStackTrace();
        }

        StringBuilder httpResponse = new StringBuilder();
        try {

            connection.setRequestProperty("User-Agent", "");
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.connect();

            int statusCode = connection.getResponseCode();
            // Only one 301 redirect is followed, to the Location header; if the second response is
            // not 200, stream stays null.
            if(statusCode == 301){
                String newUrl ="";

                String headers = connection.getHeaderField("Location");
                if(headers != null && !headers.contentEquals(""))
                {
                    newUrl = headers;
                }
                Log.d("Downloader", "New URL: " + newUrl);

                try {
                    connection.disconnect();
                    url = new URL(newUrl);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                connection = (HttpURLConnection) url.openConnection();

                connection.setRequestProperty("User-Agent", "");
                connection.setRequestMethod("GET");
                connection.setDoInput(true);
                connection.connect();
                statusCode = connection.getResponseCode();

            }
            // Any status other than 200, including other redirects, leaves stream null.
            if (statusCode == HttpURLConnection.HTTP_OK) {
                stream = connection.getInputStream();
            }
        }
        catch (IOException e) {
            return null;
        }

        try {
            // A null encoding lets the parser detect it from the document.
            parser.setInput(stream, null);
        } catch (XmlPullParserException e) {
            parser = null;
        }
        return parser;
    }

    /**
     * Button kinds read from ibuttons; the parsing picks APPLICATION as its default and never
     * selects DOWNLOAD, FLASH or NOTES.
     */
    enum BUTTON {
        AUDIO, COMMENT, DOWNLOAD, EMAIL, FLASH, JUMPTO, NOTES, VIDEO, WEBLINK, APPLICATION, INFORMATION, IMAGE_GALLERY, CART, ANIMATION, TEL
    }
}
