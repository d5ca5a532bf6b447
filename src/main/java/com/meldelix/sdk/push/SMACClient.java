/*
 * Wraps a set of push-notification remote methods behind typed calls. Each public method builds a
 * JSON payload from its arguments plus the client's stored identifiers, hands it to a DAPIClient
 * under a method name such as pushNotification.send, and supplies an anonymous
 * DAPIResponseHandler. That handler's parse turns the response data into the type the caller's
 * SMACResponseListener expects. The handler chooses between onSuccess and onError, so results come
 * back through the listener rather than as return values. Application id, zid, secret and social
 * network id are fixed at construction; the game id and client id are optional and must be set
 * before registerToken for them to be sent.
 */
package com.meldelix.sdk.push;

import android.content.Context;

import com.meldelix.sdk.net.request.ResponseListener;
import com.meldelix.sdk.svcs.DAPIClient;
import com.meldelix.sdk.svcs.DAPIResponse;
import com.meldelix.sdk.util.Log;

import org.json.JSONObject;

public class SMACClient {

    public static final String TAG = SMACClient.class.getSimpleName();

    /**
     * Shared request context. mApplicationId goes into the contact object of the register and
     * remove-device calls. mZid is added as "zid" to every payload except sendNotification's,
     * where the only zid is the receiver's.
     */
    String mApplicationId;
    /**
     * Optional; while null, registerToken omits the skuId field.
     */
    String mMobileMasterGameId;
    String mZid;
    /**
     * Created in the constructor and used by every request method, so URL and secret set on it
     * apply to all of them.
     */
    DAPIClient mDAPIClient = null;

    /**
     * Optional; when non-null, registerToken sends it as clientId.
     */
    String mClientId;

    /**
     * Scopes the contact-list queries and removals; toString yields the lowercase value placed in
     * the "filter" field, e.g. GAME becomes "game".
     */
    public enum FilterType {
        PRIMARY("primary"),
        GAME("game"),
        ALL("all");

        private String mName;

        private FilterType(String name) {
            mName = name;
        }

        @Override
        public String toString() {
            return mName;
        }
    }

    /**
     * Permission category for the user- and game-level permission calls; toString supplies the
     * "group" value, e.g. MARKETING becomes "marketing".
     */
    public enum GroupType {
        MARKETING("marketing"), TRANSACTIONAL("transactional");

        private String mName;

        private GroupType(String name) {
            mName = name;
        }

        @Override
        public String toString() {
            return mName;
        }
    }

    /**
     * appSecret is not stored in a field here; it is only passed on to the DAPIClient, and
     * mMobileMasterGameId and mClientId stay null until their setters run.
     */
    public SMACClient(Context context, String applicationId, String appSecret, String socialNetworkId, String zid) {
        mApplicationId = applicationId;
        mZid = zid;

        mDAPIClient = new DAPIClient(context, applicationId, null, socialNetworkId);
        mDAPIClient.setAppSecret(appSecret);
    }

    /**
     * Sets the DAPI URL that the calls go to.
     */
    public void setUrl(String url) {
        // Delegates to the shared DAPIClient, so it affects every request method of this instance.
        mDAPIClient.setUrl(url);
    }

    public void setMobileMasterGameId(String id) {
        mMobileMasterGameId = id;
    }

    public void setClientId(String id) {
        mClientId = id;
    }

    public static String getPermissionString(boolean val) {
        // Wire form used in permission payloads: true becomes "on", false becomes "off".
        return val ? "on" : "off";
    }

    public static Boolean getPermissionAsBoolean(String val) {
        // Inverse of getPermissionString: only the exact, case-sensitive "on" gives true, so
        // "off", "ON" or any other text gives false; a null argument throws NullPointerException.
        return val.equals("on");
    }

    /**
     * Register this device for notifications
     *
     * @param pnsToken
     *            the push registration token
     * @param listener
     *            on a successful call, returns a boolean to indicate the
     *            account is registered
     */
    public void registerToken(final String pnsToken, final String udId, final SMACResponseListener<Boolean> listener) {

        // Device details nest under "contact" while platform and zid sit at the top level, e.g.
        // {"platform":"android","contact":{"appId":..,"udId":..,"token":..},"zid":..}.
        JSONObject jobject = new JSONObject();
        JSONObject contact = new JSONObject();

        try {
            contact.put("appId", mApplicationId);
            // org.json drops a key whose value is null, so a null udId or token leaves that field
            // out instead of sending null.
            contact.put("udId", udId);
            contact.put("token", pnsToken);
            if (mMobileMasterGameId != null) {
                contact.put("skuId", mMobileMasterGameId);
            }
            if (mClientId != null) {
                contact.put("clientId", mClientId);
            }
            jobject.put("platform", "android");
            jobject.put("contact", contact);
            jobject.put("zid", mZid);

            // The method name selects the remote operation; the "registerToken" label only feeds
            // the handler's log tag.
            mDAPIClient.call("pushNotification.addToContactList", jobject.toString(), new DAPIResponseHandler<Boolean>(
                    "registerToken", listener) {

                @Override
                public Boolean parse(String data) throws Exception {
                    // The data must parse as a JSON object, otherwise the exception reaches the
                    // handler's catch and becomes onError. A missing "status" key yields null, so
                    // the listener can get onSuccess(null). Example: {"status":true} gives true.
                    Boolean value = null;
                    JSONObject permission = new JSONObject(data);
                    if (permission.has("status")) {
                        value = permission.getBoolean("status");
                    }
                    return value;
                }

            });
        } catch (Exception e) {
            // Only exceptions thrown while building the payload or by the call itself land here;
            // they are logged and the listener is not notified.
            Log.e(TAG, "Unable to call addToContactList", e);
        }

    }

    /**
     * Get the list of devices based on a filter
     *
     * @param filterType
     *            the filter to use for obtaining this list
     * @param listener
     */
    public void getDeviceList(final FilterType filterType, final SMACResponseListener<JSONObject> listener) {

        JSONObject jobject = new JSONObject();
        try {
            jobject.put("platform", "android");
            jobject.put("zid", mZid);
            // A null filterType leaves "filter" out of the payload rather than sending a default.
            if (filterType != null) {
                jobject.put("filter", filterType.toString());
            }
            mDAPIClient.call("pushNotification.getContactList", jobject.toString(),
                    new DAPIResponseHandler<JSONObject>("getDeviceList", listener) {

                        @Override
                        public JSONObject parse(String response) throws Exception {

                            // A null body or the literal text "null" gives a null result passed to
                            // onSuccess; any other text must be a JSON object or parsing ends in
                            // onError.
                            JSONObject json = null;
                            if (!"null".equals(response) && response != null) {
                                json = new JSONObject(response);
                            }
                            return json;
                        }
                    });
        } catch (Exception e) {
            Log.e(TAG, "Unable to call getDeviceList", e);
        }
    }

    /**
     * Removes a device from the given filter
     *
     * @param pnsToken
     * @param filterType
     * @param listener
     */
    public void removeDeviceFromList(final String pnsToken, final FilterType filterType,
            final SMACResponseListener<Boolean> listener) {
        JSONObject jobject = new JSONObject();
        // Unlike registerToken, the contact carries only appId and token; udId, skuId and clientId
        // are not sent.
        JSONObject contact = new JSONObject();

        try {
            contact.put("appId", mApplicationId);
            contact.put("token", pnsToken);
            jobject.put("platform", "android");
            jobject.put("contact", contact);
            jobject.put("zid", mZid);
            if (filterType != null) {
                jobject.put("filter", filterType.toString());
            }
            mDAPIClient.call("pushNotification.removeFromContactList", jobject.toString(),
                    new DAPIResponseHandler<Boolean>("removeDeviceFromList", listener) {

                        @Override
                        public Boolean parse(String data) throws Exception {
                            // Same status parsing as registerToken: {"status":false} gives false,
                            // and no status key gives null.
                            Boolean value = null;
                            JSONObject permission = new JSONObject(data);
                            if (permission.has("status")) {
                                value = permission.getBoolean("status");
                            }
                            return value;
                        }

                    });
        } catch (Exception e) {
            Log.e(TAG, "Unable to call removeFromContactList", e);
        }
    }


    /**
     * set the users Notification permissions
     *
     * @param group
     *            the group the user wants permissions for (category)
     * @param permission
     *            the value of the permission
     * @param listener
     *            on a successful call, will return back the value of the
     *            permission
     */
    public void setUserLevelPermission(final GroupType group, final boolean permission,
            final SMACResponseListener<Boolean> listener) {

        JSONObject jobject = new JSONObject();
        try {
            jobject.put("platform", "android");
            jobject.put("zid", mZid);
            // A null group throws NullPointerException here, which the catch below logs without
            // notifying the listener.
            jobject.put("group", group.toString());
            // e.g. permission true is sent as "on".
            jobject.put("permission", getPermissionString(permission));

            mDAPIClient.call("pushNotification.setUserLevelPermission", jobject.toString(),
                    new DAPIResponseHandler<Boolean>("setUserLevelPermission", listener) {

                        @Override
                        public Boolean parse(String data) throws Exception {
                            // Reads the permission echoed in the response and converts it back, so
                            // {"permission":"off"} reaches the listener as false; without the key
                            // the result is null.
                            Boolean value = null;
                            JSONObject permission = new JSONObject(data);
                            if (permission.has("permission")) {
                                value = getPermissionAsBoolean(permission.getString("permission"));
                            }
                            return value;
                        }

                    });
        } catch (Exception e) {
            Log.e(TAG, "Unable to call setUserLevelPermission", e);
        }

    }

    /**
     * set the games Notification permissions
     *
     * @param group
     *            the group the user wants permissions for (category)
     * @param permission
     *            the value of the permission
     * @param listener
     *            on a successful call, will return back the value of the
     *            permission
     */
    public void setGameLevelPermission(final GroupType group, final boolean permission,
            final SMACResponseListener<Boolean> listener) {
        JSONObject jobject = new JSONObject();
        try {
            jobject.put("platform", "android");
            jobject.put("zid", mZid);
            jobject.put("group", group.toString());
            jobject.put("permission", getPermissionString(permission));

            // Same payload shape and response parsing as setUserLevelPermission; only the remote
            // method name differs.
            mDAPIClient.call("pushNotification.setGameLevelPermission", jobject.toString(),
                    new DAPIResponseHandler<Boolean>("setGameLevelPermission", listener) {

                        @Override
                        public Boolean parse(String data) throws Exception {
                            Boolean value = null;
                            JSONObject permission = new JSONObject(data);
                            if (permission.has("permission")) {
                                value = getPermissionAsBoolean(permission.getString("permission"));
                            }
                            return value;
                        }

                    });
        } catch (Exception e) {
            Log.e(TAG, "Unable to call setGameLevelPermission", e);
        }

    }

    /**
     * set a messages permissions
     *
     * @param messageType
     *            the type of message to be changed
     * @param permission
     *            the value of the permissions
     * @param listener
     *            on success, receives the response as a JSON object
     */
    public void setMessageLevelPermission(int messageType, final boolean permission,
            final SMACResponseListener<JSONObject> listener) {

        JSONObject jobject = new JSONObject();
        try {
            jobject.put("platform", "android");
            jobject.put("zid", mZid);
            // The integer is sent as a string, e.g. 12 becomes "12".
            jobject.put("messageType", String.valueOf(messageType));
            jobject.put("permission", getPermissionString(permission));

            mDAPIClient.call("pushNotification.setMessageLevelPermission", jobject.toString(),
                    new DAPIResponseHandler<JSONObject>("setMessageLevelPermission", listener) {

                        @Override
                        public JSONObject parse(String data) throws Exception {
                            // The whole response data is parsed as one object with no null or
                            // "null" check, so such a body ends in onError instead of
                            // onSuccess(null).
                            return new JSONObject(data);
                        }

                    });
        } catch (Exception e) {
            Log.e(TAG, "Unable to call setMessageLevelPermission", e);
        }
    }

    /**
     * gets all of the users notification setting
     *
     * @param listener
     *            on successful will return the notification settings for the
     *            user
     */
    public void getPermissionList(final SMACResponseListener<JSONObject> listener) {

        // The payload identifies the user only by zid and platform.
        JSONObject jobject = new JSONObject();
        try {
            jobject.put("platform", "android");
            jobject.put("zid", mZid);

            mDAPIClient.call("pushNotification.getPermissionList", jobject.toString(),
                    new DAPIResponseHandler<JSONObject>("getPermissionList", listener) {

                        @Override
                        public JSONObject parse(String response) throws Exception {

                            JSONObject json = null;
                            if (!"null".equals(response) && response != null) {
                                json = new JSONObject(response);
                            }
                            return json;
                        }
                    });
        } catch (Exception e) {
            Log.e(TAG, "Unable to call getPermissionList", e);
        }
    }


    /**
     * get a particular message sent to the device
     *
     * @param messageId
     *            the id of this particular message in the device
     * @param listener
     *            on successful will return the json object for that alert
     */
    public void getMessage(final String messageId, final SMACResponseListener<JSONObject> listener) {

        JSONObject jobject = new JSONObject();
        try {
            jobject.put("platform", "android");
            // A null messageId is omitted from the payload, since org.json drops null values.
            jobject.put("messageId", messageId);
            jobject.put("zid", mZid);

            mDAPIClient.call("pushNotification.get", jobject.toString(), new DAPIResponseHandler<JSONObject>(
                    "getMessage", listener) {

                @Override
                public JSONObject parse(String response) throws Exception {

                    JSONObject json = null;
                    if (!"null".equals(response) && response != null) {
                        json = new JSONObject(response);
                    }
                    return json;
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Unable to call getMessage", e);
        }
    }

    /**
     * remove a particular message from the device
     *
     * @param messageId
     *            the id of the message
     * @param listener
     *            notified with null on success
     */
    public void removeMessage(final String messageId, final SMACResponseListener<Void> listener) {

        JSONObject jobject = new JSONObject();
        try {
            jobject.put("platform", "android");
            jobject.put("messageId", messageId);
            jobject.put("zid", mZid);
            mDAPIClient.call("pushNotification.remove", jobject.toString(), new DAPIResponseHandler<Void>(
                    "removeMessage", listener) {

                @Override
                public Void parse(String response) throws Exception {
                    // Any successful response yields onSuccess(null); the response data is
                    // ignored.
                    return null;
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Unable to call removeMessage", e);
        }
    }

    /**
     * send a notification to a user
     *
     * @param messageType
     *            the message type to send
     * @param receiverId
     *            the users id to send it to
     * @param body
     *            the body of the message to be sent
     * @param listener
     *            on success, receives the raw response data
     */
    public void sendNotification(int messageType, String receiverId, String body,
            final SMACResponseListener<String> listener) {
        // No platform or sender zid is sent; the target is nested as
        // {"receiver":{"zid":receiverId}} next to messageType and messageBody.
        JSONObject jobject = new JSONObject();
        JSONObject receiver = new JSONObject();

        try {
            receiver.put("zid", receiverId);
            // Sent as a string, as in setMessageLevelPermission.
            jobject.put("messageType", String.valueOf(messageType));
            jobject.put("receiver", receiver);
            jobject.put("messageBody", body);
            mDAPIClient.call("pushNotification.send", jobject.toString(), new DAPIResponseHandler<String>(
                    "sendNotification", listener) {

                @Override
                public String parse(String response) throws Exception {

                    // Returns the response data unparsed, so the listener gets the raw string.
                    return response;
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Unable to call sendNotification", e);
        }
    }

    /**
     * Adapts a DAPIResponse callback to a SMACResponseListener: subclasses only implement parse,
     * and this class routes either the parsed value or a failure message to the listener. As a
     * non-static inner class, each instance holds a reference to the enclosing SMACClient.
     */
    private abstract class DAPIResponseHandler<T> implements ResponseListener<DAPIResponse> {

        private final String mHandlerTag;
        private final String mMethodName;
        private final SMACResponseListener<T> mListener;

        public abstract T parse(String response) throws Exception;

        public DAPIResponseHandler(String methodName, SMACResponseListener<T> listener) {
            mMethodName = methodName;
            mListener = listener;
            // e.g. methodName "getMessage" gives the log tag "getMessageDAPIResponseHandler".
            mHandlerTag = mMethodName + "DAPIResponseHandler";
        }

        @Override
        public void onSuccess(int statusCode, DAPIResponse content) {
            Log.v(mHandlerTag, content.toString());
            // Success is judged by the response's own flag, not by statusCode, so a reply
            // delivered to onSuccess can still end in onError with content.getMsg().
            if (content.isSuccess()) {
                try {
                    T result = parse(content.getData());
                    // The catch takes Throwable, so parse exceptions and runtime errors alike
                    // surface as onError with the throwable's message, which may be null.
                    mListener.onSuccess(result);
                } catch (Throwable t) {
                    // Parse error
                    Log.e(mHandlerTag, "Failed to parse result", t);
                    mListener.onError(t.getMessage());
                }
            } else {
                mListener.onError(content.getMsg());
            }
        }

        @Override
        public void onError(int errorCode, String errorMessage, DAPIResponse content) {
            // DAPIRequest hands null content on every error.
            Log.v(mHandlerTag, errorCode + ": " + errorMessage);
            // Only the message is forwarded; errorCode is logged but not passed to the listener.
            mListener.onError(errorMessage);
        }

    }

}
