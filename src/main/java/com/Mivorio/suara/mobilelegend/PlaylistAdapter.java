/*
 * Binds a Playlist to RecyclerView rows. The row count and each row's text come from the playlist
 * held here, which may be null, and then no rows are shown. The highlight and state icon are
 * worked out again on every bind from the playlist's current index and playerState. Callers must
 * therefore call setPlaylist or notifyDataSetChanged after those change. Each row keeps its click
 * and context-menu listeners for its whole life and reads its position only when the event
 * arrives.
 */
package com.Mivorio.suara.mobilelegend;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The track list of a screen. Each row (the screen's own row layout, with the views R.id.title,
 * R.id.description and R.id.state) shows a track's title and description; the playlist's current
 * track is activated and its state view shows the playlist's playerState. A tap goes to the
 * screen's ItemClickListener and a long press builds the screen's context menu, both with the
 * row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /** Told the position of a tapped row. */
    public interface ItemClickListener {
        /**
         * Called with getAdapterPosition(), which RecyclerView gives as NO_POSITION (-1) when the
         * row has no position in the current data. The screen's implementation checks the index
         * against its playlist before using it.
         */
        void onItemClick(int position);
    }

    /** Fills the context menu of a long-pressed row. */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * Inflated for every row. findViewById gives null for any of the three ids the layout lacks,
     * and binding then meets a null view.
     */
    private final int rowLayout;
    /**
     * The only field that changes: it is replaced through setPlaylist and is null until a playlist
     * arrives. While it is null, getItemCount reports 0, so no row is bound.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, @LayoutRes int rowLayout) {
        // Taken once from the context and reused for every row created.
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /** Shows another playlist (or the same one after it changed). */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since the list, its size and its current index may all differ; no
        // per-item change events are sent.
        notifyDataSetChanged();
    }

    /** The track at position, or null if there is none. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself. The parent is still
        // passed so the row's layout params are resolved against it.
        return new ViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : null);
        String description = item != null ? item.description : null;
        holder.description.setText(description);
        // A null or empty description hides the line with GONE so it takes no space; for example,
        // "" has length 0 and gives GONE.
        holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);

        // playlist is non-null here: getItemCount returns 0 for a null playlist, so no position is
        // bound then.
        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        // Only the current row reads playerState. Every other row gets null and falls to the last
        // branch, which clears an icon left over from a recycled view.
        AudioService.PlaybackState state = current ? playlist.playerState : null;
        // Preparing shows the same play icon as Playing.
        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
            holder.state.setImageResource(R.drawable.ic_play_black_24dp);
            holder.state.setVisibility(View.VISIBLE);
        }
        else if (state == AudioService.PlaybackState.Paused) {
            holder.state.setImageResource(R.drawable.ic_pause_black_24dp);
            holder.state.setVisibility(View.VISIBLE);
        }
        else {
            holder.state.setImageDrawable(null);
            // INVISIBLE, unlike GONE, keeps the icon's space, so rows lay out the same with or
            // without an icon.
            holder.state.setVisibility(View.INVISIBLE);
        }
    }

    /** A row: hands its taps and long presses to the screen with its current position. */
    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView state;

        ViewHolder(View itemView) {
            super(itemView);
            // Views are looked up once per holder, not on every bind. The holder itself is both
            // listeners, so no listener objects are made per bind.
            title = (TextView) itemView.findViewById(R.id.title);
            description = (TextView) itemView.findViewById(R.id.description);
            state = (ImageView) itemView.findViewById(R.id.state);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time, not stored at bind time, so it stays right after
            // items move.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
