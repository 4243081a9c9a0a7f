/*
 * Holds app-wide string constants; FACEBOOK_APP_ID is the application id that MOMSNS passes to
 * both Authenticator and the request WebDialog.
 */
package com.zalmelix.mom;

//////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////
//////	  								  			///////// 
//////     Could define Default constant Variable   ////////
//////                                              ////////	
//////										          ///////
//////////////////////////////////////////////////////////

public class MOMVar
{
	public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
	public static final String MAT_ADVERTISER_ID = "YOUR_MAT_ADVERTISER_ID";
	public static final String MAT_CONVERSION_KEY = "YOUR_MAT_CONVERSION_KEY";
}
