/*
 * Feeds a RecyclerView from a Playlist. The row count, each row's title and each row's weight come
 * from the playlist. Each row's holder passes taps and long presses, with the row's adapter
 * position, to the two listeners given at construction. setPlaylist can swap the playlist and
 * redraws every row; a null playlist shows an empty list.
 */
package com.torvevio.naser.albahar.app.ma;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row a track, showing its title; the current track is bold. A tap reports the row to the
 * ItemClickListener, a long press opens the row's context menu through the ContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * Package-private and not final: setPlaylist replaces it, and the tests read it through the
     * adapter.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
            ContextMenuListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, so the new titles and the new bold row both show.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist counts as zero rows, so onBindViewHolder is never asked for a row while
        // it is null.
        return (playlist != null ? playlist.size() : 0);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.audio_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.itemAt(position);
        holder.titleView.setText(item != null ? item.title : "");
        // Both weights are set on every bind because holders are recycled: a holder that was bold
        // for the old current track must turn normal again.
        holder.titleView.setTypeface(null,
                position == playlist.currentIndex() ? Typeface.BOLD : Typeface.NORMAL);
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;

        ViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.title);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while the adapter's
                // data is changing; the listener receives that value as is, and the context menu
                // below does the same.
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (menuListener != null) {
                menuListener.onCreateContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
