/*
 * Holds one friend record in public, mutable fields. Each constructor fills a different subset of
 * fields and leaves the rest null, and no constructor sets mParams. The has* checks treat null and
 * empty strings alike.
 */
package com.meldelix.sdk.util;

import android.text.TextUtils;

import org.json.JSONObject;

public class Friend {
    public String mZid = null;
    public String mSNUID;
    public String mName;
    public String mPictureUrl;
    public String mTimestamp = null;
    public JSONObject mParams = null;

    public Friend( String zid ) {
        mZid = zid;
    }

    public Friend( String zid, String timestamp ) {
        mZid = zid;
        mTimestamp = timestamp;
    }

    /**
     * Leaves mZid and mTimestamp null, so hasTimeStamp() returns false for friends built this way.
     */
    public Friend( String snuid, String name, String pictureUrl ) {
        mSNUID = snuid;
        mName = name;
        mPictureUrl = pictureUrl;
    }

    public Friend( String zid, String snuid, String name, String pictureUrl, String ts ) {
        mZid = zid;
        mSNUID = snuid;
        mName = name;
        mPictureUrl = pictureUrl;
        mTimestamp = ts;
    }

    public boolean hasPicture() {
        return ( TextUtils.isEmpty( mPictureUrl ) == false );
    }

    public boolean hasTimeStamp() {
        return ( TextUtils.isEmpty( mTimestamp ) == false );
    }

    /**
     * Null fields print as the text null inside quotes, for example zid : "null". mParams is
     * printed unquoted through its own toString.
     */
    public String toString() {
        return  "{ zid : \"" + mZid + 
                "\", id : \"" + mSNUID + 
                "\", name : \"" + mName  +
                "\", pictureUrl : \"" + mPictureUrl +
                "\", ts : \"" + mTimestamp + 
                "\", params: " + mParams +
                "|\"}";
        
    }
}
