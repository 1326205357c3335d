/*
 * Writes loaded cover art into a remote control metadata editor and commits the edit.
 */
package com.valrelor.beat.services;

import android.graphics.Bitmap;
import android.media.RemoteControlClient;

import com.valrelor.beat.utils.CoverImageLoader;

final class RemoteControlCoverListener extends CoverImageLoader.CoverLoadingListener
{
  private RemoteControlClient.MetadataEditor metadataEditor;

  RemoteControlCoverListener(BeatPlaybackService playbackService, RemoteControlClient.MetadataEditor metadataEditor)
  {
    this.metadataEditor = metadataEditor;
  }

  @Override
  public final void onLoadingCompleted(Bitmap bitmap)
  {
    // Artwork is added only for a non-null bitmap with positive width, and exceptions from
    // putBitmap are ignored; apply runs in every case, as on failure, so the edit is committed
    // even without artwork.
    if (bitmap != null)
      if (bitmap.getWidth() > 0)
        try
        {
          this.metadataEditor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, bitmap);
        }
        catch (Exception e)
        {
        }
    this.metadataEditor.apply();
  }

  @Override
  public final void onLoadingFailed()
  {
    this.metadataEditor.apply();
  }
}
