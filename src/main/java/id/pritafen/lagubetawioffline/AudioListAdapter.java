/*
 * Reads its rows directly from the Playlist it holds, so the row count and contents follow that
 * object, and setPlaylist swaps it and redraws every row. Each RowHolder listens for taps and
 * context-menu requests on its own row view, and forwards the row's current adapter position to
 * the screen's callbacks. The playing mark reads the playerState field of the shared playlist.
 */
package id.pritafen.lagubetawioffline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a screen's playlist: title, description and a mark on the row that plays. A tap
 * selects the track; a long press opens the track's context menu, whose choice reaches the
 * activity's onContextItemSelected.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface TrackClickListener {
        void onTrackSelected(int position);
    }

    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final TrackClickListener trackClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * May be null, in which case the list shows no rows.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, TrackClickListener trackClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.trackClickListener = trackClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full refresh: every row is rebound, with no per-row animations.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row view itself.
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Only called for positions below getItemCount, so playlist is non-null here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // The playlist's state follows the service while the screen and the service share it.
        boolean plays = playlist.isCurrentIndex(position) && playlist.playerState != AudioService.PlaybackState.Stopped;
        // Preparing and Paused also show the mark; only Stopped hides it. INVISIBLE keeps the
        // mark's space, so the text does not shift.
        holder.playing.setVisibility(plays ? View.VISIBLE : View.INVISIBLE);
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView playing;

        RowHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.row_title);
            description = itemView.findViewById(R.id.row_description);
            playing = itemView.findViewById(R.id.row_playing);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition reflects changes made since binding; it is
            // RecyclerView.NO_POSITION (-1) while an update is pending.
            trackClickListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Only builds the menu; the item the user picks reaches the activity's
            // onContextItemSelected.
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
