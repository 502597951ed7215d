/*
 * Opens the reader through FlipbookHarness, turns forward to a page with turnTo, takes that page's
 * item views with FlipbookHarness.items and taps them. Each result is then read from Robolectric
 * shadows: the next started intent, the pop-up's first text, a VideoView's path and state, the
 * recorded media players, or what a WebView loaded. Each call to started consumes one recorded
 * intent, so it is read right after the tap that should start it. Tests that close and reopen the
 * reader check what persists across activities, and the @After step destroys any reader left open.
 */
package com.evrelio.nswcaravan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.VideoView;

import com.evrelio.nativeapp.FullScreenViewActivity;
import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.FlipbookPager;
import com.evrelio.nativeapp.tdiflipbook.fragments.AudioPlayerView;
import com.evrelio.nativeapp.tdiflipbook.fragments.ImageGalleryView;
import com.evrelio.nativeapp.tdiflipbook.fragments.ImageGalleryImageView;
import com.evrelio.nativeapp.tdiflipbook.fragments.VideoPlayerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * E12: every item type of the sample laid out by PageInteractiveGrid does its job (page 1: web link,
 * info, e-mail, phone; page 2: pop-up video, embedded video, audio; page 3: galleries; page 4:
 * animation, go-to-page, hotspot; page 5: the advert that starts by itself). E13: page 6 is behind
 * the publication's sign-in, checked by the stub's login service. The sample "videos" has a
 * YouTube and a Vimeo video on its page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlipbookPageItemsTest {

    @After
    public void leaveTheReader() {
        // Needed because, per FlipbookHarness.close, the book stays in statics until the reader is
        // destroyed.
        FlipbookHarness.close();
    }

    static Intent started() {
        // getNextStartedActivity removes the intent it returns from the recorded queue, so each
        // call sees the next one, or null when none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static String popUpTitle(FullScreenViewActivity activity) {
        // The pop-up's title is taken as the first text collected under the pop-up panel.
        return AppHarness.texts(activity.findViewById(R.id.popup_panel)).get(0);
    }

    static void turnTo(FullScreenViewActivity activity, int page) {
        // Only turns forward, one swipe per page: from 2 to 4 that is two swipes. A target at or
        // below the current page gives no swipe, so the assertion then holds only if the reader is
        // already there.
        for (int i = activity.getCurrentPage(); i < page; i++) {
            FlipbookHarness.nextPage(activity);
        }
        assertEquals(page, activity.getCurrentPage());
    }

    @Test
    public void pageOneLinksInfoMailAndPhone() {
        // the device's dialer
        ResolveInfo dialer = new ResolveInfo();
        // Registering an activity for this exact dial intent lets the package manager resolve it,
        // as on a device with a dialer. The number matches the one the phone item must dial.
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "com.android.dialer";
        dialer.activityInfo.name = "DialtactsActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:0298765432")), dialer);
        FullScreenViewActivity activity = FlipbookHarness.open().get();
        List<View> items = FlipbookHarness.items(activity);
        // Page 1 has four items in layout order: web link, info, e-mail, phone.
        assertEquals(4, items.size());

        FlipbookHarness.tap(items.get(0));
        Intent browser = started();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.publisher.example/caravan-guide", browser.getDataString());

        FlipbookHarness.tap(items.get(1));
        assertEquals("About this issue", popUpTitle(activity));
        assertTrue(AppHarness.texts(activity.findViewById(R.id.popup_panel)).get(1)
                .contains("Welcome to the Autumn Touring issue"));
        FlipbookHarness.tap(activity.findViewById(R.id.exit_interactive_popup));
        assertEquals(View.GONE, activity.findViewById(R.id.popup_container).getVisibility());

        FlipbookHarness.tap(items.get(2));
        // The e-mail item starts a wrapper intent; the mail itself, with its type and recipient,
        // is in its EXTRA_INTENT.
        Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[] { "editor@publisher.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        FlipbookHarness.tap(items.get(3));
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0298765432", dial.getDataString());
    }

    @Test
    public void pageTwoPlaysItsVideosAndAudioFromTheDownloadedFiles() {
        // Every source reports a 60000 ms duration, and each new MediaPlayer's shadow is recorded,
        // so the audio panel's player can later be found by its position in the list.
        final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // the device's decoder: every source plays for a minute
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((MediaPlayer player, ShadowMediaPlayer shadow) -> players.add(shadow));
        FullScreenViewActivity activity = FlipbookHarness.open().get();
        // Media paths are built from the book's local files directory, so the checks below show
        // the items play the downloaded copies.
        String media = activity.getBookInfo().getLocalFilesDirectory() + "files/media/";
        turnTo(activity, 2);
        List<View> items = FlipbookHarness.items(activity);
        assertEquals(3, items.size());

        // pop-up video
        FlipbookHarness.tap(items.get(0));
        assertEquals("Video", popUpTitle(activity));
        ShadowVideoView popUp = shadowOf(FlipbookHarness.all(activity.findViewById(R.id.popup_panel), VideoView.class).get(0));
        assertEquals(media + "coast-road.mp4", popUp.getVideoPath());
        assertEquals(ShadowVideoView.START, popUp.getCurrentVideoState());
        FlipbookHarness.tap(activity.findViewById(R.id.exit_interactive_popup));

        // embedded video: its poster starts it
        VideoPlayerView embedded = FlipbookHarness.all(items.get(1), VideoPlayerView.class).get(0);
        // The embedded video starts only when its poster image is tapped. Its VideoView then holds
        // the downloaded file and the START state.
        FlipbookHarness.tap(FlipbookHarness.all(embedded, ImageGalleryImageView.class).get(0));
        ShadowVideoView inPage = shadowOf(FlipbookHarness.all(embedded, VideoView.class).get(0));
        assertEquals(media + "campsite-tour.mp4", inPage.getVideoPath());
        assertEquals(ShadowVideoView.START, inPage.getCurrentVideoState());

        // audio panel
        int before = players.size();
        // Players created by the audio tap are those from index before onward. The last one
        // carries the interview source, and any earlier ones must have reached END.
        FlipbookHarness.tap(items.get(2));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.audio_panel).getVisibility());
        // The newest player may not be started right after the tap, so this polls up to 3000 ms
        // for the STARTED state.
        assertTrue(FlipbookHarness.waitFor(3000,
                () -> players.get(players.size() - 1).getState() == ShadowMediaPlayer.State.STARTED));
        assertEquals(Uri.parse("file://" + media + "interview.mp3"), players.get(players.size() - 1).getSourceUri());
        // the player it replaced (the panel's first, with no source) is released
        for (ShadowMediaPlayer replaced : players.subList(before, players.size() - 1)) {
            assertEquals(ShadowMediaPlayer.State.END, replaced.getState());
        }
        // a layout pass that moves the player keeps its button square at the player's height
        AudioPlayerView audio = FlipbookHarness.all(activity.findViewById(R.id.audio_panel), AudioPlayerView.class).get(0);
        // moveBy shifts the player 10 px with its size fixed. The first child's layout width and
        // height must then both equal the player's height.
        moveBy(audio, 10);
        assertEquals(audio.getHeight(), audio.getChildAt(0).getLayoutParams().width);
        assertEquals(audio.getHeight(), audio.getChildAt(0).getLayoutParams().height);
        FlipbookHarness.tap(activity.findViewById(R.id.audio_close));
        assertEquals(View.GONE, activity.findViewById(R.id.audio_panel).getVisibility());
    }

    @Test
    public void galleriesAnimationJumpsAndTheAdvert() {
        FullScreenViewActivity activity = FlipbookHarness.open().get();
        turnTo(activity, 3);
        List<View> items = FlipbookHarness.items(activity);
        // the embedded gallery shows on the page itself
        assertTrue(AppHarness.texts(items.get(1)).contains("The test van"));
        // On page 3, item 1 is the embedded gallery, whose caption is already on the page. Item 0
        // opens the pop-up gallery, whose first image starts a view intent for its link.
        FlipbookHarness.tap(items.get(0));
        assertEquals("Image Gallery", popUpTitle(activity));
        assertTrue(AppHarness.texts(activity.findViewById(R.id.popup_panel)).contains("Lake Jindabyne"));
        FlipbookHarness.tap(FlipbookHarness.all(activity.findViewById(R.id.popup_panel), ImageGalleryImageView.class).get(0));
        assertEquals("http://www.publisher.example/parks/lake", started().getDataString());
        FlipbookHarness.tap(activity.findViewById(R.id.exit_interactive_popup));

        // One turn from page 3 gives page 4, where item 0 is the animation, item 1 the go-to-page
        // and item 2 the hotspot.
        FlipbookHarness.nextPage(activity);
        items = FlipbookHarness.items(activity);
        FlipbookHarness.tap(items.get(0));
        assertEquals("Animation", popUpTitle(activity));
        WebView animation = FlipbookHarness.all(activity.findViewById(R.id.popup_panel), WebView.class).get(0);
        // The animation loads its index.html under the sample's server address, not a local file
        // path.
        assertEquals("http://samples.publisher.example/flipbooks/sample/files/anim/index.html",
                shadowOf(animation).getLastLoadedUrl());
        FlipbookHarness.tap(activity.findViewById(R.id.exit_interactive_popup));
        // go to page 2, then back on page 4 the hotspot goes to page 1
        FlipbookHarness.tap(items.get(1));
        assertEquals(2, activity.getCurrentPage());
        // Going from 2 back to 4 takes two swipes. The items are then fetched again for page 4
        // before the hotspot, item 2, sends the reader to page 1.
        turnTo(activity, 4);
        FlipbookHarness.tap(FlipbookHarness.items(activity).get(2));
        assertEquals(1, activity.getCurrentPage());

        // page 5's advert opens by itself; the image opens its link
        assertEquals(View.GONE, activity.findViewById(R.id.ad_panel).getVisibility());
        // The advert panel stays hidden until page 5 comes up, then opens without a tap, and its
        // close button hides it again.
        turnTo(activity, 5);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_panel).getVisibility());
        FlipbookHarness.tap(activity.findViewById(R.id.advert_image));
        assertEquals("http://www.publisher.example/offers", started().getDataString());
        FlipbookHarness.tap(activity.findViewById(R.id.exit_ad_panel));
        assertEquals(View.GONE, activity.findViewById(R.id.ad_panel).getVisibility());
    }

    @Test
    public void lastPageLocksUntilTheServerAcceptsTheReadersPasswordAndStaysOpenAfterARestart() {
        FullScreenViewActivity activity = FlipbookHarness.open().get();
        View login = activity.findViewById(R.id.login_panel);
        turnTo(activity, 5);
        // Page 5's advert is closed before moving on, so only the login panel is left to check on
        // page 6.
        FlipbookHarness.tap(activity.findViewById(R.id.exit_ad_panel));
        assertEquals(View.GONE, login.getVisibility());
        turnTo(activity, 6);
        assertEquals(View.VISIBLE, login.getVisibility());

        // The password check goes to the server, so each outcome is awaited for up to 10000 ms. A
        // rejected pair leaves a toast with the panel still up, while the accepted pair hides the
        // panel and marks the reader authenticated.
        signIn(activity, "reader", "touring2015");
        assertTrue(FlipbookHarness.waitFor(10000, () -> "Invalid Login Details".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(View.VISIBLE, login.getVisibility());

        signIn(activity, "reader", "touring2016");
        assertTrue(FlipbookHarness.waitFor(10000, () -> login.getVisibility() == View.GONE));
        assertTrue(activity.getBookInfo().isUserAuthenticated());

        // the saved sign-in is checked again without asking
        FlipbookHarness.close();
        activity = FlipbookHarness.open().get();
        turnTo(activity, 5);
        FlipbookHarness.tap(activity.findViewById(R.id.exit_ad_panel));
        turnTo(activity, 6);
        // No details are typed this time; the panel must be gone after three idle seconds on page
        // 6.
        FlipbookHarness.idle(3000);
        assertEquals(View.GONE, activity.findViewById(R.id.login_panel).getVisibility());
    }

    @Test
    public void galleriesKeepTheirThemeTextButtonsAndSizesAndFetchAgainImagesThatNoLongerDecode() throws Exception {
        FullScreenViewActivity activity = FlipbookHarness.open().get();
        String gallery = activity.getBookInfo().getLocalFilesDirectory() + "files/gallery/";
        // page 3's embedded gallery: the light theme's white, its text shown and closed, its pager sized in pixels
        turnTo(activity, 3);
        ImageGalleryView embedded = FlipbookHarness.all(FlipbookHarness.items(activity).get(1), ImageGalleryView.class).get(0);
        FlipbookPager pages = FlipbookHarness.all(embedded, FlipbookPager.class).get(0);
        // The embedded gallery's pager has a white ColorDrawable background. Tapping the title
        // shows the item text, and its close button hides it again.
        assertEquals(Color.WHITE, ((ColorDrawable) pages.getBackground()).getColor());
        View text = embedded.findViewById(R.id.gallery_item_text);
        FlipbookHarness.tap(embedded.findViewById(R.id.gallery_item_title));
        assertEquals(View.VISIBLE, text.getVisibility());
        FlipbookHarness.tap(embedded.findViewById(R.id.gallery_text_close));
        assertEquals(View.GONE, text.getVisibility());
        // After a layout pass that only moves the gallery, the pager's layout params equal the
        // gallery's width and height in pixels.
        moveBy(embedded, 10);
        assertEquals(embedded.getWidth(), pages.getLayoutParams().width);
        assertEquals(embedded.getHeight(), pages.getLayoutParams().height);

        // saved gallery images that no longer decode are fetched again, thumbnails at the scaler's thumbnail width
        FlipbookHarness.close();
        // With the reader closed, both saved images are overwritten with bytes that do not decode,
        // so the reopened reader must fetch them again.
        for (String name : new String[] { "van.jpg", "lake-thumb.jpg" }) {
            FileOutputStream out = new FileOutputStream(gallery + name);
            out.write("not an image".getBytes());
            out.close();
        }
        activity = FlipbookHarness.open().get();
        turnTo(activity, 3);
        final ImageGalleryImageView van = FlipbookHarness.all(FlipbookHarness.items(activity).get(1), ImageGalleryImageView.class).get(0);
        // Each image is awaited up to 5000 ms until its drawable holds a bitmap. The refetched
        // thumbnail is 150 px wide on screen and on disk, and the full image is 400 px wide.
        assertTrue(FlipbookHarness.waitFor(5000, () -> ((BitmapDrawable) van.getDrawable()).getBitmap() != null));
        FlipbookHarness.tap(FlipbookHarness.items(activity).get(0));
        final ImageGalleryImageView lake = (ImageGalleryImageView) activity.findViewById(R.id.popup_panel).findViewById(R.id.thumbnailImageView);
        assertTrue(FlipbookHarness.waitFor(5000, () -> ((BitmapDrawable) lake.getDrawable()).getBitmap() != null));
        assertEquals(150, ((BitmapDrawable) lake.getDrawable()).getBitmap().getWidth());
        assertEquals(150, BitmapFactory.decodeFile(gallery + "lake-thumb.jpg").getWidth());
        assertEquals(400, BitmapFactory.decodeFile(gallery + "van.jpg").getWidth());
    }

    /** A layout pass that moves the view but keeps its size. */
    static void moveBy(View v, int dx) {
        // Asks for layout, measures at exactly the current size, then lays out shifted by dx. For
        // example, a view at left 0, right 300 ends at 10 to 310, still 300 wide.
        v.requestLayout();
        v.measure(View.MeasureSpec.makeMeasureSpec(v.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(v.getHeight(), View.MeasureSpec.EXACTLY));
        v.layout(v.getLeft() + dx, v.getTop(), v.getRight() + dx, v.getBottom());
    }

    @Test
    public void youTubeAndVimeoVideosGiveTheirWholePageToTheWebView() {
        // open always loads the sample, so this flipbook is started directly and then awaited in
        // the same way.
        FullScreenViewActivity activity = FlipbookHarness.start("http://samples.publisher.example/flipbooks/videos/").get();
        FlipbookHarness.waitForPages(activity);
        List<View> items = FlipbookHarness.items(activity);
        VideoPlayerView youTube = FlipbookHarness.all(items.get(0), VideoPlayerView.class).get(0);
        VideoPlayerView vimeo = FlipbookHarness.all(items.get(1), VideoPlayerView.class).get(0);
        // Only the Vimeo poster is tapped; the YouTube view's page is read as it stands, so it
        // must already be loaded.
        FlipbookHarness.tap(FlipbookHarness.all(vimeo, ImageGalleryImageView.class).get(0));
        assertTrue(webPage(youTube).contains("src=\"http://www.youtube.com/embed/Xy7gq2Lk0aE\""));
        assertTrue(webPage(vimeo).contains("src=\"http://player.vimeo.com/video/76979871?portrait=0&amp;color=333\""));
    }

    /** The page a video's web view was given: base64, as a plain one is read as a URL, where '#' ends it. */
    static String webPage(VideoPlayerView video) {
        // Takes the data last given to the web view, requires base64 encoding, decodes it and
        // checks the black-background HTML wrapper around the embed.
        ShadowWebView.LoadData page = shadowOf(FlipbookHarness.all(video, WebView.class).get(0)).getLastLoadData();
        assertEquals("base64", page.encoding);
        String html = new String(Base64.decode(page.data, Base64.DEFAULT));
        assertTrue(html.startsWith("<html><body style='background-color:#000000;"));
        assertTrue(html.endsWith("</body></html>"));
        return html;
    }

    /**
     * Fills both fields and taps submit. Callers wait for the outcome themselves, since the tap
     * only lets the main loop run for 500 ms.
     */
    static void signIn(FullScreenViewActivity activity, String name, String password) {
        ((EditText) activity.findViewById(R.id.login_name_entry)).setText(name);
        ((EditText) activity.findViewById(R.id.login_password_entry)).setText(password);
        FlipbookHarness.tap(activity.findViewById(R.id.login_submit));
    }
}
