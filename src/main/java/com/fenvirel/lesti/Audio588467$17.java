package com.fenvirel.lesti;

final class Audio588467$17 implements ResultListener {

	final Audio588467 this$0;

	final AudioItem val$item;

	/**
	 * Closes dialog 3 and fills the info fields before showing dialog 2. A null trackinfo leaves
	 * title, subtitle and description empty, so only name and details remain.
	 */
	@Override
	public final void onResult(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		Audio588467.access$5300(this$0);
		this$0.infoItemName = val$item.name;
		if(trackinfo != null) {
			this$0.infoTitle = trackinfo.title;
			this$0.infoSubtitle = trackinfo.subtitle;
			this$0.infoDescription = trackinfo.description;
		} else {
			this$0.infoTitle = "";
			this$0.infoSubtitle = "";
			this$0.infoDescription = "";
		}
		// Notes are cleared on every result, including a non-null trackinfo.
		this$0.infoNotes = "";
		this$0.infoItemDetails = val$item.details;
		Audio588467.access$5100(this$0);
		this$0.infoDialogRequested = true;
		Audio588467.access$5500(this$0);
		this$0.showDialog(2);
	}

	Audio588467$17(Audio588467 audio, AudioItem item) {
		this$0 = audio;
		val$item = item;
	}
}
