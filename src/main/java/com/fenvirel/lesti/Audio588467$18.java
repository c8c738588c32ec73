package com.fenvirel.lesti;

/**
 * Shows the same info dialog as the track-info result, but with only the item name and details
 * filled in.
 */
final class Audio588467$18 implements Runnable {

	final Audio588467 this$0;

	final AudioItem val$item;

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audio588467.access$5300(this$0);
		Audio588467.access$5500(this$0);
		this$0.infoItemName = val$item.name;
		this$0.infoTitle = "";
		this$0.infoSubtitle = "";
		this$0.infoDescription = "";
		this$0.infoNotes = "";
		this$0.infoItemDetails = val$item.details;
		Audio588467.access$5100(this$0);
		this$0.infoDialogRequested = true;
		this$0.showDialog(2);
	}

	Audio588467$18(Audio588467 audio, AudioItem item) {
		this$0 = audio;
		val$item = item;
	}
}
