package com.RaldeTia.musikdjgoyangnasipadang;

final class Audio286213$18
    implements Runnable
{
    final Audio286213 outer;
    final AudioItem item;

    Audio286213$18(Audio286213 this$0, AudioItem audioitem)
    {
        outer = this$0;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.clearTrackInfoFields();
        outer.refreshTrackInfoLayout();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
