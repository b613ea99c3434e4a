/*
 * Adapts a Playlist to a RecyclerView. getItemCount and getItem read the playlist and treat null
 * as empty, and setPlaylist swaps the playlist and redraws every row. Each holder gets its
 * listeners once in onCreateViewHolder and looks up its current adapter position when an event
 * fires, so recycled or moved rows report the right index. onBindViewHolder fills the texts and
 * bolds the row the playlist marks as current.
 */
package com.mivevo.lagubataknabasatriooffline;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist, each with its track's title and description; the current track's
 * title is bold. A tap reports the row to the click listener, and a long press opens a context
 * menu that the context-menu listener fills.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.RowHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Caches the row's two text views, so binding does not search the view tree again.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
        }
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * Replaced by setPlaylist; null means the list shows no rows.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, OnItemClickListener clickListener,
                            OnItemContextMenuListener contextMenuListener, Playlist playlist,
                            int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, because the new playlist may differ in size, in content and in its
        // current track.
        notifyDataSetChanged();
    }

    /** The track at position, or null when there is none. */
    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.getSize() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Declared final so the anonymous listeners can read the holder's position when an event
        // arrives.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutRes, parent, false));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a layout change is
                // pending, and it is passed on as is.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view,
                                            ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onItemContextMenu(menu, holder.getAdapterPosition());
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // For a position the playlist has no item for, the row keeps whatever it showed before.
        if (item == null)
            return;

        holder.title.setText(item.title);
        // The typeface is set on every bind, not only for the current row, since a recycled view
        // may still be bold from an earlier row.
        holder.title.setTypeface(null,
                playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // GONE rather than INVISIBLE, so a null or empty description takes no space in the row.
        holder.description.setVisibility(((item.description != null)
                && (item.description.length() > 0)) ? View.VISIBLE : View.GONE);
    }
}
