/*
 * Binds the tracks of a Playlist to RecyclerView rows and reports taps and long presses by
 * position. The adapter keeps a reference to the playlist, not a copy, so a new playlist reaches
 * the list only through setPlaylist, which redraws every row. A null playlist shows no rows. Each
 * RowHolder looks up its text views once when created and forwards its row's click and
 * context-menu events to the two callbacks given to the constructor.
 */
package com.selvario.kou.samo_zaein;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each from the screen's row layout: the title in
 * android.R.id.text1 and, when the row has android.R.id.text2, the description. A tap on a row
 * goes to the ItemClickListener; a long press opens the context menu that the ContextMenuCreator
 * fills for that row.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuCreator {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;

    private final ItemClickListener clickListener;

    private final ContextMenuCreator menuCreator;

    private final int rowLayout;

    /**
     * May be null; getItemCount then reports 0, so no row is bound against it.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuCreator menuCreator,
            Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuCreator = menuCreator;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the old and new playlists are not compared.
        notifyDataSetChanged();
    }

    /**
     * The AudioItem at position, or null when there is none.
     */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent still supplies
        // the layout parameters.
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // The row layout must contain text1, since the title is set without a null check.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        if (holder.description != null) {
            // A null or empty description hides the second line with GONE, so the row does not
            // keep its space.
            boolean hasDescription = item.description != null && item.description.length() > 0;
            holder.description.setText(item.description);
            holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Positions reported are the row's current adapter position, RecyclerView.NO_POSITION (-1)
     * while the list is being laid out anew.
     */
    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;

        final TextView description;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(android.R.id.text1);
            // Null when the row layout has no text2; onBindViewHolder checks for that before using
            // it.
            description = row.findViewById(android.R.id.text2);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The callback may receive -1 and must ignore it; Playlist.getItem returns null for
            // such an index.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuCreator.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
