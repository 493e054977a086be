package com.mivorio.dev274283.app265001;

/**
 * Class for cleanly closing dialogs and returning to show details
 *
 */
final class PodcastTrackInfoCallback implements TrackInfoCallback
{
    final Podcast5295 podcast;
    final AudioItem item;
    /**
     * The Shoutcast section's text; ItemLoadCallback sets a live stream's now-playing title.
     */
    String shoutcast = "";
    
    /**
     * Create a info callback to update the UI
     * 
     * @param podcast Podcast5295 instance
     * @param item AudioItem to get info for
     */
    PodcastTrackInfoCallback(Podcast5295 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }
    
    /**
     * Also runs when info is null; then artist, album and genre are empty. Dialog 3 is removed
     * before the info dialog 2 is shown.
     */
    @Override
    public void onInfoLoaded(TrackInfo info)
    {
        // Fill in the info dialog for the item
        podcast.removeDialog(3);
        podcast.dismissLoading();
        
        podcast.trackInfoTitle = item.getTitle();
        if(info != null) {
            podcast.trackInfoArtist = info.getArtist();
            podcast.trackInfoAlbum = info.getAlbum();
            podcast.trackInfoYear = info.getGenre();
        } else {
            // No info, leave the fields empty
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        
        podcast.trackInfoShoutcast = shoutcast;
        podcast.trackInfoDescription = item.getDescription();
        podcast.refreshInfo();
        podcast.showingTrackInfo = true;
        
        // The fields are filled and showingTrackInfo is set before dialog 2 is shown, so it opens with
        // this item's data.
        podcast.resetInfo();
        
        // Show the new info
        podcast.showDialog(2);
    }

}
