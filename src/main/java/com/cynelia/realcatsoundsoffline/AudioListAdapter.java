/*
 * Binds a Playlist to RecyclerView rows and forwards clicks and context-menu requests by adapter
 * position. Each row shows a title, an optional description and a play or pause icon taken from
 * the playlist's current index and playbackState; setPlaylist swaps the whole list and redraws
 * every row.
 */
package com.cynelia.realcatsoundsoffline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a screen's playlist. A row's context menu gets the playback and cache entries here,
 * with the group as action and the position as item id, before the screen adds its own.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder>
{
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    public interface ContextMenuListener
    {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * The layout given as rowLayoutId must contain row_title, row_description and row_state with
     * these view types, or the casts fail.
     */
    static class ViewHolder extends RecyclerView.ViewHolder
    {
        final TextView title;
        final TextView description;
        final ImageView state;

        ViewHolder(View row)
        {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (ImageView) row.findViewById(R.id.row_state);
        }
    }

    private final Context context;
    private final ItemClickListener clicks;
    private final ContextMenuListener menus;
    private final int rowLayoutId;
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener clicks, ContextMenuListener menus, Playlist playlist, int rowLayoutId)
    {
        this.context = context;
        this.clicks = clicks;
        this.menus = menus;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Null when no playlist is set; getItemCount then reports zero rows.
     */
    public AudioItem getItem(int position)
    {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount()
    {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Listeners are attached once per holder and read getAdapterPosition when they fire, so a
        // recycled holder reports the row it currently shows.
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                clicks.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
            {
                addEntries(menu, holder.getAdapterPosition());
                menus.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    /**
     * Group ids used: 6 track info, 14 play, 15 resume, 16 pause, 17 stop, 18 stop and reset, 11
     * play after download, 12 download, 13 cancel download, 19 delete from cache.
     */
    private void addEntries(ContextMenu menu, int position)
    {
        AudioItem item = getItem(position);
        if (item == null)
            return;
        boolean current = playlist.isCurrentIndex(position);
        boolean playing = current && playlist.playbackState == AudioService.PLAYBACK_PLAYING;
        boolean paused = current && playlist.playbackState == AudioService.PLAYBACK_PAUSED;
        menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        // Example: current and PLAYING adds pause, stop and stop-and-reset; current and PAUSED
        // adds resume instead of pause; a non-current row, or the current one when stopped, gets
        // play.
        if (!current || playlist.playbackState == AudioService.PLAYBACK_STOPPED)
            menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
        if (paused)
            menu.add(15, position, Menu.NONE, R.string.audio_context_menu_resume);
        if (playing)
            menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
        // When the current row's playbackState is none of STOPPED, PLAYING or PAUSED, only track
        // info and the cache entries appear.
        if (playing || paused)
        {
            menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_stop_and_reset);
        }
        // Cache entries appear only for REMOTE items, the only type isCacheable accepts.
        if (item.isCacheable() && !item.trackType.isLiveStream())
        {
            menu.add(11, position, Menu.NONE, R.string.audio_context_menu_play_after_download);
            menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
        }
        if (item.isCacheable())
        {
            menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
            menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // An empty description is hidden with GONE, so the row collapses to the title alone.
        holder.description.setVisibility(item.description.isEmpty() ? View.GONE : View.VISIBLE);
        int state = playlist.isCurrentIndex(position) ? playlist.playbackState : AudioService.PLAYBACK_STOPPED;
        // INVISIBLE rather than GONE keeps the icon's space in the layout; rows other than the
        // current one always count as stopped.
        holder.state.setVisibility(state == AudioService.PLAYBACK_STOPPED ? View.INVISIBLE : View.VISIBLE);
        // PAUSED shows the pause icon; PLAYING or any other non-stopped state shows the play icon.
        holder.state.setImageResource(state == AudioService.PLAYBACK_PAUSED ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }
}
