/*
 * Models one issue of a publication: metadata from the library XML, its download state and the
 * grid-cell views that display it. The constructor strips "index.html" from the URL and derives
 * the local folder and cover image path from the result. startDownloading hands the issue to
 * IssueDownloadTask once updateViews has attached a cell, a progress bar and a date label.
 * completeDownload, pauseDownloading and updateProgress use those views directly, so updateViews
 * must come first. The view and task fields are transient, so a deserialized issue has none of
 * them until updateViews runs again.
 */
package com.evrelio.nswcaravan.tdi;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;
import com.evrelio.nswcaravan.R;
import com.evrelio.nswcaravan.content.AppDetails;

import java.io.File;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TdiIssue implements Serializable {

	private static final long serialVersionUID = 3422579846934167297L;

	/**
	 * This class assigns only NOTSTARTED, PAUSED and DOWNLOADED; canDownload permits a start from
	 * NOTSTARTED or PAUSED.
	 */
	public enum DOWNLOAD_STATE {
		NOTSTARTED,
		DOWNLOADING,
		DOWNLOADED,
		PAUSED
	};

	public String title;
	public Date date;
	public String url;
	public String publicationName;
	public int color;
	public DOWNLOAD_STATE downloadState;
	public String localPath;
	public int numFilesToDownload;
	public String localImagePath;
	public String companyId;
	public String preloaderColor;
	public String backgroundColor;
	public String backgroundImage;
	public long nPages;
	public String size;

	public long pagesDownloaded;

	/**
	 * Returns opaque black whatever is stored in the color field.
	 */
	public int getColor() {
		return Color.parseColor("#000000");
	}

	// Empty constructor
	public TdiIssue() {
	}

	// Full constructor
	public TdiIssue(String title, Date date, String url, String publication, String color) {
		// Field order matters: localPath and localImagePath are both derived from the stripped
		// url.
		this.title = title;
		this.date = date;
		// Removes every "index.html", so ".../issue1/index.html" becomes ".../issue1/" and
		// suffixes such as "files/pages/large/1.jpg" then resolve inside the issue folder.
		this.url = url.replace("index.html", "");
		this.publicationName = publication;
		// Color.parseColor throws IllegalArgumentException for a string it cannot parse, so
		// construction fails.
		this.color = Color.parseColor(color);
		this.downloadState = DOWNLOAD_STATE.NOTSTARTED;
		// Must run after url is set, because the local path is built from it.
		this.localPath = generateLocalPath();
		this.numFilesToDownload = 0;
		// Concatenated directly onto localPath with no separator added.
		this.localImagePath = this.localPath + "files/pages/app/1.jpg";
		this.backgroundImage = "";
	}

	@Override
	public String toString() {
		return "TdiIssue, Title: " + title + ", Date: " + date.toString() + ", URL: " + url + ", Publication: "
				+ publicationName + ", Color: " + color + ", Download State: " + downloadState + ", LocalPath: "
				+ localPath + ", NumFiles To Download: " + numFilesToDownload + ", localImagePath: " + localImagePath
				+ ", Company Id" + companyId + ", Preloader Color: " + preloaderColor + ", Background Color: "
				+ backgroundColor + ", Background Image: " + backgroundImage;
	}

	/**
	 * The task and views are bound to whichever cell currently shows this issue and are replaced
	 * on every updateViews call.
	 */
	public transient IssueDownloadTask downloadTask;
	public transient ProgressBar progressBar;
	public transient TextView dateText;
	public transient View cell;
	/**
	 * Last value passed to updateProgress; unlike the views, it is serialized.
	 */
	public int progress;

	public void updateViews(View view, ProgressBar progress, TextView date) {
		this.dateText = date;
		this.progressBar = progress;
		this.cell = view;
	}

	/**
	 * Both not-started and paused issues can start, so a paused download can be resumed through
	 * startDownloading.
	 */
	public Boolean canDownload() {
		if (this.downloadState == DOWNLOAD_STATE.NOTSTARTED || this.downloadState == DOWNLOAD_STATE.PAUSED) {
			return true;
		}
		return false;
	}

	public String getImageUrl() {
		return this.url + "files/pages/large/1.jpg";
	}

	/**
	 * getImageUrl is built by concatenation, so it is never null; characters that URI rejects are
	 * logged and give null.
	 */
	public URI getImageURI() {
		URI res = null;
		if (this.getImageUrl() != null) {
			try {
				res = new URI(this.getImageUrl());
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}
		return res;
	}

	/**
	 * Formats in the device's default time zone, for example "2015-03-09".
	 */
	@SuppressLint("SimpleDateFormat")
	public String getDate() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		return formatter.format(this.date);
	}

	/**
	 * Network availability is checked against the base controller's context; ctx is used only for
	 * the dialog. Without canDownload, the progress bar or the date label, nothing happens. On
	 * Honeycomb and later the thread-pool executor lets several issue downloads run in parallel
	 * instead of queueing on the default executor.
	 */
	@SuppressLint("NewApi")
	public void startDownloading(Context ctx) {
		if (AppDetails.isNetworkAvailable(AppDetails.baseViewController.getBaseContext())) {
			if (this.canDownload() && this.progressBar != null && this.dateText != null) {
				this.progressBar.setVisibility(View.VISIBLE);
				this.dateText.setVisibility(View.INVISIBLE);

				this.downloadTask = new IssueDownloadTask(this, cell.getContext());
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				else
					downloadTask.execute();
			}
		} else if (ctx != null) {
			new AlertDialog.Builder(ctx).setTitle(R.string.sorry).setCancelable(false)
					.setMessage(R.string.publication_no_internet)
					.show();

		}
	}

	/**
	 * Needs progressBar and dateText; notifying the shared grid adapter lets the cell redraw in
	 * its downloaded state.
	 */
	public void completeDownload() {
		this.setDownloadState(DOWNLOAD_STATE.DOWNLOADED);
		this.progressBar.setVisibility(View.GONE);
		this.progressBar.setVisibility(View.GONE);
		this.dateText.setVisibility(View.VISIBLE);
		AppDetails.evrelioGridAdapter.notifyDataSetChanged();
	}

	/**
	 * Cancels with interruption and marks the issue PAUSED, which canDownload accepts, so it can
	 * restart later; progressBar and dateText must already be set.
	 */
	public void pauseDownloading() {
		if (this.downloadTask != null) {
			this.downloadTask.cancel(true);
		}
		this.progressBar.setVisibility(View.GONE);
		this.dateText.setVisibility(View.VISIBLE);
		this.dateText.setText("Paused");
		this.downloadState = DOWNLOAD_STATE.PAUSED;
	}

	/**
	 * Resets the state to NOTSTARTED whether or not every file was actually deleted.
	 */
	public void deleteStoredFiles() {
		File deleteMe = new File(this.localPath);
		removeDirectory(deleteMe);
		this.downloadState = DOWNLOAD_STATE.NOTSTARTED;
	}

	/**
	 * progressBar must be set; the value is also kept in the progress field.
	 */
	public void updateProgress(int newProgress) {
		this.progress = newProgress;
		this.progressBar.setProgress(this.progress);
	}

	public void setNumFilesToDownload(Integer numFiles) {
		this.numFilesToDownload = numFiles;
	}

	public int getNumFilesToDownload() {
		return this.numFilesToDownload;
	}

	/*
	 * Helper Methods
	 */

	private String generateLocalPath() {
		// The reader's own folder for this issue (FullScreenViewActivity opens the issue's url and
		// reads what is stored there), so a downloaded issue opens from its copy.
		return BookInfo.getFilesDirectoryForFlipbook(this.url + "files/data/bookinfo.xml", AppDetails.baseViewController);
	}

	// Setter
	public void setDownloadState(DOWNLOAD_STATE state) {
		// Plain assignment with no transition check; any state may follow any other.
		this.downloadState = state;
	}

	/**
	 * Returns false for null or a plain file and true when nothing exists at the path. Otherwise
	 * it deletes the contents depth-first, then the directory itself. Only that final delete
	 * decides the result, so a child that could not be removed leaves the directory non-empty and
	 * makes it return false.
	 */
	private static boolean removeDirectory(File directory) {
		if (directory == null)
			return false;
		if (!directory.exists())
			return true;
		if (!directory.isDirectory())
			return false;

		String[] list = directory.list();

		// File.list() returns null on an I/O error.
		if (list != null) {
			for (int i = 0; i < list.length; i++) {
				File entry = new File(directory, list[i]);

				if (entry.isDirectory()) {
					removeDirectory(entry);
				} else {
					entry.delete();
				}
			}
		}

		return directory.delete();
	}
}
