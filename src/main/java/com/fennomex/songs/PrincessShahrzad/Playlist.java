/*
 * Holds one playlist's header fields and its AudioItems, with two builders: PlaylistFileStore
 * round-trips it through a private app file with Data streams, and PlaylistExpander makes it from
 * parallel arrays. Both builders keep a volatile state that another thread may set to cancelled,
 * and both check it only between items, so a cancel never stops a header read or leaves an item
 * half built. A Playlist shares its builder's item list instead of copying it.
 */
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
    // The playlist keeps the store's own items list, so items the store adds later also appear
    // here.
    this(store.id, store.title, store.description, store.category, store.author, store.language, store.items);
  }
  
  private Playlist(String id, String title, String description, String category,
    String author, String language, List<AudioItem> items)
  {
    this.id = id;
    this.title = title;
    this.description = description;
    this.category = category;
    this.author = author;
    this.language = language;
    this.items = items;
  }
  
  /**
   * Reads and writes a playlist file: the time of writing, the header, then the items. A string is
   * written after a flag that tells whether it is null.
   */
  static class PlaylistFileStore
  {
    /**
     * read moves from READING to DONE, to FAILED on an IOException, or stays at CANCELLED when
     * that is set from outside.
     */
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
    /**
     * Milliseconds since the epoch: write sets it to the time of writing and read sets it to the
     * stored value.
     */
    long timestamp;
    String id;
    String title;
    String description;
    String category;
    String author;
    String language;
    final List<AudioItem> items = new ArrayList<>();
    
    PlaylistFileStore() {}
    
    PlaylistFileStore(Playlist playlist)
    {
      this.id = playlist.id;
      this.title = playlist.title;
      this.description = playlist.description;
      this.category = playlist.category;
      this.author = playlist.author;
      this.language = playlist.language;
      this.items.addAll(playlist.items);
    }
    
    boolean isCancelled()
    {
      return this.state == FileState.CANCELLED;
    }
    
    /**
     * Reads the file; a missing file throws FileNotFoundException. A cancel stops the read between
     * two items and leaves the state CANCELLED.
     */
    void read(Context context, String filename)
      throws IOException
    {
      // A cancel set before read is called is overwritten here.
      this.state = FileState.READING;
      DataInputStream in = null;
      try
      {
        in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        // These are the first eight bytes; a shorter file throws EOFException here and the state
        // becomes FAILED.
        this.timestamp = in.readLong();
        this.id = readString(in);
        this.title = readString(in);
        this.description = readString(in);
        this.category = readString(in);
        this.author = readString(in);
        this.language = readString(in);
        // A count of zero or less reads no items, and the cancel check runs before each item, so
        // each item's four strings are always read whole.
        for (int i = in.readInt(); (i > 0) && (!isCancelled()); i--) {
          // Java evaluates arguments left to right, so the strings come back in the order write
          // puts them: url, title, description, trackType.
          this.items.add(new AudioItem(readString(in), readString(in),
            readString(in), readString(in)));
        }
        // A cancel during the read leaves CANCELLED in place, even though the header has been read
        // in full.
        if (!isCancelled()) {
          this.state = FileState.DONE;
        }
      }
      catch (IOException e)
      {
        this.state = FileState.FAILED;
        throw e;
      }
      finally
      {
        if (in != null) {
          in.close();
        }
      }
    }
    
    /**
     * Writes the playlist with the time of writing, which a later load compares with its max age.
     */
    void write(DataOutputStream out)
      throws IOException
    {
      // The stream is neither flushed nor closed here; the caller owns it.
      this.timestamp = System.currentTimeMillis();
      out.writeLong(this.timestamp);
      writeString(out, this.id);
      writeString(out, this.title);
      writeString(out, this.description);
      writeString(out, this.category);
      writeString(out, this.author);
      writeString(out, this.language);
      out.writeInt(this.items.size());
      for (AudioItem item : this.items)
      {
        writeString(out, item.url);
        writeString(out, item.title);
        writeString(out, item.description);
        writeString(out, item.trackType);
      }
    }
    
    private static String readString(DataInputStream in)
      throws IOException
    {
      // A false flag means null, and no string follows it.
      return in.readBoolean() ? in.readUTF() : null;
    }
    
    private static void writeString(DataOutputStream out, String value)
      throws IOException
    {
      out.writeBoolean(value != null);
      if (value != null) {
        out.writeUTF(value);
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
    
    PlaylistExpander(String id, String title)
    {
      this.id = id;
      this.title = title;
    }
    
    PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
    {
      // Only a PENDING expander moves to RUNNING, so one cancelled before expand stays cancelled
      // and adds nothing.
      if (this.state == ExpanderState.PENDING) {
        this.state = ExpanderState.RUNNING;
      }
      // files sets the count; the other three arrays must be at least as long, or an
      // ArrayIndexOutOfBoundsException is thrown.
      for (int i = 0; (i < files.length) && (!isCancelled()); i++) {
        this.items.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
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
