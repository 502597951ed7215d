/*
 * Hosts one feature panel inside a themed pop-up frame. The "type" argument picks the title and
 * which panel to create: thumbnails, search, bookmarks or contents. The chosen panel is wired to
 * the hosting FullScreenViewActivity and added into the inner container under the tag
 * "featureInner" through the activity's fragment manager. The close icon removes that inner panel
 * and asks the activity to close the pop-up. The host must be a FullScreenViewActivity, and the
 * arguments must carry a "type".
 */
package com.evrelio.nativeapp.tdiflipbook.featurepanel.featurepanels;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrelio.nativeapp.FullScreenViewActivity;
import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;

public class FeaturePopUpPanel extends Fragment {

    /**
     * These views are assigned in onCreateView and stay null until it runs.
     */
    public FrameLayout outerContainer;
    public FrameLayout innerContainer;
    public FrameLayout header;

    public ImageView closeWindow;
    public TextView featureTitle;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            super.onCreateView(inflater, container, savedInstanceState);
        }

        View view = inflater.inflate(R.layout.interactive_popup_panel, container, false);

        closeWindow = (ImageView)view.findViewById(R.id.exit_interactive_popup);
        innerContainer = (FrameLayout) view.findViewById(R.id.inner_popup_container);
        outerContainer = (FrameLayout) view.findViewById(R.id.outer_container);
        featureTitle = (TextView) view.findViewById(R.id.popup_title);
        header = (FrameLayout) view.findViewById(R.id.popup_header);

        //Show normal and default colours
        Bundle bundle = getArguments();

        // Dark theme gives black backgrounds, white title text and the ic_close icon; any other
        // theme gives white backgrounds, black text and close_icon.
        if(BookInfo.getSavedInstance().getSkinTheme().equals(BookInfo.SkinTheme
                .DARK_THEME)){
            outerContainer.setBackgroundColor(Color.parseColor("#000000"));
            header.setBackgroundColor(Color.parseColor("#000000"));
            Log.e("bob", "5");
            closeWindow.setBackground(getResources().getDrawable(R.drawable.ic_close));
            featureTitle.setTextColor(Color.parseColor("#FFFFFF"));

        } else {
            outerContainer.setBackgroundColor(Color.parseColor("#FFFFFF"));
            header.setBackgroundColor(Color.parseColor("#FFFFFF"));
            Log.e("bob", "4");
            closeWindow.setBackground(getResources().getDrawable(R.drawable.close_icon));
            featureTitle.setTextColor(Color.parseColor("#000000"));
        }

        // "type" must be present, since a switch on a null String throws NullPointerException; a
        // value matching no case adds no inner panel and leaves the title as the layout sets it.
        String type = bundle.getString("type");
        FullScreenViewActivity activity = (FullScreenViewActivity) this.getActivity();

        switch (type) {
            case "thumbs":
                featureTitle.setText("Thumbnails");
                ThumbnailPanelFragment fragment = new ThumbnailPanelFragment();
                // The thumbnail and bookmark panels report back to the activity as their delegate,
                // while the search panel instead gets the activity's search provider.
                fragment.setDelegate(activity);
                getSupportingFragment(fragment, bundle);
                break;

            case "search":
                featureTitle.setText("Search");
                SearchPanelFragment searchFragment = new SearchPanelFragment();
                searchFragment.setProvider(activity.getSearchProvider());
                getSupportingFragment(searchFragment, bundle);
                break;

            case "bookmarks":
                featureTitle.setText("Bookmarks");
                BookmarksPanelFragment bookmarksFragment = new BookmarksPanelFragment();
                bookmarksFragment.setDelegate(activity);
                getSupportingFragment(bookmarksFragment, bundle);
                break;

            case "contents":
                featureTitle.setText("Contents");
                ContentsPanelFragment contentsFragment = new ContentsPanelFragment();
                // The items are put into this pop-up's own argument bundle, which is then set as
                // the inner panel's arguments, so the inner panel reads them under "items".
                bundle.putSerializable("items", activity.getContentsMenu().getItems());
                getSupportingFragment(contentsFragment, bundle);
                break;

        }

        closeWindow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The inner panel is looked up in the activity's manager, not this fragment's
                // child manager, because getSupportingFragment adds it there.
                FullScreenViewActivity fva = (FullScreenViewActivity)getContext();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                final Fragment featureInner = fragmentManager.findFragmentByTag("featureInner");
                fragmentTransaction.remove(featureInner);
                fragmentTransaction.commit();
                fva.closePopUpPanel();
            }
        });

        // Same theme rule as above, applied to the container that holds the inner panel.
        if(BookInfo.getSavedInstance().getSkinTheme().equals(BookInfo.SkinTheme
                .DARK_THEME)){
            innerContainer.setBackgroundColor(Color.parseColor("#000000"));

        } else {
            innerContainer.setBackgroundColor(Color.parseColor("#FFFFFF"));
        }


        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Removes the current inner panel from the activity's manager if one is tagged "featureInner";
     * with none present it does nothing.
     */
    public void removeFragment(){
        Fragment featureFragment = getActivity().getSupportFragmentManager()
                .findFragmentByTag("featureInner");
        if (featureFragment != null) {
            FragmentTransaction fragmentTransactionRmE = getActivity().getSupportFragmentManager().beginTransaction();
            fragmentTransactionRmE.remove(featureFragment);
            fragmentTransactionRmE.commit();
        }
    }


    /**
     * commit is asynchronous, so the child is attached on a later pass, not before this method
     * returns. An inner panel that the activity's manager restored with this pop-up is removed
     * first, so only the new one stays.
     */
    public void getSupportingFragment(Fragment fragment, Bundle bundle){
        removeFragment();
        fragment.setArguments(bundle);
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.inner_popup_container,fragment,"featureInner");
        fragmentTransaction.commit();

    }



}
