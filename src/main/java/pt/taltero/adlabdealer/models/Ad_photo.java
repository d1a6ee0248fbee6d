/*
 * Describes one photo of an ad: its local key, owning ad, remote url, local file path, main-photo
 * and deleted flags, server id, and a sync status with an error count. A new instance always
 * starts as STATUS_UPLOADED with zero errors, and callers move it to edited or queued through
 * setSyncStatus. Two photos are equal when their urls are equal.
 */
package pt.taltero.adlabdealer.models;

public class Ad_photo {
	
	/**
	 * Values held in syncStatus.
	 */
	public final static int STATUS_UPLOADED = 0;
	public final static int STATUS_EDITED = 1;
	public final static int STATUS_QUEUED = 2;

	private int id;
	private int ad_id;
	private String url;
	private String local_path;
	private boolean main_photo;	
	private int external_id;
	private boolean deleted;
	
	private int syncStatus;
	private int nSyncErrors;
	
	/**
	 * The first argument becomes id, the local key, while external_id holds the server's id.
	 */
	public Ad_photo( int internal_id, int ad_id, String url, String local_path, boolean main_photo, int external_id, boolean deleted ) {
		
		this.id = internal_id;
		this.ad_id = ad_id;
		this.url = url;
		this.local_path = local_path;
		this.main_photo = main_photo;
		this.external_id = external_id;
		this.deleted = deleted;
		
		this.syncStatus = STATUS_UPLOADED;
		this.nSyncErrors = 0;
	
	}

	public int getSyncStatus() {
		return syncStatus;
	}

	public void setSyncStatus(int syncStatus) {
		this.syncStatus = syncStatus;
	}

	public int getnSyncErrors() {
		return nSyncErrors;
	}

	public void setnSyncErrors(int nSyncErrors) {
		this.nSyncErrors = nSyncErrors;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public int getExternal_id() {
		return external_id;
	}

	public void setExternal_id(int external_id) {
		this.external_id = external_id;
	}

	public int getAd_id() {
		return ad_id;
	}

	public void setAd_id(int ad_id) {
		this.ad_id = ad_id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getLocal_path() {
		return local_path;
	}

	public void setLocal_path(String local_path) {
		this.local_path = local_path;
	}

	public boolean isMain_photo() {
		return main_photo;
	}

	public void setMain_photo(boolean main_photo) {
		this.main_photo = main_photo;
	}
	
	/**
	 * Compares only url, so copies with different ids or paths still match. This photo's url must
	 * not be null; a null url in the other photo just gives false.
	 */
	@Override
	public boolean equals( Object o ) {
		if ( !( o instanceof Ad_photo ) ) {
			return false;
		} else {
			Ad_photo p = (Ad_photo) o;
			return this.url.equals( p.getUrl() );
		}
		
	}
	
	@Override
	public String toString() {
		return "AdPhoto: ID:" + this.getId() + " - Server ID:" + this.getExternal_id() + " - Ad:" + this.getAd_id();
	}

}
