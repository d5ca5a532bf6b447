package com.meldelix.sdk.util;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Decides once per process whether the javascript bridge is broken; the result is kept in static
 * fields and shared by every instance and listener.
 */
public class JavascriptBridgeTest 
{   
    public static final String TAG                = JavascriptBridgeTest.class.getSimpleName();
    
    private static final int JSC                  = 10;
    private static final int NON_WEBKIT           = -1;
    private static final int V8                   = 20;
    
    private static boolean sTestComplete          = false;
    private static boolean sCachedResult          = false;
    private static JavascriptBridgeTest sInstance = null;
    
    private static ArrayList<WeakReference<BridgeTestListener>> sListeners  = null;
    
    private Handler mHandler;
    private Context mContext;
    
    /**
     * Not synchronized, so concurrent first calls from different threads could each build an
     * instance; the context is reduced to the application context either way.
     */
    public static JavascriptBridgeTest getInstance( Context context ) {
        if ( sInstance == null ) {
            sInstance = new JavascriptBridgeTest( context );
        }
        return sInstance;
    }
    
    public JavascriptBridgeTest( Context context ) {
        mContext = context.getApplicationContext();
        // The Handler binds to the calling thread's looper, so the instance must first be created
        // on a thread that has one, normally the main thread.
        mHandler = new Handler();
        
        if ( sListeners == null ) {
            sListeners = new ArrayList<WeakReference<BridgeTestListener>>(); 
        }
    }
    
    private WebView setupTest() {
        WebView testView = new WebView( mContext );
        WebSettings webSettings = testView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        
        // Setup the MyChromeClient instance as the webView's webChromeClient 
        // to enable the javascript on our invisible WebView to trigger the javascript's
        // alert function which is in turn capable of invoking Java code through the 
        // WebChromeClient interface methods
        testView.setWebChromeClient( new MyChromeClient() );
        
        return testView;
    }
    
    public void isBridgeBroken( BridgeTestListener resultListener ) {
        addListener( resultListener );
        
        // Starts true only when an earlier run finished, so later calls reuse sCachedResult
        // instead of loading another WebView.
        boolean postResult = sTestComplete;
        
        // Has a test been completed already
        if ( sTestComplete == false ) {
            // Is this device an Android 2.3 device?
            try {
                // If not, assume the bridge works
                if ( Build.VERSION.RELEASE.startsWith( "2.3" ) == false ) {
                    sCachedResult = false;
                    sTestComplete = true;
                    postResult = true;
                }
            } catch ( Throwable e ) {
                // On failure postResult stays false and the WebView probe runs, so an unreadable
                // version is treated like 2.3.
                Log.w( TAG, "version check failed" );
            }
        }
            
        if ( postResult ) {
            Log.d( TAG, "Return cached Result" );
            // Posting, even for a cached result, keeps the callback asynchronous so a listener
            // registered in this call is notified after isBridgeBroken returns.
            mHandler.postDelayed( new Runnable() {
                @Override
                public void run() {
                    notifyListeners( sCachedResult );
                }
            }, 50 );
        } else {
            // Set up a temporary invisible WebView so we can test for Javascript parsing in the app
            WebView wb = setupTest(); 

            // Load a basic Javascript snippet that alerts V8 when navigator.javaEnabled looks like
            // V8's native code, JSC otherwise, and NON_WEBKIT when window.devicePixelRatio is missing.
            // The web client's onJsAlert callback will receive the string as confirmation of test complete
            StringBuilder builder = new StringBuilder();
            // The escaped text is compared with the escaped toString of navigator.javaEnabled, so
            // only an exact native-code rendering alerts V8.
            builder.append( "javascript: var v8string = 'function%20javaEnabled%28%29%20%7B%20%5Bnative%20code%5D%20%7D'; " );
            builder.append( "if (window.devicePixelRatio) { " );
            builder.append( "if (escape(navigator.javaEnabled.toString()) === v8string) {" );
            builder.append( " alert('" + V8 + "'); " );
            builder.append( "} else {" );
            builder.append( " alert('" + JSC + "');" );
            builder.append( "}" );
            builder.append( "} else { alert('" + NON_WEBKIT + "'); }" );
            wb.loadUrl( builder.toString() );
        }
    }
    
    /**
     * Removing first means registering the same listener twice still yields one notification.
     */
    public void addListener( BridgeTestListener newListener ) {
        // if the listener is already in the list, remove it
        removeListener( newListener );
        // Weak references let a listener be collected while waiting; cleared entries are skipped
        // when notifying.
        sListeners.add( new WeakReference<BridgeTestListener>( newListener ) );
    }
    
    public void removeListener( BridgeTestListener removeListener )
    {
        for ( int i = 0 ; i < sListeners.size() ; i++ ) {
            WeakReference<BridgeTestListener> l = sListeners.get( i );
            if ( l != null ) {
                BridgeTestListener li = l.get();
                if ( li != null && li == removeListener ) {
                    sListeners.remove( i );
                    return;
                }
            }
        }
    }
    
    /**
     * Listeners are one-shot: the list is replaced afterward, so a caller must register again to
     * hear a later result.
     */
    private static void notifyListeners( boolean bridgeBroken ) {
        for ( int i = 0 ; i < sListeners.size() ; i++ ) {
            WeakReference<BridgeTestListener> l = sListeners.get( i );
            if ( l != null ) {
                BridgeTestListener li = l.get();
                  if ( li != null ) {
                      try {
                          li.testResult( bridgeBroken );
                      } catch ( Throwable t ) {
                          Log.e( TAG, "Error notifying listeners of javascript bridge test result", t );
                      }
                  } 
            }
        }
        
        sListeners = new ArrayList<WeakReference<BridgeTestListener>>();
    }
    
     public static final class MyChromeClient extends WebChromeClient {
        // handle the JS alert
        @Override
        public boolean onJsAlert( WebView view, String url, String message, JsResult result ) {
              
              Log.d( TAG, "JS Alert: " + message );
              
              // A message that is not an integer throws here; an unknown number notifies no one
              // but still marks the test complete.
              switch( Integer.parseInt( message ) )
              {
                  case JSC:
                      // Only the JSC answer counts as a broken bridge; V8 and NON_WEBKIT both
                      // count as working.
                      sCachedResult = true;
                      notifyListeners( true );
                      break;
                  case V8:
                  case NON_WEBKIT:
                      sCachedResult = false;
                      notifyListeners( false );
                      break;
              }
              sTestComplete = true;
              // Confirming dismisses the alert and returning true suppresses any dialog on the
              // invisible WebView.
              result.confirm();
              return true;
      }
    }
}
