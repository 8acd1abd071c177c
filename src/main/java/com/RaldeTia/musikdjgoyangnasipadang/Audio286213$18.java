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
        Audio286213.access$5100(outer);
        Audio286213.access$5300(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoPath = item.path;
        Audio286213.access$4900(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
