package com.RaldeTia.musikdjgoyangnasipadang;

final class Audio286213$17
    implements TrackInfoCallback
{
    final Audio286213 outer;
    final AudioItem item;

    Audio286213$17(Audio286213 this$0, AudioItem audioitem)
    {
        outer = this$0;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is closed before the info fields are filled. showingTrackInfo is set before
        // dialog 2 opens, so the dialog shows these values.
        outer.removeDialog(3);
        Audio286213.access$5100(outer);
        outer.infoTitle = item.title;
        // Without track info, artist, album and genre are blank rather than left from the previous
        // track.
        if (trackinfo != null)
        {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoGenre = trackinfo.genre;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoPath = item.path;
        Audio286213.access$4900(outer);
        outer.showingTrackInfo = true;
        Audio286213.access$5300(outer);
        outer.showDialog(2);
    }
}
