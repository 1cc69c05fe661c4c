package com.fennomex.songs.PrincessShahrzad;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its header and its items. PlaylistFileStore reads and writes it as a file, and
 * PlaylistExpander builds it from the string arrays of the resources.
 */
public class Playlist
{
  final String id;
  final String title;
  final String description;
  final String category;
  final String author;
  final String language;
  final List<AudioItem> items;
  
  /**
   * A playlist made from what a store read.
   */
  Playlist(PlaylistFileStore store)
  {
    this(store.id, store.title, store.description, store.category, store.author, store.language, store.items);
  }
  
  private Playlist(String paramId, String paramTitle, String paramDescription, String paramCategory,
    String paramAuthor, String paramLanguage, List<AudioItem> paramItems)
  {
    this.id = paramId;
    this.title = paramTitle;
    this.description = paramDescription;
    this.category = paramCategory;
    this.author = paramAuthor;
    this.language = paramLanguage;
    this.items = paramItems;
  }
  
  /**
   * Reads and writes a playlist file: the time of writing, the header, then the items. A string is
   * written after a flag that tells whether it is null.
   */
  static class PlaylistFileStore
  {
    enum FileState
    {
      READING,
      WRITING,
      DONE,
      FAILED,
      CANCELLED
    }
    
    /**
     * Volatile, because the manager sets it from its main thread to cancel a read under way.
     */
    volatile FileState state;
    long timestamp;
    String id;
    String title;
    String description;
    String category;
    String author;
    String language;
    final List<AudioItem> items = new ArrayList<>();
    
    PlaylistFileStore() {}
    
    PlaylistFileStore(Playlist paramPlaylist)
    {
      this.id = paramPlaylist.id;
      this.title = paramPlaylist.title;
      this.description = paramPlaylist.description;
      this.category = paramPlaylist.category;
      this.author = paramPlaylist.author;
      this.language = paramPlaylist.language;
      this.items.addAll(paramPlaylist.items);
    }
    
    boolean isCancelled()
    {
      return this.state == FileState.CANCELLED;
    }
    
    /**
     * Reads the file; a missing file throws FileNotFoundException. A cancel stops the read between
     * two items and leaves the state CANCELLED.
     */
    void read(Context paramContext, String paramString)
      throws IOException
    {
      this.state = FileState.READING;
      DataInputStream localDataInputStream = null;
      try
      {
        localDataInputStream = new DataInputStream(new BufferedInputStream(paramContext.openFileInput(paramString)));
        this.timestamp = localDataInputStream.readLong();
        this.id = readString(localDataInputStream);
        this.title = readString(localDataInputStream);
        this.description = readString(localDataInputStream);
        this.category = readString(localDataInputStream);
        this.author = readString(localDataInputStream);
        this.language = readString(localDataInputStream);
        for (int i = localDataInputStream.readInt(); (i > 0) && (!isCancelled()); i--) {
          this.items.add(new AudioItem(readString(localDataInputStream), readString(localDataInputStream),
            readString(localDataInputStream), readString(localDataInputStream)));
        }
        if (!isCancelled()) {
          this.state = FileState.DONE;
        }
      }
      catch (IOException localIOException)
      {
        this.state = FileState.FAILED;
        throw localIOException;
      }
      finally
      {
        if (localDataInputStream != null) {
          localDataInputStream.close();
        }
      }
    }
    
    /**
     * Writes the playlist with the time of writing, which a later load compares with its max age.
     */
    void write(DataOutputStream paramDataOutputStream)
      throws IOException
    {
      this.timestamp = System.currentTimeMillis();
      paramDataOutputStream.writeLong(this.timestamp);
      writeString(paramDataOutputStream, this.id);
      writeString(paramDataOutputStream, this.title);
      writeString(paramDataOutputStream, this.description);
      writeString(paramDataOutputStream, this.category);
      writeString(paramDataOutputStream, this.author);
      writeString(paramDataOutputStream, this.language);
      paramDataOutputStream.writeInt(this.items.size());
      for (AudioItem localAudioItem : this.items)
      {
        writeString(paramDataOutputStream, localAudioItem.url);
        writeString(paramDataOutputStream, localAudioItem.title);
        writeString(paramDataOutputStream, localAudioItem.description);
        writeString(paramDataOutputStream, localAudioItem.trackType);
      }
    }
    
    private static String readString(DataInputStream paramDataInputStream)
      throws IOException
    {
      return paramDataInputStream.readBoolean() ? paramDataInputStream.readUTF() : null;
    }
    
    private static void writeString(DataOutputStream paramDataOutputStream, String paramString)
      throws IOException
    {
      paramDataOutputStream.writeBoolean(paramString != null);
      if (paramString != null) {
        paramDataOutputStream.writeUTF(paramString);
      }
    }
  }
  
  /**
   * Builds a playlist of one item per file from parallel string arrays, keeping the header that
   * it is given.
   */
  static class PlaylistExpander
  {
    enum ExpanderState
    {
      PENDING,
      RUNNING,
      DONE,
      CANCELLED
    }
    
    volatile ExpanderState state = ExpanderState.PENDING;
    final String id;
    final String title;
    String description;
    String category;
    String author;
    String language;
    private final List<AudioItem> items = new ArrayList<>();
    
    PlaylistExpander(String paramId, String paramTitle)
    {
      this.id = paramId;
      this.title = paramTitle;
    }
    
    PlaylistExpander expand(String[] paramFiles, String[] paramTitles, String[] paramDescriptions, String[] paramTrackTypes)
    {
      if (this.state == ExpanderState.PENDING) {
        this.state = ExpanderState.RUNNING;
      }
      for (int i = 0; (i < paramFiles.length) && (!isCancelled()); i++) {
        this.items.add(new AudioItem(paramFiles[i], paramTitles[i], paramDescriptions[i], paramTrackTypes[i]));
      }
      if (!isCancelled()) {
        this.state = ExpanderState.DONE;
      }
      return this;
    }
    
    Playlist build()
    {
      return new Playlist(this.id, this.title, this.description, this.category, this.author, this.language, this.items);
    }
    
    void cancel()
    {
      this.state = ExpanderState.CANCELLED;
    }
    
    boolean isCancelled()
    {
      return this.state == ExpanderState.CANCELLED;
    }
  }
}
