package com.selvario.kou.samo_zaein;

final class Audio566898$16 implements ItemInfoRequest.ResultListener {
    final Audio566898 owner;
    final AudioItem item;

    Audio566898$16(Audio566898 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onItemResult(ItemInfo info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onItemError(String html, int type) {

        // Only error types -1 and -3 keep the returned html in lastBadHtml. Other error types are
        // ignored.
        switch (type) {
            case -1:
            case -3:
                owner.lastBadHtml = html;
                break;
        }
    }
}
