package de.zensania.wwclient.database;

import android.content.UriMatcher;
import android.net.Uri;

/**
 * Content URI and URI matcher of the app's content provider
 */
public final class ProviderContract {

	/** the scheme + authority we publish */
	public static final Uri contentUri = Uri.parse("content://de.zensania.wwclient.provider.dfjhldkjfglkjdhfg");

	/**
	 * matches the provider's table URIs to integer codes
	 */
	public static final UriMatcher uriMatcher;

	static{
		// Any path not registered below resolves to NO_MATCH.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

		/* build some URIs ( incl. tables ) with integer-codes to match them */
		uriMatcher.addURI("de.zensania.wwclient.provider.dfjhldkjfglkjdhfg", "SIT", 100);
		// "#" matches only a numeric row id. Each table gets a collection code and an item code
		// ten apart, e.g. SIT gives 100 and SIT/row gives 110. The authority string must stay
		// identical to the one in contentUri.
		uriMatcher.addURI("de.zensania.wwclient.provider.dfjhldkjfglkjdhfg", "SIT/#", 110);
		uriMatcher.addURI("de.zensania.wwclient.provider.dfjhldkjfglkjdhfg", "ART", 120);
		uriMatcher.addURI("de.zensania.wwclient.provider.dfjhldkjfglkjdhfg", "ART/#", 130);
		// The ART_SIT paths have no table of that name among those created in DatabaseHelper.
		uriMatcher.addURI("de.zensania.wwclient.provider.dfjhldkjfglkjdhfg", "ART_SIT", 140);
		uriMatcher.addURI("de.zensania.wwclient.provider.dfjhldkjfglkjdhfg", "ART_SIT/#", 150);
		uriMatcher.addURI("de.zensania.wwclient.provider.dfjhldkjfglkjdhfg", "CAT", 160);
		uriMatcher.addURI("de.zensania.wwclient.provider.dfjhldkjfglkjdhfg", "CAT/#", 170);
		uriMatcher.addURI("de.zensania.wwclient.provider.dfjhldkjfglkjdhfg", "SAV", 180);
		uriMatcher.addURI("de.zensania.wwclient.provider.dfjhldkjfglkjdhfg", "SAV/#", 190);
	}

}
