package com.evrelio.nswcaravan.activity;

import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;

import com.evrelio.nswcaravan.R;
import com.evrelio.nswcaravan.content.AppDetails;
import com.evrelio.nswcaravan.fragments.IssueDetailFragment;
import com.evrelio.nswcaravan.tdi.TdiIssue;

/**
 * An activity representing a single Issue detail screen, hosting an
 * {@link IssueDetailFragment}.
 */
public class IssueDetailActivity extends FragmentActivity {

	private IssueDetailFragment fragment = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_issue_detail);

		TdiIssue issue = null;
		// A missing or non-TdiIssue extra is caught and leaves the title unchanged.
		try {
			issue = (TdiIssue)getIntent().getSerializableExtra("issue");
			setTitle(" " + issue.title);
		} catch (Exception e) {
			//Do Nothing
		}


		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {		// show the Up button in the action bar
			new ActionBarHelper().setBackButton();
		}

		// savedInstanceState is non-null when there is fragment state
		// saved from previous configurations of this activity
		// (e.g. when rotating the screen from portrait to landscape).
		// In this case, the fragment will automatically be re-added
		// to its container so we don't need to manually add it.
		if (savedInstanceState == null) {
			// Create the detail fragment and add it to the activity
			// using a fragment transaction.
			Bundle arguments = new Bundle();
			arguments.putSerializable("issue", getIntent().getSerializableExtra("issue"));
			// After recreation this field stays null, so clearWebView is skipped on exit.
			if (fragment == null) {
				fragment = new IssueDetailFragment();
			}
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction()
			.add(R.id.issue_detail_container, fragment)
			.commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// While firstLoad is set, every menu item is consumed and ignored.
		if (!AppDetails.firstLoad) {
			int id = item.getItemId();
			if (id == android.R.id.home) {
				if(fragment != null) {
					fragment.clearWebView();
				}
				finish();
				return true;
			}
			return super.onOptionsItemSelected(item);
		}
		else {
			return true;
		}
	}
	
	public void onBackPressed() {
		// Back does nothing while firstLoad is set.
		if (!AppDetails.firstLoad) {
			if (fragment != null) {
				fragment.clearWebView();
			}
			super.onBackPressed();
		}
	}
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Holds the API 11 getActionBar call, which is reached only after the SDK check in onCreate.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	class ActionBarHelper {

	    void setBackButton() {
	        getActionBar().setDisplayHomeAsUpEnabled(true);
	    }
	}
}
