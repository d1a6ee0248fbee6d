/*
 * Holds one classified ad: its server fields, text and price, run dates, status flags, view and
 * click counters, its attributes and photos, and its local sync flags. An ad is built either from
 * stored values through the long positional constructor or as a new draft through the Context
 * constructor, which first creates a local record and keeps the key it returns. internal_id is the
 * identity used by equals and hashCode, while an id of -1 marks an ad that exists only on the
 * device. getFormattedTitle and getAdPage read application state, and the title also uses a lazily
 * loaded attribute map, to produce display text.
 */
package pt.taltero.adlabdealer.models;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import pt.taltero.adlabdealer.AdlabApplication;
import pt.taltero.adlabdealer.sqlite.AdAttrSql;
import pt.taltero.adlabdealer.sqlite.AdSql;
import pt.taltero.adlabdealer.utils.Util;
import pt.taltero.lib.util.Log;

public class Ad {
	/**
	 * Server id; isOnline treats only -1 as "not online".
	 */
	private int id;
	private String title;
	private String adRef;
	private String type;
	private String category;
	private String location;
	private String photo;
	private String details;
	/**
	 * Read by getFormattedPrice as a whole number of hundredths, so "1999" stands for 19.99.
	 */
	private String priceOriginal;
	private String priceEuros;
	private String currency;
	Date startDate;
	Date endDate;
	Date lastEdited;
	boolean active;
	boolean user_active;
	int type_id;
	int cat_id;
	int nviews;
	int nphotos;
	int nleads;
	/**
	 * Local key and the only basis of equals and hashCode; getFormattedTitle also loads attributes
	 * by it.
	 */
	int internal_id;
	int errors = 0;
	/**
	 * Both isIncomplete and isReadyToSync return false while this is false, whatever ready_to_sync
	 * holds.
	 */
	boolean edited = false;
	private String CurrencySymbol;
	Date lastEditedLocal;
	
	boolean isTopAd;
	
	boolean isTopAdIncluded;
	
	String SearchString;
	int reviews;
	int views;
	int views_week;
	int views_map;
	int contacts;
	int displays;
	
	int displaysHL;
	int displaysHP;
	int DisplaysHPPremium;
	
	
	int views_photo;
	int url_click;
	int print_click;
	int print_phone;
	int print_mobile;
	int likes;
	int performance;
	int days_running;
	int score;
	
	int page;
	
	/**
	 * Only the long constructor creates this list; the other two constructors leave it null until
	 * setAttrs is called.
	 */
	ArrayList<Ad_attr> attrs;
	
	/**
	 * Only the long constructor creates this list; the other two leave it null until setPics is
	 * called.
	 */
	ArrayList<Ad_photo> pics;
	
	boolean ready_to_sync;
	boolean paa_valid;
	boolean conflict;

	int state;
	int resolve;
	
	public Ad() {
		
	}
	
	/**
	 * Starts a new local draft: it marks the ad edited but neither ready nor valid, asks the ad
	 * table to create the draft row for this category and type, and keeps the returned key as
	 * internal_id. The table is closed again before returning. id stays 0, which isOnline counts
	 * as online, and attrs and pics stay null.
	 */
	public Ad( int cat_id, int type_id, Context c ) {
		
		this.cat_id = cat_id;
		this.type_id = type_id;
		
		this.edited = true;
		
		this.ready_to_sync = false;
		this.paa_valid = false;
		
		AdSql asql = new AdSql( c );
		asql.open();
		this.internal_id = asql.create_new_ad_paa( cat_id, type_id );
		asql.close();
		
	}
	
	/**
	 * Rebuilds an ad from stored values in this exact positional order; many neighbouring
	 * parameters share int or boolean types, so swapped arguments still compile. attrs and pics
	 * start as empty lists, the two top-ad flags start false and the attribute cache stays null.
	 */
	public Ad( int id, 
			String title, 
			String adRef, 
			String type, 
			String category, 
			String location, 
			String photo, 
			String details, 
			String priceOriginal, 
			String priceEuros, 
			String currency, 
			Date startDate, 
			Date endDate, 
			Date lastEdited, 
			boolean active,
			boolean user_active,
			int type_id, 
			int cat_id, 
			int nviews, 
			int nphotos, 
			int nleads,
			int internal_id,
			String CurrencySymbol,
			Date lastEditedLocal,
			boolean edited,
			String SearchString, 
			int reviews, 
			int views, 
			int views_week, 
			int views_map, 
			int contacts, 
			int displays, 
			int displaysHL, 
			int displaysHP, int DisplaysHPPremium, int views_photo, 
			int url_click, 
			int print_click, 
			int print_phone, 
			int print_mobile, 
			int likes, int performance, 
			int days_running, int score, int page, 
			boolean ready_to_sync, boolean paa_valid, 
			boolean conflict, int state, int resolve, int errors ) {
		
		this.id = id;
		this.title = title;
		this.adRef = adRef;
		this.type = type;
		this.category = category;
		this.location = location;
		this.photo = photo;
		this.details = details;
		this.priceOriginal = priceOriginal;
		this.priceEuros = priceEuros;
		this.currency = currency;
		this.startDate = startDate;
		this.endDate = endDate;
		this.lastEdited = lastEdited;
		this.active = active;
		this.user_active = user_active;
		this.type_id = type_id;
		this.cat_id = cat_id;
		this.nviews = nviews;
		this.nphotos = nphotos;
		this.nleads = nleads;
		this.internal_id = internal_id;
		this.CurrencySymbol = CurrencySymbol;
		this.lastEditedLocal = lastEditedLocal;		
		
		this.SearchString = SearchString;
		this.reviews = reviews;
		this.views = views;
		this.views_week = views_week;
		this.views_map = views_map;
		this.contacts = contacts;
		this.displays = displays;
		this.displaysHL = displaysHL;
		this.displaysHP = displaysHP;
		this.DisplaysHPPremium = DisplaysHPPremium;
		this.views_photo = views_photo;
		this.url_click = url_click;
		this.print_click = print_click;
		this.print_phone = print_phone;
		this.print_mobile = print_mobile;
		this.likes = likes;
		this.performance = performance;
		this.days_running = days_running;
		this.score = score;
		
		this.edited = edited;
		
		this.page = page;
		
		this.attrs = new ArrayList<Ad_attr>();
		
		this.pics = new ArrayList<Ad_photo>();
		
		this.ready_to_sync = ready_to_sync;
		this.paa_valid = paa_valid;
	
		this.conflict = conflict;
		this.state = state;
		this.resolve = resolve;
		
		this.errors = errors;
	}
	
	public int getErrors() {
		return errors;
	}

	public boolean hasConflict() {
		return conflict;
	}
	
	public void setConflict( boolean c ) {
		this.conflict = c;
	}
	
	public int getState() {
		return state;
	}

	public int getResolve() {
		return resolve;
	}

	public void setState( int state ) {
		this.state = state;
	}

	public void setResolve( int resolve ) {
		this.resolve = resolve;
	}
	
	/**
	 * True for an edited ad not yet marked ready through setReady(true).
	 */
	public boolean isIncomplete() {
		return edited && !ready_to_sync;
	}
	
	public boolean isReadyToSync() {
		return edited && ready_to_sync;
	}
	
	/**
	 * Returns the raw flag, unlike isReadyToSync, which also requires edited.
	 */
	public boolean getReadyToSync() {
		return ready_to_sync;
	}
	
	public void setReady( boolean ready ) {
		ready_to_sync = ready;
	}
	
	public void setValid( boolean valid ) {
		paa_valid = valid;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public void setPics( ArrayList<Ad_photo> pics ) {
		this.pics = pics;
	}
	
	public ArrayList<Ad_photo> getPics() {
		return this.pics;
	}
	
	public void setAttrs( ArrayList<Ad_attr> a ) {
		this.attrs = a;
	}
	
	public ArrayList<Ad_attr> getAttrs() {
		return this.attrs;
	}
	
	public boolean isPaaValid() {
		return paa_valid;
	}
	
	/**
	 * Returns only a file name with no directory: the ad id, the current time as yyyyMMdd_HHmmss,
	 * a random number from 0 to 9999998, and ".jpg". Two calls within the same second differ only
	 * in the random part.
	 */
	public String createPicturePathAndName() {
		String pattern = "yyyyMMdd_HHmmss";
		SimpleDateFormat sdf = new SimpleDateFormat( pattern );
		String timeStamp = sdf.format( new Date() );
		int MIN = 0;
		int MAX = 9999999;
		int randomNum = MIN + (int)(Math.random() * (MAX - MIN));				    	
		
		String filename = this.id + timeStamp + randomNum + ".jpg";
		return filename;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAdRef() {
		return adRef;
	}

	public void setAdRef(String adRef) {
		this.adRef = adRef;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public String getPriceOriginal() {
		return priceOriginal;
	}

	public void setPriceOriginal(String priceOriginal) {
		this.priceOriginal = priceOriginal;
	}

	public String getPriceEuros() {
		return priceEuros;
	}

	public void setPriceEuros(String priceEuros) {
		this.priceEuros = priceEuros;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public Date getLastEdited() {
		return lastEdited;
	}

	public void setLastEdited(Date lastEdited) {
		this.lastEdited = lastEdited;
	}
	
	/**
	 * Expired means the user left the ad switched on but it is no longer active.
	 */
	public boolean isExpired() {
    	return ( user_active && !active );
    }
    
    /**
     * isExpired needs user_active to be true, so this reduces to !user_active: a user-paused ad
     * counts as paused whatever active holds.
     */
    public boolean isPaused() {
    	return (!isExpired() && !user_active );
    }

	public boolean getActive() {
		return active;
	}
	
	public boolean getUserActive() {
		return user_active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setUserActive(boolean user_active) {
		this.user_active = user_active;
	}
	
	/**
	 * Returns "" when priceOriginal is empty or not an integer. Otherwise the integer is read as
	 * hundredths: with the "scents" preference on, 12345 gives "123.45" (formatted in the default
	 * locale, so the separator may be a comma); with it off it gives "123", because integer
	 * division drops the remainder. CurrencySymbol and a space go in front. priceOriginal must not
	 * be null, because the empty check runs outside the try.
	 */
	public String getFormattedPrice( Context c ) {
		
		String s = "";
		
		if ( !priceOriginal.equals( "" ) ) {
			
			SharedPreferences getPrefs = c.getSharedPreferences( "pt.taltero.adlabdealer", Context.MODE_PRIVATE );

			boolean show_cents = getPrefs.getBoolean( "pt.taltero.adlabdealer.scents", false );
			
			try {			
				
				int price_int = Integer.parseInt( priceOriginal );
				
				String price = "";
				
				if ( show_cents ) {
					price = String.format( "%.2f", (double) price_int / 100 );
				} else {
					price = ( price_int / 100 ) + "";
				}				
				
				s = this.CurrencySymbol + " " + price;
			} catch ( NumberFormatException nfe ) {
				
			} catch ( Exception e ) {
				
			}			
			
		}
		
		return s;
	}

	public int getType_id() {
		return type_id;
	}

	public void setType_id(int type_id) {
		this.type_id = type_id;
	}

	public int getCat_id() {
		return cat_id;
	}

	public void setCat_id(int cat_id) {
		this.cat_id = cat_id;
	}

	public int getNviews() {
		return nviews;
	}

	public void setNviews(int nviews) {
		this.nviews = nviews;
	}

	public int getNphotos() {
		return nphotos;
	}

	public void setNphotos(int nphotos) {
		this.nphotos = nphotos;
	}

	public int getNleads() {
		return nleads;
	}

	public void setNleads(int nleads) {
		this.nleads = nleads;
	}

	public int getInternal_id() {
		return internal_id;
	}

	public void setInternal_id(int iid) {
		this.internal_id = iid;
	}

	public String getCurrencySymbol() {
		return CurrencySymbol;
	}

	public void setCurrencySymbol(String currencySymbol) {
		CurrencySymbol = currencySymbol;
	}

	public Date getLastEditedLocal() {
		return lastEditedLocal;
	}

	public void setLastEditedLocal(Date lastEditedLocal) {
		this.lastEditedLocal = lastEditedLocal;
	}

	public boolean isUser_active() {
		return user_active;
	}

	public void setUser_active(boolean user_active) {
		this.user_active = user_active;
	}

	public String getSearchString() {
		return SearchString;
	}

	public void setSearchString(String searchString) {
		SearchString = searchString;
	}

	public int getReviews() {
		return reviews;
	}

	public void setReviews(int reviews) {
		this.reviews = reviews;
	}

	public int getViews() {
		return views;
	}

	public void setViews(int views) {
		this.views = views;
	}

	public int getViews_week() {
		return views_week;
	}

	public void setViews_week(int views_week) {
		this.views_week = views_week;
	}

	public int getViews_map() {
		return views_map;
	}

	public void setViews_map(int views_map) {
		this.views_map = views_map;
	}

	public int getContacts() {
		return contacts;
	}

	public void setContacts(int contacts) {
		this.contacts = contacts;
	}

	public int getDisplays() {
		return displays;
	}

	public void setDisplays(int displays) {
		this.displays = displays;
	}

	public int getDisplaysHL() {
		return displaysHL;
	}

	public void setDisplaysHL(int displaysHL) {
		this.displaysHL = displaysHL;
	}

	public int getDisplaysHP() {
		return displaysHP;
	}

	public void setDisplaysHP(int displaysHP) {
		this.displaysHP = displaysHP;
	}

	public int getDisplaysHPPremium() {
		return DisplaysHPPremium;
	}

	public void setDisplaysHPPremium(int displaysHPPremium) {
		DisplaysHPPremium = displaysHPPremium;
	}

	public int getViews_photo() {
		return views_photo;
	}

	public void setViews_photo(int views_photo) {
		this.views_photo = views_photo;
	}

	public int getUrl_click() {
		return url_click;
	}

	public void setUrl_click(int url_click) {
		this.url_click = url_click;
	}

	public int getPrint_click() {
		return print_click;
	}

	public void setPrint_click(int print_click) {
		this.print_click = print_click;
	}

	public int getPrint_phone() {
		return print_phone;
	}

	public void setPrint_phone(int print_phone) {
		this.print_phone = print_phone;
	}

	public int getPrint_mobile() {
		return print_mobile;
	}

	public void setPrint_mobile(int print_mobile) {
		this.print_mobile = print_mobile;
	}

	public int getLikes() {
		return likes;
	}

	public void setLikes(int likes) {
		this.likes = likes;
	}

	public int getPerformance() {
		return performance;
	}

	public void setPerformance(int performance) {
		this.performance = performance;
	}

	public int getDays_running() {
		return days_running;
	}

	public void setDays_running(int days_running) {
		this.days_running = days_running;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}
	
	public boolean isEdited() {
		return edited;
	}

	public void setEdited(boolean edited) {
		this.edited = edited;
	}
	
	/**
	 * Any id other than -1, including the default 0, counts as online.
	 */
	public boolean isOnline() {
		return (id != -1);
	}
	
	/**
	 * Online ads show their stored title. Offline ads take the application's title formula for
	 * type_id, and fall back to the title when that formula is blank or holds no bracketed names.
	 * Otherwise each name found is replaced wherever it appears as {name}, using that attribute's
	 * friendly value, or "" when the ad lacks the attribute. For example, "{a} {b}" with only a
	 * set to X gives "X ".
	 */
	public String getFormattedTitle( Activity c ) {

		String formula;

		if ( isOnline() ) {

			formula = this.title;

		} else {

			formula = ((AdlabApplication) c.getApplication()).getFormula( this.type_id );

			if ( !( formula.replace( " ", "" ).equals( "" ) ) ) {

				ArrayList<String> replacements = Util.getStringsInsideBrackets( formula );

				if ( replacements.size() != 0 ) {

					// Loaded from local storage by internal_id on the first call and reused
					// afterwards, so later changes in storage are not seen by this object.
					if ( attrs_by_name == null ) {
						
						Log.i( "buscar attrs: " + this.internal_id );

						AdAttrSql attrsql = new AdAttrSql(c);
						attrsql.open();
						
						attrs_by_name = attrsql.getAdAttrs( this.internal_id );	

						attrsql.close();

					}
					
					Log.i( "size: " + attrs_by_name.size() );
											
					for (String replacement : replacements) {	
						Log.i( "replacement: " + replacement );
						
						String r = "";					

						if ( attrs_by_name.containsKey( replacement ) ) {

							Ad_attr a = attrs_by_name.get( replacement );							
							r = a.getFriendly_value();		
							Log.i( "val: " + r );
						}

						formula = formula.replace( "{" + replacement + "}", r );
					}

				} else {

					formula = this.title;

				}

			} else {

				formula = this.title;

			}

		}

		return formula;
	}
	
	/**
	 * This ad's attributes keyed by name; null until getFormattedTitle first needs them.
	 */
	HashMap<String, Ad_attr> attrs_by_name = null;
	
	/**
	 * Two ads are equal when their internal_id matches, whatever their other fields hold, and
	 * hashCode returns that same key to stay consistent.
	 */
	@Override
	public boolean equals(Object o)
	{
		if ( !( o instanceof Ad ) ) {
			return false;
		}
		Ad a = (Ad) o;
		return (a.getInternal_id() == this.internal_id );		
	}

	@Override
	public int hashCode()
	{
		return internal_id;
	}

	/**
	 * Turns the ad's list position into a page label using ceil(page / perPage), so position 45 at
	 * 20 per page gives "3". When that page number is above 100 times perPage, it is cut down to a
	 * multiple of 100 and prefixed with "> ". At 20 per page, position 50100 gives page 2505; that
	 * is above 2000, so it shows as "> 2500".
	 */
	public String getAdPage( Context c ) {
		
		float perPage = Util.get_ads_per_page( c );
		
		float maxUpdate = 100 * perPage;
		
		int currentPage = (int) Math.ceil( this.page / perPage );
		
		String page = currentPage + "";

		if ( currentPage > maxUpdate ) {
			// currentPage / 100 is integer division, so the floor call has nothing left to round.
			currentPage = (int) ( Math.floor( currentPage / 100 ) * 100 );
			page = "> " + currentPage;
		}		
		
		return page;
		
	}

	public boolean isTopAd() {
		return isTopAd;
	}

	public void setTopAd(boolean isTopAd) {
		this.isTopAd = isTopAd;
	}

	public boolean isTopAdIncluded() {
		return isTopAdIncluded;
	}

	public void setTopAdIncluded(boolean isTopAdIncluded) {
		this.isTopAdIncluded = isTopAdIncluded;
	}


}
