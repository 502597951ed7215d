package com.evrelio.nswcaravan;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;
import android.widget.EditText;

import com.evrelio.nativeapp.FullScreenViewActivity;
import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.FlipbookPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlipbookScratchTest {

    static void say(String s) { System.out.println("=== " + s); }

    static List<View> items(FullScreenViewActivity a) {
        FlipbookPager p = FlipbookHarness.pager(a);
        ViewGroup g = (ViewGroup) p.getPage(a.getCurrentPage() - 1).findViewById(R.id.interactive_grid);
        List<View> out = new ArrayList<View>();
        for (int i = 0; i < g.getChildCount(); i++) out.add(g.getChildAt(i));
        return out;
    }

    static <T extends View> List<T> all(View v, Class<T> c, List<T> out) {
        if (c.isInstance(v)) out.add(c.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), c, out);
        return out;
    }

    static String started() {
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return String.valueOf(i) + (i != null && i.getExtras() != null ? " " + i.getExtras().keySet() : "");
    }

    @Test
    public void explore() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ActivityController<FullScreenViewActivity> c = FlipbookHarness.open();
        FullScreenViewActivity a = c.get();
        View root = a.getWindow().getDecorView();
        List<View> it = items(a);
        say("page1 items " + it);
        FlipbookHarness.tap(it.get(0)); say("wl " + started());
        FlipbookHarness.tap(it.get(1)); say("info texts " + AppHarness.texts(root));
        AppHarness.screenshot(a, new File("target/i1.png"));
        FlipbookHarness.tap(a.findViewById(R.id.exit_interactive_popup)); say("closed " + a.findViewById(R.id.popup_container).getVisibility());
        FlipbookHarness.tap(it.get(2)); say("em " + started());
        FlipbookHarness.tap(it.get(3)); say("pho " + started() + " dialog " + ShadowAlertDialog.getLatestAlertDialog());
        FlipbookHarness.nextPage(a);
        it = items(a);
        say("page2 items " + it);
        FlipbookHarness.tap(it.get(0));
        List<VideoView> vv = all(root, VideoView.class, new ArrayList<VideoView>());
        for (VideoView v : vv) say("video " + v.isShown() + " " + shadowOf(v).getVideoPath() + " " + shadowOf(v).getVideoURIString() + " state " + shadowOf(v).getCurrentVideoState());
        say("popup texts " + AppHarness.texts(root));
        FlipbookHarness.tap(a.findViewById(R.id.exit_interactive_popup));
        FlipbookHarness.tap(it.get(2));
        say("audio panel " + a.findViewById(R.id.audio_panel).getVisibility());
        FlipbookHarness.idle(1000);
        AppHarness.screenshot(a, new File("target/i2.png"));
        FlipbookHarness.tap(a.findViewById(R.id.audio_close));
        FlipbookHarness.nextPage(a);
        it = items(a);
        say("page3 items " + it);
        FlipbookHarness.tap(it.get(0));
        say("gallery texts " + AppHarness.texts(root));
        AppHarness.screenshot(a, new File("target/i3.png"));
        FlipbookHarness.tap(a.findViewById(R.id.exit_interactive_popup));
        FlipbookHarness.nextPage(a);
        it = items(a);
        say("page4 items " + it);
        FlipbookHarness.tap(it.get(0));
        for (WebView w : all(root, WebView.class, new ArrayList<WebView>())) say("web " + w.isShown() + " " + shadowOf(w).getLastLoadedUrl());
        say("ani texts " + AppHarness.texts(root));
        FlipbookHarness.tap(a.findViewById(R.id.exit_interactive_popup));
        FlipbookHarness.tap(it.get(1)); say("gtp page " + a.getCurrentPage());
        FlipbookHarness.nextPage(a); FlipbookHarness.nextPage(a);
        it = items(a);
        say("page4 again " + a.getCurrentPage());
        FlipbookHarness.tap(it.get(2)); say("hot page " + a.getCurrentPage());
        for (int k = 0; k < 4; k++) FlipbookHarness.nextPage(a);
        say("page " + a.getCurrentPage() + " ad " + a.findViewById(R.id.ad_panel).getVisibility());
        FlipbookHarness.tap(a.findViewById(R.id.advert_image)); say("ad " + started());
        FlipbookHarness.tap(a.findViewById(R.id.exit_ad_panel));
        FlipbookHarness.nextPage(a);
        say("page " + a.getCurrentPage() + " login " + a.findViewById(R.id.login_panel).getVisibility());
        AppHarness.screenshot(a, new File("target/i4.png"));
        ((EditText) a.findViewById(R.id.login_name_entry)).setText("reader");
        ((EditText) a.findViewById(R.id.login_password_entry)).setText("wrong");
        FlipbookHarness.tap(a.findViewById(R.id.login_submit));
        FlipbookHarness.idle(3000);
        say("toast " + ShadowToast.getTextOfLatestToast() + " login " + a.findViewById(R.id.login_panel).getVisibility());
        ((EditText) a.findViewById(R.id.login_name_entry)).setText("reader");
        ((EditText) a.findViewById(R.id.login_password_entry)).setText("touring2016");
        FlipbookHarness.tap(a.findViewById(R.id.login_submit));
        FlipbookHarness.idle(3000);
        say("login " + a.findViewById(R.id.login_panel).getVisibility() + " locked " + a.getBookInfo().publicationLocked() + " auth " + a.getBookInfo().isUserAuthenticated());
    }
}
