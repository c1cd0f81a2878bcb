/*
 * Holds an Audio440818 and one item for a metadata expansion. onResult hands both, with the
 * metadata, to access$3300.
 */
package com.Mivorio.suara.mobilelegend;

/**
 * Passes metadata results to Audio440818 and keeps some error pages for later.
 */
final class Audio440818MetadataListener
    implements MetadataTask.ExpansionListener
{
    final Audio440818 outer;
    final AudioItem item;

    @Override
    public final void onResult(StreamMetadata sm)
    {
        // The callback supplies only the metadata, so the item comes from this listener's own
        // field.
        Audio440818.access$3300(outer, item, sm);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Only error codes -3 and -1 keep the HTML. Other errors are ignored.
        if (errorCode == -3 || errorCode == -1)
        {
            // Each qualifying error replaces the stored text, and onResult never clears it.
            outer.lastBadHtml = html;
        }
    }


    Audio440818MetadataListener(final Audio440818 outer, final AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }
}
