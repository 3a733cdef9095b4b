package jp.dorretia.mediba;

public class DorretiaIDSync {
	/**
	 * Sync DSP UDID with a publishUrl, if the DSP UDID is not requested before.
	 * Then, save the DSP UDID into the config file.
	 * 
	 * Send this DSP UDID to an registUrl to perform UDID synchronization.
	 */
	DorretiaIDSync$Parameters parameters = null;

	public DorretiaIDSync(DorretiaIDSync$Parameters parameters) {
		this.parameters = parameters;
	}

	private DorretiaIDSync$UidSyncThread syncThread = null;

	/**
	 * Each call starts a new thread; an earlier one is not stopped, so repeated calls can run
	 * syncs at the same time.
	 */
	public void syncDspUid() {
		this.syncThread = new DorretiaIDSync$UidSyncThread(this);
		this.syncThread.start();
	}
}
