/*
 * Shows a list of audio items, built either from a named asset folder or, when the source string
 * is empty, from the device's MediaStore, and hands a tapped item to the host activity through
 * OnFragmentInteractionListener. The list adapter calls back into onPlayPause to preview a track,
 * with one MediaPlayer at a time. The player, playingIndex and playingImageButton are set together
 * and torn down together when another row is tapped, the track ends, the row scrolls out of view,
 * or the fragment detaches. The first visible row is kept in static fields for each source, so a
 * new instance reopens the list at the same place.
 */
package com.mirelia.android.cutecut.musicpicker;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.mirelia.android.cutecut.R;
import com.mirelia.android.cutecut.Util;

import java.io.IOException;
import java.util.ArrayList;

public class MusicPickerListFragment extends Fragment
  implements MusicPickerListAdapter.OnOperationListener, MediaPlayer.OnCompletionListener {
  /**
   * Host activities must implement this, or onAttach throws. Which method fires depends only on
   * whether musicSource is empty.
   */
  public interface OnFragmentInteractionListener {
    void onProductMusicSelected(String path, String name, String artistName);
    void onLocalMusicSelected(String path, String name, String artistName);
  }

  private OnFragmentInteractionListener mListener;

  private static final String ARG_MUSIC_SOURCE = "MUSIC_PICKER_SOURCE";

  /**
   * A non-empty value is an asset folder name: "music" uses its own saved scroll slot and any
   * other folder uses the sound-effects slot. An empty value means device audio.
   */
  private String musicSource;                 // product music, product soundfx, local music

  private ArrayList<MusicItem> musicList;     // music list for list view
  private MusicPickerListAdapter listAdapter; // List Adapter Object
  private ListView listView;                  // List View Object
  private TextView noItemsTextView;

  private MediaPlayer player;
  /**
   * Row of the item being previewed, or -1 when nothing plays; it changes together with player and
   * playingImageButton.
   */
  private int playingIndex;
  private ImageButton playingImageButton;


  public MusicPickerListFragment() {
  }

  /**
   * Use this factory method to create a new instance of this fragment using the provided parameters.
   *
   * @param musicSource MUSIC folder name for asset or "" for local music
   */
  public static MusicPickerListFragment newInstance(String musicSource) {
    MusicPickerListFragment fragment = new MusicPickerListFragment();
    Bundle args = new Bundle();
    args.putString(ARG_MUSIC_SOURCE, musicSource);
    fragment.setArguments(args);

    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      musicSource = getArguments().getString(ARG_MUSIC_SOURCE);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View fragView = inflater.inflate(R.layout.fragment_music_picker_list, container, false);

    listView = (ListView) fragView.findViewById(R.id.listview_id);
    noItemsTextView = (TextView) fragView.findViewById(R.id.no_items_textview_id);
    // The list is kept on the fragment instance, so recreating the view reuses it instead of
    // rescanning assets or MediaStore.
    if (musicList == null) { // Build List Data - only first time
      if (musicSource.length() > 0)
        _loadProductMusic(musicSource);
      else
        _loadLocalMusic();
    }
    listAdapter = new MusicPickerListAdapter(getActivity(), musicList);
    listAdapter.setOnOperationListener(this);
    listView.setAdapter(listAdapter);        // Assign Adapter for list view

    // Selecting an item passes it to the hosting activity
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        MusicItem musicItem = musicList.get(position);
        if (musicSource.length() > 0) {
          mListener.onProductMusicSelected(musicItem.getPath(), musicItem.getName(), musicItem.getArtist());
        } else {
          mListener.onLocalMusicSelected(musicItem.getPath(), musicItem.getName(), musicItem.getArtist());
        }
      } // onItemClick
    }; // OnItemClickListener
    listView.setOnItemClickListener(itemClickListener);

    // ==================== watch for stop playing if item is out of view ==================
    AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(AbsListView absListView, int i) {
      }

      @Override
      public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // user is scrolling list view, stop audio player if the item is out of view
        if (playingIndex != -1 && (playingIndex < firstVisibleItem || playingIndex >= firstVisibleItem + visibleItemCount)) {
          if (player != null) {
            // The completion listener is cleared first so no onCompletion callback reaches this
            // fragment for a player about to be released.
            player.setOnCompletionListener(null);
            player.stop();
            player.release();
            player = null;
          }
          if (playingImageButton != null) {
            playingImageButton.setImageResource(R.drawable.music_play);
            playingImageButton = null;
          }
          playingIndex = -1;
        }
      }
    };
    listView.setOnScrollListener(onScrollListener);

    // ==================== END ==============

    if (musicList.size() > 0)
      noItemsTextView.setVisibility(View.INVISIBLE);
    playingIndex = -1;

    // ===== restore scroll location =====
    _restoreScrollPosition();

    return fragView;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Fails fast with a RuntimeException when the host cannot receive selections, since item
    // clicks call mListener without a null check.
    if (context instanceof OnFragmentInteractionListener) {
      mListener = (OnFragmentInteractionListener) context;
    } else {
      throw new RuntimeException(context.toString()
        + " must implement OnFragmentInteractionListener");
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    mListener = null;

    // ===== save list view scroll location =====
    _saveScrollPosition();

    if (player != null) {
      player.setOnCompletionListener(null);
      player.stop();
      player.release();
      player = null;
    }
    if (playingImageButton != null) {
      playingImageButton.setImageResource(R.drawable.music_play);
      playingImageButton = null;
    }
    playingIndex = -1;
  }

  @Override
  public void onPlayPause(MusicItem musicItem, ImageButton imageButton, int index) {
    // Listener when user click Play Button to play music
    if (playingIndex != -1 && playingIndex != index) {
      if (player != null) {
        player.setOnCompletionListener(null);
        player.stop();
        player.release();
        player = null;
      }
      if (playingImageButton != null) {
        playingImageButton.setImageResource(R.drawable.music_play);
        playingImageButton = null;
      }
      playingIndex = -1;
    }

    if (player == null) { // not playing, start audio
      // ===== play music (support product and local) =====
      if (musicSource.length() > 0) {
        // product music
        try {
          AssetManager am = getActivity().getAssets();
          AssetFileDescriptor assetFileDescriptor = am.openFd(musicItem.getPath());
          player = new MediaPlayer();

          // Assets are read from inside the application package, so the player gets the shared
          // descriptor plus the asset's start offset and length rather than a path.
          player.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(),
            assetFileDescriptor.getLength());
          player.setOnCompletionListener(this);
          player.prepare();
          player.start();

          // The playing state and the stop icon are set only after start returns; an exception
          // skips them and is printed.
          playingIndex = index;
          playingImageButton = imageButton;
          imageButton.setImageResource(R.drawable.music_stop);
        } catch (Exception e) {
          e.printStackTrace();
        }
      } else {
        // local music
        try {
          player = new MediaPlayer();
          // Local items carry the filesystem path taken from MediaStore's _data column, which
          // MediaPlayer opens directly.
          player.setDataSource(musicItem.getPath());
          player.setOnCompletionListener(this);
          player.prepare();
          player.start();

          playingIndex = index;
          playingImageButton = imageButton;
          imageButton.setImageResource(R.drawable.music_stop);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    } // if
    else {
      // stop play
      player.setOnCompletionListener(null);
      // Reached when the same row is tapped again: the player is stopped and released, and the
      // icon and index are reset.
      player.stop();
      player.release();
      player = null;
      if (playingImageButton != null)
        playingImageButton.setImageResource(R.drawable.music_play);
      playingIndex = -1;
      playingImageButton = null;
    }
  } // onPlayPause

  /**
   * Called by MediaPlayer when the preview reaches its end; it releases the player and restores
   * the play icon so the next tap starts playback again.
   */
  @Override
  public void onCompletion(MediaPlayer mediaPlayer) {
    if (player != null) {
      player.setOnCompletionListener(null);
      player.stop();
      player.release();
      player = null;
    }
    if (playingImageButton != null) {
      playingImageButton.setImageResource(R.drawable.music_play);
      playingImageButton = null;
    }
    playingIndex = -1;
  }

  /**
   * Each entry of the asset folder becomes an item with a display name from Util.getNameFromFile,
   * the path folder/entry later passed to openFd, and zero duration. For example, folder "music"
   * with entry "a.mp3" gives path "music/a.mp3". An IOException leaves the list with whatever was
   * added before it.
   */
  void _loadProductMusic(String folderName) {
    musicList = new ArrayList<MusicItem>();

    try {
      String[] paths = getActivity().getAssets().list(folderName);
      if (paths != null && paths.length > 0) {
        for (String path: paths) {
          String name = Util.getNameFromFile(path);   // get display name from file name
          String filePath = folderName + "/" + path;
          MusicItem musicItem = new MusicItem(name, filePath, 0.0f);
          musicList.add(musicItem);
        } // for
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Queries every column of external audio in MediaStore, ordered by the title_key column, and
   * builds one item per row; a null cursor leaves the list empty.
   */
  void _loadLocalMusic() {
    musicList = new ArrayList<MusicItem>();

    Cursor cursor = getActivity().getContentResolver().query(
      android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
      null,
      null,
      null,
      android.provider.MediaStore.Audio.Media.TITLE + "_key"
    );

    if (cursor != null) {
      cursor.moveToFirst();
      while (!cursor.isAfterLast()) {
        String title = cursor.getString(cursor.getColumnIndex("title"));
        String artist = cursor.getString(cursor.getColumnIndex("artist"));
        String fullPath = cursor.getString(cursor.getColumnIndex("_data"));
        // Duration is stored in milliseconds, so 183500 becomes 183.5 seconds.
        float duration =  cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)) / 1000.0f;
        MusicItem musicItem = new MusicItem(title, fullPath, duration); // constructor
        // The artist is set only when present and not MediaStore's "<unknown>" placeholder.
        if (artist != null && !artist.equals("<unknown>"))
          musicItem.setArtist(artist);
        musicList.add(musicItem);

        cursor.moveToNext();
      }
      cursor.close();
    }
  }

  // ==================== SAVE, RESTORE last visible index when the fragment is detached ====================
  static int productMusicScrollPosition = 0;
  /**
   * These are static, so the saved first-visible rows outlive the fragment and are shared by every
   * instance with the same source: one slot for "music", one for other asset folders and one for
   * local audio.
   */
  static int productSoundFXScrollPosition = 0;
  static int localMusicScrollPosition = 0;

  void _saveScrollPosition() {
    if (musicSource.length() > 0) {
      if (musicSource.equals("music"))
        productMusicScrollPosition = listView.getFirstVisiblePosition();
      else
        productSoundFXScrollPosition = listView.getFirstVisiblePosition();
    } else {
      localMusicScrollPosition = listView.getFirstVisiblePosition();
    }
  }

  /**
   * setSelection puts the saved row at the top of the list; it is called from onCreateView after
   * the adapter is set, so the rows exist.
   */
  void _restoreScrollPosition() {
    if (musicSource.length() > 0) {
      if (musicSource.equals("music"))
        listView.setSelection(productMusicScrollPosition);
      else
        listView.setSelection(productSoundFXScrollPosition);
    } else {
      listView.setSelection(localMusicScrollPosition);
    }
  }
  // ==================== END: SAVE, RESTORE last visible index ====================
}
