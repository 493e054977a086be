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
        Podcast5295.dismissLoading(podcast);
        
        podcast.infoTitle = item.getTitle();
        if(info != null) {
            podcast.infoArtist = info.getArtist();
            podcast.infoAlbum = info.getAlbum();
            podcast.infoGenre = info.getGenre();
        } else {
            // No info, leave the fields empty
            podcast.infoArtist = "";
            podcast.infoAlbum = "";
            podcast.infoGenre = "";
        }
        
        podcast.infoExtra = "";
        podcast.infoDescription = item.getDescription();
        Podcast5295.refreshInfo(podcast);
        podcast.infoVisible = true;
        
        // The fields are filled and infoVisible is set before dialog 2 is shown, so it opens with
        // this item's data.
        Podcast5295.resetInfo(podcast);
        
        // Show the new info
        podcast.showDialog(2);
    }

}
