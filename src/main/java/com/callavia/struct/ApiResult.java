package com.callavia.struct;

/**
 * Structure for returning java REST API calls to.
 * 
 */
public class ApiResult {

	public String sID;
	public String sToken;
	public String sErrorCode;
	public String sErrorMessage;
	
	/**
	 * All four fields start as null, so a caller must null-check any field the response did not
	 * fill in.
	 */
	public ApiResult()
	{

		sID = null;
		sToken = null;
		sErrorCode = null;
		sErrorMessage = null;
	}	
}
