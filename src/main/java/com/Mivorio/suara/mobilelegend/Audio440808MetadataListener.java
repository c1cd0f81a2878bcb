/*
 * Carries the outcome of one ExpandMetadataTask back to an Audio440808. Success goes through
 * access$3300, and some failures leave their message in the activity's lastHtml field, where each
 * one overwrites the text stored before.
 */
package com.Mivorio.suara.mobilelegend;

/**
 * Bound to one item, which is handed back with the metadata.
 */
final class Audio440808MetadataListener implements ExpandMetadataTask.ExpansionListener
{
  final Audio440808 activity;
  final AudioItem item;

  Audio440808MetadataListener(Audio440808 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onMetadata(StreamMetadata metadata)
  {
    // The expansion callback supplies only the metadata, so the item is added from this listener's
    // own field.
    Audio440808.access$3300(activity, item, metadata);
  }

  @Override
  public final void onError(String message, int httpStatusCode)
  {
    // Remember the response text only for error codes -1 and -3
    if ((httpStatusCode != -3) && (httpStatusCode != -1))
      return;
    // Other codes leave the previously stored text in place.
    activity.lastHtml = message;
  }
}
