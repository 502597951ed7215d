package com.evrelio.nswcaravan.hubs.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrelio.nativeapp.FullScreenViewActivity;
import com.evrelio.nswcaravan.R;
import com.evrelio.nswcaravan.activity.IssueDetailActivity;
import com.evrelio.nswcaravan.builder.PreviewApp;
import com.evrelio.nswcaravan.content.AppDetails;
import com.evrelio.nswcaravan.hubs.HubsArticle;
import com.evrelio.nswcaravan.hubs.HubsCategoryInterface;
import com.evrelio.nswcaravan.hubs.HubsSection;
import com.evrelio.nswcaravan.tdi.TdiIssue;
import com.evrelio.nswcaravan.tdi.TdiPublication;

import java.util.ArrayList;

/**
 * The hub article view: a list of the hub's sections, each with its title, a grid of article
 * cards (HubsArticlesAdapter) and a "More" button. The shared instance lives in
 * AppDetails.hubsArticleFragment and is added to R.id.slidingPanel by the home screen.
 */
public class HubsArticleViewFragment extends Fragment {
	private static final String TAG = "HubsArticleViewFragment";

	public static boolean flipbookMode = false;
	public HubsExternalLinkWebView externalArticleViewer;

	private ListView sectionList;
	private SectionsAdapter sectionsAdapter;
	private ArrayList<HubsSection> sections = new ArrayList<HubsSection>();
	// Section to scroll to once the list exists; set before the fragment is attached
	private HubsSection categoryForScroll;
	private boolean hasLoaded = false;
	// Library mode: the publications list over the (then empty) section list
	private ListView libraryList;
	private PublicationsAdapter publicationsAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.hubs_article_view, container, false);
		sectionList = (ListView) view.findViewById(R.id.hubs_section_list);

		// Two columns of cards, three on a landscape tablet (as HubsSection counts them)
		AppDetails.numberOfColumsinArticleFragment = (AppDetails.isTablet && AppDetails.landscape) ? 3 : 2;

		// Menu view background colour ("#rrggbb" or "rrggbb"); the layout's white otherwise
		String bkgd = PreviewApp.getInstance().getMVBkgdCol().trim();
		if (!bkgd.equals("")) {
			try {
				view.setBackgroundColor(Color.parseColor(bkgd.startsWith("#") ? bkgd : "#" + bkgd));
			} catch (IllegalArgumentException e) {
				Log.w(TAG, "Bad menu view background colour: " + bkgd);
			}
		}

		sectionsAdapter = new SectionsAdapter(view.getContext());
		sectionList.setAdapter(sectionsAdapter);
		AppDetails.hubsFragmentAdapter = sectionsAdapter;
		AppDetails.articleGridAdapter = sectionsAdapter;
		sectionsAdapter.notifyDataSetChanged();

		libraryList = (ListView) inflater.inflate(R.layout.evrelio_grid, (ViewGroup) view, false);
		((ViewGroup) view).addView(libraryList);
		publicationsAdapter = new PublicationsAdapter(view.getContext());
		libraryList.setAdapter(publicationsAdapter);
		AppDetails.evrelioGridAdapter = publicationsAdapter;
		publicationsAdapter.notifyDataSetChanged();
		libraryList.setVisibility(flipbookMode ? View.VISIBLE : View.GONE);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		applyScroll();
	}

	@Override
	public void onDestroyView() {
		sectionList = null;
		super.onDestroyView();
	}

	public boolean hasLoaded() {
		return hasLoaded;
	}

	/**
	 * Shows the hub's sections. May run before the view exists; the list is then built in
	 * onCreateView.
	 */
	public void switchToHubMode(HubsSection section) {
		flipbookMode = false;
		if (libraryList != null) libraryList.setVisibility(View.GONE);
		sections = new ArrayList<HubsSection>(AppDetails.hubsController.getCategories());
		if (AppDetails.sidePanelAdapter != null) {
			AppDetails.sidePanelAdapter.reload(new ArrayList<HubsCategoryInterface>(sections));
		}
		hasLoaded = true;
		if (sectionsAdapter != null) sectionsAdapter.notifyDataSetChanged();
		setCategoryForScroll(section);
	}

	/**
	 * Library mode for "local_flipbook" sections: the hub sections are hidden and the library's
	 * publications and issues (AppDetails.evrelioController) are shown. May run before the view
	 * exists; onCreateView then shows the library.
	 */
	public void switchToEvrelioMode() {
		flipbookMode = true;
		if (sectionsAdapter != null) sectionsAdapter.notifyDataSetChanged();
		if (libraryList != null) {
			libraryList.setVisibility(View.VISIBLE);
			publicationsAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Remembers the section to show and scrolls to it as soon as the list is there.
	 */
	public void setCategoryForScroll(HubsSection section) {
		categoryForScroll = section;
		applyScroll();
	}

	public void scrollToCatFromHomeScreen(HubsSection section) {
		scrollToCategory(section);
	}

	public void scrollToCategory(HubsSection section) {
		setCategoryForScroll(section);
	}

	private void applyScroll() {
		final HubsSection section = categoryForScroll;
		if (section == null || sectionList == null || !hasLoaded) return;
		if (AppDetails.sidePanelAdapter != null) AppDetails.sidePanelAdapter.highlightCell(section);
		final int index = sections.indexOf(section);
		if (index < 0) return;
		categoryForScroll = null;
		sectionList.setSelection(index);
		// Once more after the layout pass, when the list has its rows
		sectionList.post(new Runnable() {
			@Override
			public void run() {
				if (sectionList != null) sectionList.setSelection(index);
			}
		});
	}

	/**
	 * Opens an article in the reader (R.id.web_panel). Works on any instance: it only uses the base
	 * activity. Types the reader cannot show go to the flipbook reader or the browser.
	 */
	public void loadArticle(HubsArticle article) {
		if (article == null) return;
		String type = article.contentType == null ? "" : article.contentType;

		if (type.equalsIgnoreCase("flipbook")) {
			String url = (article.username != null && article.username.startsWith("http")) ? article.username : article.optionUrl;
			Intent intent = new Intent(AppDetails.baseViewController, FullScreenViewActivity.class);
			intent.putExtra("flipbook", url);
			AppDetails.baseViewController.startActivity(intent);
			return;
		}
		if (type.equalsIgnoreCase("trending") || type.equalsIgnoreCase("flickr") || type.equalsIgnoreCase("instagram")
				|| type.equalsIgnoreCase("tumblr") || type.equalsIgnoreCase("pinterest")) {
			AppDetails.baseViewController.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(article.optionUrl)));
			return;
		}

		HubsSection section = AppDetails.hubsController.getCategoryWithId(article.categoryId);
		HubsWebViewArticleReader reader = new HubsWebViewArticleReader();
		Bundle args = new Bundle();
		args.putSerializable("article", article);
		args.putSerializable("category", section);
		args.putBoolean("addToHistory", true);
		reader.setArguments(args);

		FragmentTransaction ft = AppDetails.baseViewController.getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.animator.slide_from_bottom, R.animator.slide_from_top,
				R.animator.slide_from_bottom, R.animator.slide_from_top);
		ft.replace(R.id.web_panel, reader, "article_reader");
		ft.commit();
	}

	/**
	 * One row per section: title, card grid and "More" button.
	 */
	private class SectionsAdapter extends BaseAdapter {
		private final LayoutInflater inflater;

		SectionsAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public void notifyDataSetChanged() {
			// The hub may have been reloaded into a new list
			if (hasLoaded && AppDetails.hubsController != null && AppDetails.hubsController.getCategories() != null) {
				sections = new ArrayList<HubsSection>(AppDetails.hubsController.getCategories());
			}
			super.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return (flipbookMode || !hasLoaded) ? 0 : sections.size();
		}

		@Override
		public Object getItem(int position) {
			return sections.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RowHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.hubs_section_row, parent, false);
				holder = new RowHolder();
				holder.title = (TextView) convertView.findViewById(R.id.hubs_section_title);
				holder.grid = (NonScrollableGridView) convertView.findViewById(R.id.hubs_article_grid);
				holder.more = (Button) convertView.findViewById(R.id.hubs_section_more);
				convertView.setTag(holder);
			} else {
				holder = (RowHolder) convertView.getTag();
			}

			final HubsSection section = sections.get(position);
			holder.title.setText(section.getTitle());
			holder.title.setTextColor(section.getColor());

			// As many of the section's articles as it currently shows
			ArrayList<HubsArticle> shown = new ArrayList<HubsArticle>();
			long n = section.numToLoad();
			for (int i = 0; i < n; i++) {
				HubsArticle a = section.getArticle(i);
				if (a != null) shown.add(a);
			}

			holder.grid.setNumColumns(AppDetails.numberOfColumsinArticleFragment);
			if (holder.adapter == null) {
				holder.adapter = new HubsArticlesAdapter(convertView.getContext(), shown, holder.grid, section);
				holder.grid.setAdapter(holder.adapter);
			}
			holder.adapter.update(convertView.getContext(), shown, holder.grid, AppDetails.numberOfColumsinArticleFragment, section);

			final Button more = holder.more;
			more.setEnabled(true);
			more.setVisibility(section.canLoadMore() ? View.VISIBLE : View.GONE);
			more.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					more.setEnabled(false);
					new MoreLoader(section).execute();
				}
			});
			return convertView;
		}
	}

	private static class RowHolder {
		TextView title;
		NonScrollableGridView grid;
		Button more;
		HubsArticlesAdapter adapter;
	}

	/**
	 * Downloads the next page of a section when everything downloaded is already shown, then
	 * shows more of it.
	 */
	private class MoreLoader extends AsyncTask<Void, Void, String> {
		private final HubsSection section;

		MoreLoader(HubsSection section) {
			this.section = section;
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				if (section.needsToDownloadMoreArticles()) {
					return section.getMoreArticles();
				}
			} catch (Exception e) {
				return e.toString();
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			if (!result.equalsIgnoreCase("")) {
				Log.e(TAG, section.getTitle() + " Failed to get more articles: " + result);
			}
			section.incrementNumToShow();
			if (sectionsAdapter != null) sectionsAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Library mode: one row per publication, its title over a grid of its issues (newest first).
	 * It is AppDetails.evrelioGridAdapter, notified when the library reloads or a download ends.
	 */
	private class PublicationsAdapter extends BaseAdapter {
		private final LayoutInflater inflater;
		private ArrayList<TdiPublication> publications = new ArrayList<TdiPublication>();

		PublicationsAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public void notifyDataSetChanged() {
			// getPublications builds a new list on each call
			if (AppDetails.evrelioController != null) {
				publications = AppDetails.evrelioController.getPublications();
			}
			super.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return publications.size();
		}

		@Override
		public Object getItem(int position) {
			return publications.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.evrelio_publication_row, parent, false);
				((NonScrollableGridView) convertView.findViewById(R.id.evrelio_issue_grid)).setAdapter(new IssuesAdapter(inflater));
			}
			TdiPublication pub = publications.get(position);
			((TextView) convertView.findViewById(R.id.evrelio_publication_title)).setText(pub.title);
			NonScrollableGridView grid = (NonScrollableGridView) convertView.findViewById(R.id.evrelio_issue_grid);
			grid.setNumColumns(AppDetails.numberOfColumsinArticleFragment);
			((IssuesAdapter) grid.getAdapter()).update(pub);
			return convertView;
		}
	}

	/**
	 * The issues of one publication. Each cell is bound to its issue (TdiIssue.updateViews), which
	 * then shows its own download progress. The cover opens the issue in the reader.
	 */
	private class IssuesAdapter extends BaseAdapter {
		private final LayoutInflater inflater;
		private ArrayList<TdiIssue> issues = new ArrayList<TdiIssue>();

		IssuesAdapter(LayoutInflater inflater) {
			this.inflater = inflater;
		}

		void update(TdiPublication pub) {
			// A copy, as the library may be reloading in the background
			issues = new ArrayList<TdiIssue>(pub.issues);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return issues.size();
		}

		@Override
		public Object getItem(int position) {
			return issues.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.evrelio_issue_cell, parent, false);
			}
			final TdiIssue issue = issues.get(position);
			ProgressBar progress = (ProgressBar) convertView.findViewById(R.id.evrelio_issue_progress);
			TextView date = (TextView) convertView.findViewById(R.id.evrelio_issue_date);
			issue.updateViews(convertView, progress, date);

			boolean busy = downloading(issue);
			boolean stored = issue.downloadState == TdiIssue.DOWNLOAD_STATE.DOWNLOADED
					|| issue.downloadState == TdiIssue.DOWNLOAD_STATE.PAUSED;
			progress.setVisibility(busy ? View.VISIBLE : View.GONE);
			progress.setProgress(issue.progress);
			date.setVisibility(busy ? View.INVISIBLE : View.VISIBLE);
			date.setText(issue.downloadState == TdiIssue.DOWNLOAD_STATE.PAUSED ? "Paused" : issue.date == null ? "" : issue.getDate());
			((TextView) convertView.findViewById(R.id.evrelio_issue_title)).setText(issue.title);

			HubsWebImageView cover = (HubsWebImageView) convertView.findViewById(R.id.evrelio_issue_cover);
			cover.setImageUrl(issue.getImageUrl(), false, issue.title);
			cover.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The reader loads the issue's folder URL (it keeps its own copy of what it
					// fetches); a local folder path gives it no host to fetch from.
					Intent intent = new Intent(v.getContext(), FullScreenViewActivity.class);
					intent.putExtra("flipbook", issue.url);
					v.getContext().startActivity(intent);
				}
			});

			Button download = (Button) convertView.findViewById(R.id.evrelio_issue_download);
			download.setText(busy ? "Pause" : "Download");
			download.setVisibility(issue.downloadState == TdiIssue.DOWNLOAD_STATE.DOWNLOADED ? View.GONE : View.VISIBLE);
			download.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (downloading(issue)) {
						issue.pauseDownloading();
					} else {
						issue.startDownloading(v.getContext());
					}
					notifyDataSetChanged();
				}
			});

			Button delete = (Button) convertView.findViewById(R.id.evrelio_issue_delete);
			delete.setVisibility(!busy && stored ? View.VISIBLE : View.GONE);
			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					issue.deleteStoredFiles();
					notifyDataSetChanged();
				}
			});

			convertView.findViewById(R.id.evrelio_issue_info).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(v.getContext(), IssueDetailActivity.class);
					intent.putExtra("issue", issue);
					v.getContext().startActivity(intent);
				}
			});
			return convertView;
		}

		/**
		 * From the tap until the task ends or is paused (the task sets the state later, in the
		 * background).
		 */
		private boolean downloading(TdiIssue issue) {
			return issue.downloadState != TdiIssue.DOWNLOAD_STATE.DOWNLOADED && issue.downloadTask != null
					&& !issue.downloadTask.isCancelled() && issue.downloadTask.getStatus() != AsyncTask.Status.FINISHED;
		}
	}
}
