/*
 * Displays one block of HTML text from the "TextContent" argument in a themed panel: black
 * background with white text for the dark skin, the reverse otherwise. The text is wrapped in a
 * minimal HTML document, rendered through Html.fromHtml, and given LinkMovementMethod so links in
 * it respond to taps.
 */
package com.evrelio.nativeapp.tdiflipbook.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;

public class InfoFrag extends Fragment {

    public InfoFrag() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Arguments are required; a missing "TextContent" gives null, which the string
        // concatenation below writes out as the word null.
        Bundle bundle = this.getArguments();
        String TextContent = bundle.getString("TextContent");

        View viewLayout = inflater.inflate(R.layout.interactive_info_panel, container, false);

        TextView tView = (TextView) viewLayout.findViewById(R.id.info_textView);

        if (BookInfo.getSavedInstance().getSkinTheme().equals(BookInfo.SkinTheme.DARK_THEME)) {
            viewLayout.setBackgroundColor(Color.parseColor("#000000"));
            tView.setBackgroundColor(Color.parseColor("#000000"));
            tView.setTextColor(Color.parseColor("#FFFFFF"));
        } else {
            viewLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
            tView.setBackgroundColor(Color.parseColor("#FFFFFF"));
            tView.setTextColor(Color.parseColor("#000000"));
        }

        final String mainText = "<html><head></head><br/><body>" + TextContent + "</body></html>";
        tView.setText(Html.fromHtml(mainText));
        tView.setMovementMethod(LinkMovementMethod.getInstance());

        return viewLayout;
    }
}
