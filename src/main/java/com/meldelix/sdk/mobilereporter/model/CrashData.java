/*
 * Captures one crash report: the constructor stores the raw log text, reads the host app's label,
 * version name, package name and version code through PackageManager, and derives a short match
 * pattern from the log. toXml then writes all of this, plus device fields from Build, as one
 * <crash> element whose values sit in CDATA sections. Fields are set only in the constructor, so
 * an instance is fixed once built.
 */
package com.meldelix.sdk.mobilereporter.model;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.meldelix.sdk.util.Log;

public class CrashData {
  
  private static String LOG_TAG           = "CrashData";
  /**
   * Value left in any app field that could not be read, either because the context was null or
   * because the package lookup threw.
   */
  private static String PROPERTY_DEFAULT  = "failed_to_acquire";

  // Crash member variables/members
  private String  mApplicationName      = PROPERTY_DEFAULT;
  private String  mApplicationVersion   = PROPERTY_DEFAULT;
  private String  mBundleName           = PROPERTY_DEFAULT;
  private String  mBundleVersion        = PROPERTY_DEFAULT;
  private String  mLog                  = "";
  private String  mPattern              = "";

  /**
   * The log must be non-null, since the pattern step calls substring and indexOf on it. A null
   * context skips the package lookup and keeps the defaults.
   */
  public CrashData(Context context, String log) {
    mLog = log;
      
    if(context != null) {
      try {
        Context applicationContext  = context.getApplicationContext();
        
        mApplicationName    = applicationContext.getPackageManager().getApplicationLabel(applicationContext.getApplicationInfo()).toString();
        mApplicationVersion = applicationContext.getPackageManager().getPackageInfo(applicationContext.getApplicationInfo().packageName, 0 ).versionName;
        mBundleName         = applicationContext.getApplicationInfo().packageName;
        mBundleVersion      = String.valueOf(applicationContext.getPackageManager().getPackageInfo(applicationContext.getApplicationInfo().packageName, 0 ).versionCode);
      }
      catch(PackageManager.NameNotFoundException e) {
        // Fields are filled in order, so a lookup failure keeps values already set and leaves the
        // later ones at PROPERTY_DEFAULT; for example, a throw from getPackageInfo keeps the label
        // but not the versions or package name.
        Log.e(LOG_TAG, "name not found: " + e.getMessage());
      }
    }

    // Keeps the text up to and including the first colon, e.g. "java.lang.NullPointerException:
    // boom" gives "java.lang.NullPointerException:". With no colon, indexOf gives -1, plus one is
    // 0, so this is "".
    String exception    = mLog.substring(0, mLog.indexOf(":") + 1);
    // Takes the text between the first "(" and the next ")", typically "Foo.java:42" from the top
    // stack frame. With no such pair it is "".
    int open            = mLog.indexOf("(");
    int close           = mLog.indexOf(")", open);
    String classAndLine = (open < 0 || close < 0) ? "" : mLog.substring(open + 1, close);

    // With the example above and a frame "(B.java:42)", the pattern is
    // "java.lang.NullPointerException:B.java:42", with no separator between the two parts.
    mPattern = exception + classAndLine;

    Log.i(LOG_TAG, "crash pattern: " + mPattern);

  }
  
  // Data Access
  public String toXml() {
    // Tags are written in a fixed order; senderversion carries the numeric version code while
    // version carries the version name, and userid and contact are always empty.
    StringBuilder xmlValue = new StringBuilder();

    // Start crash
    xmlValue.append("<crash>");

    // add application name
    xmlValue.append("<applicationname><![CDATA[")
            .append(mApplicationName)
            .append("]]></applicationname>");
    
    // add package name
    xmlValue.append("<bundleidentifier><![CDATA[")
            .append(mBundleName)
            .append("]]></bundleidentifier>");

    // add system version
    xmlValue.append("<systemversion><![CDATA[")
            .append(Build.VERSION.RELEASE)
            .append("]]></systemversion>");

    // add build model
    xmlValue.append("<platform><![CDATA[")
            .append(Build.MODEL)
            .append("]]></platform>");

    // add sender version
    xmlValue.append("<senderversion><![CDATA[")
            .append(mBundleVersion)
            .append("]]></senderversion>");

    // add application version
    xmlValue.append("<version><![CDATA[")
            .append(mApplicationVersion)
            .append("]]></version>");

    // add details
    xmlValue.append("<description><![CDATA[");
            // Each device line ends in CRLF, so the description reads as one Build property per
            // line.
            xmlValue.append("Manufacturer: ")
                    .append(Build.MANUFACTURER)
                    .append("\r\n");

            xmlValue.append("Device: ")
                    .append(Build.DEVICE)
                    .append("\r\n");

            xmlValue.append("Model: ")
                    .append(Build.MODEL)
                    .append("\r\n");

            xmlValue.append("Product: ")
                    .append(Build.PRODUCT)
                    .append("\r\n");

            xmlValue.append("Brand: ")
                    .append(Build.BRAND)
                    .append("\r\n");

            xmlValue.append("Board: ")
                    .append(Build.BOARD)
                    .append("\r\n");

            xmlValue.append("Display: ")
                    .append(Build.DISPLAY)
                    .append("\r\n");

    xmlValue.append("]]></description>");

    // add user id
    xmlValue.append("<userid></userid>");

    // add contact
    xmlValue.append("<contact></contact>");

    // add log
    xmlValue.append("<log><![CDATA[")
            .append(mLog)
            .append("]]></log>");

    // add os
    xmlValue.append("<os>Android</os>");

    // add pattern to match crash
    xmlValue.append("<pattern><![CDATA[")
            .append(mPattern)
            .append("]]></pattern>");

    // end crash
    xmlValue.append("</crash>");
    
    return xmlValue.toString();
  }
}
