/*
 * Relays a metadata result for one item to its owner's showTrackInfo; on error it keeps the bad
 * HTML on the owner only for codes -1 and -3 and ignores every other code.
 */
package com.Mivorio.suara.mobilelegend;

final class MetadataExpansionListener implements MetadataTask.ExpansionListener {
    final Audio440804 owner;
    final AudioItem item;
    MetadataExpansionListener(Audio440804 owner_, AudioItem item_) {
        owner = owner_;
        item  = item_;
    }
    @Override
    public final void onMetadata(final StreamMetadata meta_result) {
        owner.showTrackInfo(item, meta_result);
    }
    @Override
    public final void onError(final String bad_html, final int meta_error_test) {
        if (meta_error_test == -1 || meta_error_test == -3) {
            owner.lastBadHtml = bad_html;
        }
    }
}
