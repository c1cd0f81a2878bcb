/*
 * Tied to one Audio440800 and one AudioItem. onMetadata hands the stream metadata and that item to
 * the activity's showTrackInfo, while onError can store the returned string in the activity's
 * lastBadHtml.
 */
package com.Mivorio.suara.mobilelegend;

import com.Mivorio.suara.mobilelegend.MetadataTask.ExpansionListener;

final class Audio440800MetadataListener implements ExpansionListener {
    final Audio440800 audio;
    final AudioItem item;
    
    Audio440800MetadataListener(Audio440800 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata streamMetadata)
    {
        audio.showTrackInfo(item, streamMetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 store the message in lastBadHtml. All other codes are
        // ignored.
        if(i == -3 || i == -1)
            audio.lastBadHtml = s;
    }
}
