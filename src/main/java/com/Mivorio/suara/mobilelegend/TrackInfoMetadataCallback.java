package com.Mivorio.suara.mobilelegend;

/**
 * Metadata callback that shows track info in the calling activity and
 * remembers the url of a failed metadata request.
 */
final class TrackInfoMetadataCallback implements MetadataTask.ExpansionListener
{
   //properties
   final Audio440819 activity;
   final AudioItem item;
   
   //constructors
   TrackInfoMetadataCallback(final Audio440819 activity, final AudioItem item)
   {
      this.activity = activity;
      this.item = item;
   }
   
   //public interface
   @Override
   public final void onMetadata(final StreamMetadata metadata)
   {
      activity.showTrackInfo(item, metadata);
   }

   @Override
   public final void onError(final String url, final int errorCode)
   {
      // Only error codes -1 and -3 record the url as lastBadUrl; every other code is ignored.
      if (errorCode != -3 && errorCode != -1)
      {
         return;
      }
      activity.lastBadUrl = url;
   }
}
