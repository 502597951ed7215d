package com.evrelio.nswcaravan.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evrelio.nswcaravan.R;
import com.evrelio.nswcaravan.tdi.TdiIssue;

/**
 * Body of the issue detail screen: the issue's online page in a WebView. The issue comes in the
 * "issue" argument (a serialized TdiIssue).
 */
public class IssueDetailFragment extends Fragment {

	private TdiIssue issue;
	private WebView webView;

	public IssueDetailFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null && getArguments().getSerializable("issue") instanceof TdiIssue) {
			issue = (TdiIssue) getArguments().getSerializable("issue");
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.issue_detail_fragment, container, false);
		webView = (WebView) v.findViewById(R.id.issue_detail_webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		if (issue != null && issue.url != null) {
			// TdiIssue.url is the issue folder, with "index.html" stripped.
			webView.loadUrl(issue.url + "index.html");
		}
		return v;
	}

	/**
	 * Stops the page and blanks the view; called before the activity finishes.
	 */
	public void clearWebView() {
		if (webView != null) {
			webView.stopLoading();
			webView.loadUrl("about:blank");
		}
	}
}
