package com.evrelio.nativeapp.tdiflipbook.featurepanel.featurepanels;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.ContentsItem;

import java.util.ArrayList;

/**
 * Stacks ContentsPanelListFragment lists inside contents_panel_holder; the first list comes from
 * the "items" argument.
 */
public class ContentsPanelFragment extends Fragment {

    private boolean firstView = true;


    // --- Overrides

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewLayout = inflater.inflate(R.layout.contents_panel_base, container, false);
        viewLayout.setBackgroundColor(Color.BLACK);

        return viewLayout;
    }


    @Override
    public void onStart() {
        // push initial contents to stack, once: onStart runs again each time the panel restarts
        if (firstView) {
            ArrayList<ContentsItem> items = (ArrayList) getArguments().getSerializable("items");
            setItems(items);
        }

        super.onStart();
    }


    // --- Loading contents

    public void setItems(ArrayList<ContentsItem> items) {
        pushContentView(items);
    }


    public void pushContentView(ArrayList<ContentsItem> items) {
        // The lists go through this panel's child fragment manager, so they are removed and
        // restored together with the panel.
        ContentsPanelListFragment fragment = new ContentsPanelListFragment();
        fragment.setParentFragmentRef(this);

        Bundle b = new Bundle();
        // Only the first pushed list gets back=false; every later list is flagged to offer a way
        // back.
        b.putBoolean("back", !firstView);
        b.putSerializable("items", items);
        fragment.setArguments(b);

        // add contents list fragment to view
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Each push adds another fragment under the tag "list" rather than replacing it, so
        // earlier lists stay beneath.
        fragmentTransaction.add(R.id.contents_panel_holder, fragment, "list");
        fragmentTransaction.commit();

        // stop flagging that its first view
        firstView = false;
    }

}
