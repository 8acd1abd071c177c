/*
 * Binds a Playlist to a RecyclerView: the item count and row contents come straight from the
 * playlist. The row of its current index shows a pause icon when the playlist's playbackState is
 * Paused, and a play icon otherwise. Clicks and context-menu requests are forwarded to the two
 * listeners with the holder's adapter position, and setPlaylist swaps the list and redraws every
 * row.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per playlist track (adapter position = playlist index); the current track shows a
 * play or pause mark. Screens redraw it with notifyDataSetChanged.
 */
public class AudioListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * May be null; the adapter then reports zero rows.
     */
    private Playlist playlist;

    public AudioListAdapter(Context ctx, ItemClickListener click, ContextMenuListener menu, Playlist list, int rowLayoutRes) {
        inflater = LayoutInflater.from(ctx);
        clickListener = click;
        menuListener = menu;
        playlist = list;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist list) {
        playlist = list;
        notifyDataSetChanged();
    }

    // null for an invalid position.
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.itemAt(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Listeners are attached once per holder here rather than in onBindViewHolder, and they
        // read the position when the event fires, so a recycled row reports the track it shows
        // now.
        final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(inflater.inflate(rowLayoutRes, parent, false)) {
        };
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the row's
                // position is unknown, and that value reaches the listener unchanged.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only called for positions below getItemCount, so the playlist is non-null here.
        final AudioItem item = playlist.itemAt(position);
        ((TextView) holder.itemView.findViewById(R.id.audio_row_title)).setText(item.title);
        final TextView description = holder.itemView.findViewById(R.id.audio_row_description);
        description.setText(item.description);
        // A null or empty description collapses its view, so the row has no blank second line.
        description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        final ImageView indicator = holder.itemView.findViewById(R.id.audio_row_indicator);
        if (position == playlist.getCurrentIndex()) {
            indicator.setImageResource(playlist.playbackState == AudioService.PlaybackState.Paused
                    ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
            indicator.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the indicator's space, so titles line up whether or
            // not the row is current.
            indicator.setVisibility(View.INVISIBLE);
        }
    }
}
