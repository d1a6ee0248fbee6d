/*
 * Plain holder for one lead message, filled either through the full constructor or through the
 * empty one and its setters; every field has a getter and a setter.
 */
package pt.taltero.adlabdealer.models;

import java.util.Date;

/**
 * One message of a lead conversation, as in the lead_reply table. isDealer marks the dealer's
 * own answers.
 */
public class LeadReply {

	private int id;
	private int leadId;
	private String authorName;
	private String msg;
	private Date createdOn;
	private boolean viewed;
	private boolean isDealer;

	/**
	 * Leaves both IDs 0, the strings and date null, and both flags false until the setters run.
	 */
	public LeadReply() {
	}

	/**
	 * Values are stored as given, without checks; the Date is the caller's own object, not a copy.
	 */
	public LeadReply(int id, int leadId, String authorName, String msg, Date createdOn, boolean viewed, boolean isDealer) {
		this.id = id;
		this.leadId = leadId;
		this.authorName = authorName;
		this.msg = msg;
		this.createdOn = createdOn;
		this.viewed = viewed;
		this.isDealer = isDealer;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getLeadId() {
		return leadId;
	}

	public void setLeadId(int leadId) {
		this.leadId = leadId;
	}

	public String getAuthorName() {
		return authorName;
	}

	public void setAuthorName(String authorName) {
		this.authorName = authorName;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public Date getCreatedOn() {
		return createdOn;
	}

	public void setCreatedOn(Date createdOn) {
		this.createdOn = createdOn;
	}

	public boolean isViewed() {
		return viewed;
	}

	public void setViewed(boolean viewed) {
		this.viewed = viewed;
	}

	public boolean isDealer() {
		return isDealer;
	}

	public void setDealer(boolean isDealer) {
		this.isDealer = isDealer;
	}
}
