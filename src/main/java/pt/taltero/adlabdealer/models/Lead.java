package pt.taltero.adlabdealer.models;

import java.util.Date;

/**
 * A buyer's enquiry about an ad, as in the lead table. unread and ad are filled by the list
 * queries, not stored.
 */
public class Lead {

	private int id;
	private int adId;
	private String authorName;
	private String email;
	private Date createdOn;
	private int internalId;
	private int ownerId;
	private int unread;
	private Ad ad;

	public Lead(int id, int adId, String authorName, String email, Date createdOn, int internalId, int ownerId) {
		this.id = id;
		this.adId = adId;
		this.authorName = authorName;
		this.email = email;
		this.createdOn = createdOn;
		this.internalId = internalId;
		this.ownerId = ownerId;
	}

	public int getId() {
		return id;
	}

	public int getAdId() {
		return adId;
	}

	public String getAuthorName() {
		return authorName;
	}

	public String getEmail() {
		return email;
	}

	public Date getCreatedOn() {
		return createdOn;
	}

	/**
	 * A new lead has no unanswered message yet; LeadReplySql counts them up in the table.
	 */
	public int getNreplies() {
		return 0;
	}

	public int getOwnerId() {
		return ownerId;
	}

	public int getUnread() {
		return unread;
	}

	public void setUnread(int unread) {
		this.unread = unread;
	}

	public Ad getAd() {
		return ad;
	}

	public void setAd(Ad ad) {
		this.ad = ad;
	}
}
