package com.mivorio.dev274283.app265001;

/**
 * The live-stream branch's info callback. Once UriLoaderTask has read the stream's tags, it asks
 * the stream's Shoutcast status page for the now-playing title, then fills the info dialog as
 * PodcastTrackInfoCallback does, with that title in its Shoutcast section.
 */
final class ItemLoadCallback implements TrackInfoCallback, ShoutcastInfoListener
{
    final Podcast5295 podcast;
    final AudioItem item;
    private TrackInfo info;

    ItemLoadCallback(Podcast5295 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public void onInfoLoaded(TrackInfo info)
    {
        this.info = info;
        // The status request stands as the load in progress, so cancelling the progress cancels it.
        podcast.loadTask = ShoutcastInfo.request(item.getStreamUrl(), this);
    }

    @Override
    public void onShoutcastInfo(ShoutcastInfo status)
    {
        PodcastTrackInfoCallback fill = new PodcastTrackInfoCallback(podcast, item);
        fill.shoutcast = status.getSongTitle();
        fill.onInfoLoaded(info);
    }
}
