/*
 * Handles three downloader broadcasts (progress, cancelled and error), told apart by action. Each
 * one is acted on only when its non-empty FROM_URI equals the episode's current file. It then
 * updates the status text, the download progress bar and the download menu items. The bar is
 * looked up with findViewById the first time any branch needs it and kept in the episode's
 * downloadProgress field, which all three branches share. Every handled broadcast ends with
 * updateDownloadItems.
 */
package com.mivorio.dev274283.app265001;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Shows file downloader progress, cancellation and errors for the file on the episode screen;
 * other URIs are ignored.
 */
public class EpisodeFileDownloaderReceiver extends BroadcastReceiver
{

    /**
     * Keeps the episode screen whose fields, views and status methods each broadcast reads and
     * updates.
     */
    public EpisodeFileDownloaderReceiver(Podcast5295_Episode episode)
    {
        super();
        this.episode = episode;
    }

    final Podcast5295_Episode episode;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // A null action matches none of the checks below, because each literal calls equals, so
        // such a broadcast is ignored.
        String action = intent.getAction();
        if ("com.mivorio.dev274283.app265001.FileDownloader.broadcast.PROGRESS".equals(action))
        {
            String fromUri = intent.getStringExtra("com.mivorio.dev274283.app265001.extra.FROM_URI");
            // A missing or empty FROM_URI is ignored. If getCurrentFile returns null, equals is
            // false and the broadcast is also ignored.
            if (fromUri != null && fromUri.length() > 0)
            {
                String currentFile = episode.getCurrentFile();
                if (fromUri.equals(currentFile))
                {
                    // Missing extras read as 0, so a broadcast without TOTAL_BYTES takes the
                    // unknown-size branch.
                    long progressSize = intent.getLongExtra("com.mivorio.dev274283.app265001.extra.PROGRESS_BYTES", 0L);
                    long totalSize = intent.getLongExtra("com.mivorio.dev274283.app265001.extra.TOTAL_BYTES", 0L);
                    // A total of 0 means unknown size, so only the downloaded amount is shown.
                    // With a known total, both sizes pass through toProgressUnits before reaching
                    // the int-based progress bar.
                    if (totalSize > 0)
                    {
                        episode.showStatusText("Downloading " + TimeFormat.formatProgress(progressSize, totalSize, episode.getString(R.string.progress_size_format_string)));
                        int progress = TimeFormat.toProgressUnits(progressSize);
                        int total = TimeFormat.toProgressUnits(totalSize);
                        // If the layout has no such view, the lookup gives null and the bar is
                        // skipped. The lookup is then tried again on the next broadcast.
                        if (episode.downloadProgress == null)
                            episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
                        if (episode.downloadProgress != null)
                        {
                            // The max is set before the progress because ProgressBar clamps the
                            // progress to the current max. The other order could cut the progress
                            // to an older, smaller max.
                            episode.downloadProgress.setMax(total);
                            episode.downloadProgress.setProgress(progress);
                            // Hidden once progress reaches the total, so a finished download
                            // leaves no bar behind.
                            episode.downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
                        }
                    }
                    else
                    {
                        // Only the downloaded amount is formatted, with one decimal and its unit,
                        // because there is no total to show a fraction of.
                        episode.showStatusText("Downloading " + TimeFormat.formatSize(progressSize, "%.1f %s"));
                    }
                    // Runs on every progress broadcast; updateDownloadItems invalidates the menu
                    // only when a visibility changes.
                    episode.updateDownloadItems();
                }
            }
        }
        else if ("com.mivorio.dev274283.app265001.FileDownloader.broadcast.CANCELLED".equals(action))
        {
            String fromUri = intent.getStringExtra("com.mivorio.dev274283.app265001.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0)
            {
                String currentFile = episode.getCurrentFile();
                if (fromUri.equals(currentFile))
                {
                    // The bar is hidden as soon as a cancellation arrives for this file, even if
                    // it stopped partway through.
                    episode.showStatus(CacheState.CANCELLED);
                    if (episode.downloadProgress == null)
                        episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
                    if (episode.downloadProgress != null)
                        episode.downloadProgress.setVisibility(View.GONE);
                    episode.updateDownloadItems();
                }
            }
        }
        else if ("com.mivorio.dev274283.app265001.FileDownloader.broadcast.ERROR".equals(action))
        {
            String fromUri = intent.getStringExtra("com.mivorio.dev274283.app265001.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0)
            {
                String currentFile = episode.getCurrentFile();
                if (fromUri.equals(currentFile))
                {
                    String details = intent.getStringExtra("com.mivorio.dev274283.app265001.extra.ERROR_MESSAGE");
                    // A null or empty message falls back to the generic ERROR status rather than a
                    // bare "Error: " text.
                    if (details != null && details.length() > 0)
                        episode.showStatusText("Error: " + details);
                    else
                        episode.showStatus(CacheState.ERROR);
                    // The progress bar is hidden on error, as on cancellation.
                    if (episode.downloadProgress == null)
                        episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
                    if (episode.downloadProgress != null)
                        episode.downloadProgress.setVisibility(View.GONE);
                    episode.updateDownloadItems();
                }
            }
        }
    }
}
