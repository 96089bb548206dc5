/*
 * Binds a playlist's tracks to RecyclerView rows. A null playlist gives zero rows, and setPlaylist
 * swaps the list and redraws every row. Listeners are set once per holder and ask for the holder's
 * position when the event happens, so recycled rows report the track they currently show.
 */
package com.zalvorio.musikdj2019;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with its title; the current track's row is activated. A
 * tap goes to the ItemClickListener, a long press opens the context menu that the
 * ContextMenuCreator fills.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.RowHolder> {
	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuCreator {
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuCreator menuCreator;
	private final int rowLayoutRes;
	/**
	 * May be null; getItemCount and getItem treat null as an empty list.
	 */
	private Playlist playlist;

	public TrackListAdapter(Context context, ItemClickListener clickListener, ContextMenuCreator menuCreator,
			Playlist playlist, int rowLayoutRes) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuCreator = menuCreator;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Redraws all rows, since the new list may differ in size and in its current index.
		notifyDataSetChanged();
	}

	/** @return the AudioItem at the position, or null for a position that holds none. */
	public Object getItem(int position) {
		return playlist == null ? null : playlist.getItem(position);
	}

	@Override
	public int getItemCount() {
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView attaches the row itself.
		final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
		holder.itemView.setOnClickListener(v -> {
			// NO_POSITION means the row has no adapter position at the moment, for example while
			// it is being removed; such taps are dropped.
			if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
				clickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(
				(menu, v, menuInfo) -> menuCreator.onCreateContextMenu(menu, holder.getAdapterPosition()));
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		// playlist is non-null here, since a null playlist reports zero rows and nothing gets
		// bound.
		AudioItem item = playlist.getItem(position);
		// Falls back to the URI when the title is null or empty.
		holder.title.setText(TextUtils.isEmpty(item.title) ? item.uri : item.title);
		// Set on every bind, so a recycled row that showed the current track loses the highlight.
		holder.itemView.setActivated(playlist.isCurrentIndex(position));
	}

	static class RowHolder extends RecyclerView.ViewHolder {
		final TextView title;

		RowHolder(View row) {
			super(row);
			// Every rowLayoutRes passed in needs a view with id row_title.
			title = row.findViewById(R.id.row_title);
		}
	}
}
