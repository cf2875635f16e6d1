/*
 * Collects account details for an email or Facebook sign-up and turns them into a URL-encoded form
 * body. fillFromPrefs or copyFrom loads the fields. getFieldValuesString then picks a parameter
 * set by iRegistrationType and adds an MD5 hash of chosen fields joined in a fixed order. Every
 * field starts null and the type starts as email, so the fields must be filled before the string
 * is built.
 */
package com.callavia.struct;

import android.net.Uri;

import com.callavia.app.Prefs;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Registration
{
    public static final int REGISTRATION_TYPE_EMAIL    = 0;
    public static final int REGISTRATION_TYPE_FACEBOOK = 1;

    public int      iRegistrationType;
    public String   sUsername;
    public String   sPassword;
    public String   sEmail;
    public String   sFirstName;
    public String   sLastName;
    public String   sZipCode;
    public String   sFacebookID;


    public Registration()
    {
        clearValues();
    }

    /**
     * Takes the Prefs login method as the registration type. getFieldValuesString treats any value
     * other than REGISTRATION_TYPE_FACEBOOK as email.
     */
    public void fillFromPrefs(Prefs rPrefs)
    {
        iRegistrationType   = rPrefs.UserLoginMethod;
        sUsername           = rPrefs.Username;
        sPassword           = rPrefs.Password;
        sEmail              = rPrefs.UserEmail;
        sFirstName          = rPrefs.UserFirstName;
        sLastName           = rPrefs.UserLastName;
        sZipCode            = rPrefs.UserZipcode;
        sFacebookID         = rPrefs.UserFacebookID;
    }

    public String getFieldValuesString()
    {
        String sOut;
        // Facebook sign-ups send fb_id and register=1 instead of a username. The password is both
        // hashed and sent only when it is non-empty.
        if (iRegistrationType == REGISTRATION_TYPE_FACEBOOK)
        {
            String sFullSecret = sFacebookID + sEmail + sFirstName + sLastName + sZipCode;
            if (sPassword != null && sPassword.length() > 0)
            {
                sFullSecret  = sFacebookID + sEmail + sPassword + sFirstName + sLastName + sZipCode;
                sOut         = "hash=" + getHash(sFullSecret);
                sOut        += "&password=" + Uri.encode(sPassword);
            }
            else
                sOut = "hash=" + getHash(sFullSecret);

            sOut        += "&fb_id=" + Uri.encode(sFacebookID);
            sOut        += "&register=1";
        }
        else
        {
            String sFullSecret = sUsername + sEmail + sPassword;
            sOut         = "hash=" + getHash(sFullSecret);
            sOut        += "&username=" + Uri.encode(sUsername);
            sOut        += "&password=" + Uri.encode(sPassword);
        }
        sOut        += "&email=" + Uri.encode(sEmail);
        sOut        += "&first_name=" + Uri.encode(sFirstName);
        sOut        += "&last_name=" + Uri.encode(sLastName);
        sOut        += "&os=android" ;
        if (sZipCode != null && sZipCode.length() > 0)
            sOut    += "&zip_code=" + Uri.encode(sZipCode);
        return sOut;
    }

    /**
     * Returns the MD5 digest of s, encoded in the platform default charset, as lowercase hex with
     * two characters per byte, 32 in all.
     */
    private String getHash(String s)
    {
        String hashword = "";
        try
        {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i=0;i<messageDigest.length;i++)
            {
                // The 0xFF mask turns a negative byte into 0 to 255, so -1 gives "ff" rather than
                // "ffffffff". A byte below 16 gives one digit, so 0x0A yields "a", which the loop
                // pads to "0a".
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            hashword = hexString.toString();
        }
        catch(NoSuchAlgorithmException e)
        {
            // If MD5 is unavailable, the trace is printed and hashword is returned with its
            // initial value.
            e.printStackTrace();
        }
        return hashword;
    }

    public void copyFrom(Registration rFrom)
    {
        iRegistrationType   = rFrom.iRegistrationType;
        sUsername           = rFrom.sUsername;
        sPassword           = rFrom.sPassword;
        sEmail              = rFrom.sEmail;
        sFirstName          = rFrom.sFirstName;
        sLastName           = rFrom.sLastName;
        sZipCode            = rFrom.sZipCode;
        sFacebookID         = rFrom.sFacebookID;
    }

    public void clearValues()
    {
        iRegistrationType  = REGISTRATION_TYPE_EMAIL;
        sUsername          = null;
        sPassword          = null;
        sEmail             = null;
        sFirstName         = null;
        sLastName          = null;
        sZipCode           = null;
        sFacebookID        = null;
    }
}
