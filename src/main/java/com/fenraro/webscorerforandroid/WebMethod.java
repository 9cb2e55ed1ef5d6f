/*
 * Wraps the app's web-service calls. Each public request method builds a fresh AsyncWebRequest
 * against FenraroApplication.webServiceUrl, tags it with a WM_ context code, attaches an optional
 * JSON body and a query string, and starts it. The request calls back into this object, which
 * parses the JSON reply into a typed result chosen by that context code: AccountInfo, UpgradeInfo
 * or one of the small response classes. The result then goes to either a one-shot
 * WebMethodCompleted lambda or the longer-lived WebMethodCallback delegate. The webRequest field
 * is shared between starting a request and parsing its reply, so one instance should carry only
 * one request at a time.
 */
package com.fenraro.webscorerforandroid;

import android.os.AsyncTask;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class WebMethod implements AsyncWebRequest.WebRequestCallback {
    /**
     * Holds the request most recently started. Every request method replaces it, and the parser
     * and getRequestCode read the context from here rather than from their wr argument.
     */
    private AsyncWebRequest webRequest;

    /**
     * Long-lived listener: it receives the completion result on success, or the message and error
     * code from the request on failure.
     */
    interface WebMethodCallback {
        void webMethodCompleted(WebMethod wm, Object result);

        void webMethodFailed(WebMethod wm, String msg, int e);
    }

    /**
     * One-shot listener that gets a status code with the result. On success that is 200 with the
     * parsed object; on failure it is the request's error code with a null result.
     */
    interface WebMethodCompleted {
        void webMethodCompleted(WebMethod wm, int statusCode, Object result);
    }

    public static final int AI_ACCOUNT_INFO = 0;
    public static final int AI_QUERY_PROMO = 1;
    public static final int AI_ADD_DEVICE = 2;
    public static final int AI_ACTIVATE_TRIAL = 3;

    /**
     * Password request kinds. They are stored in opCode and passed to buildPasswordRequest, so
     * after the reply the caller can tell a change from a reset.
     */
    public static final int PWR_CHANGE = 1;
    public static final int PWR_RESET = 2;

    /**
     * Context codes set on each AsyncWebRequest, on which the parser switches to pick the reply
     * shape. WM_CHANGEACCOUNT serves both changeAccount and deleteAccount.
     */
    public static final int WM_GETACCOUNTINFO = 1;
    public static final int WM_GETACCOUNTINFOEX = 3;
    public static final int WM_GETAPPVERSION = 4;
    public static final int WM_UPGRADE = 5;
    public static final int WM_GETPROFEATURES = 6;
    public static final int WM_PASSWORDREQUEST = 7;
    public static final int WM_CREATEACCOUNT = 8;
    public static final int WM_CHANGEACCOUNT = 9;
    public static final int WM_USERTOKEN = 10;
    public static final int WM_UPDATELOCATION = 11;

    private WebMethodCallback delegate;
    /**
     * Set by the overloads that take a WebMethodCompleted. It takes priority over delegate and is
     * cleared after the first completion or failure.
     */
    private WebMethodCompleted lambda;
    /**
     * Caller-chosen tags carried on this object; no request in this class sends them or reads
     * them.
     */
    private int requestContext;
    private int userContext;
    private boolean secureSession;
    private Object userObject;
    /**
     * The last operation code. getAccountInfo stores its argument here, and changePassword and
     * resetPassword store PWR_CHANGE or PWR_RESET; callers read it back with getOpCode.
     */
    private int opCode;
    /**
     * When true, the four read-only queries (getProFeatures, getExpirationDate, getAccountInfo and
     * getAppVersion) run on AsyncTask.THREAD_POOL_EXECUTOR so they can overlap other tasks. Every
     * other request uses plain execute().
     */
    private boolean useParallelExecutor;


    public WebMethod(WebMethodCallback delegate) {
        this.delegate = delegate;
    }

    public WebMethod(WebMethodCallback delegate, boolean useSecureSession) {
        this.delegate = delegate;
        this.secureSession = useSecureSession;
    }

    public int getContext() {
        return this.requestContext;
    }

    public void setContext(int contextId) {
        this.requestContext = contextId;
    }

    public int getUserContext() {
        return this.userContext;
    }

    public void setUserContext(int contextId) {
        this.userContext = contextId;
    }

    @SuppressWarnings("unused")
    public void setSecureSession() {
        this.secureSession = true;
    }

    @SuppressWarnings("unused")
    public Object getUserObject() {
        return userObject;
    }

    @SuppressWarnings("unused")
    public void setUserObject(Object userObject) {
        this.userObject = userObject;
    }

    @SuppressWarnings("unused")
    public boolean isUseParallelExecutor() {
        return useParallelExecutor;
    }

    @SuppressWarnings("unused")
    public void setUseParallelExecutor(boolean useParallelExecutor) {
        this.useParallelExecutor = useParallelExecutor;
    }

    /**
     * Requests a token for the given credentials. Both values travel URL-encoded in the query
     * string of the "usertoken" call, and the reply is parsed into UserTokenResponse.
     */
    public void getUserToken(String username, String password) {
        this.webRequest = new AsyncWebRequest(FenraroApplication.webServiceUrl, this);
        this.webRequest.setSecureSession();
        this.webRequest.setContext(WM_USERTOKEN);
        this.webRequest.setPostData(null);
        this.webRequest.setParseResponse(true);
        this.webRequest.execute("usertoken",
                String.format("emailaddress=%s&password=%s", encodeQueryValue(username), encodeQueryValue(password)));
    }

    /**
     * Percent-encodes one query value as UTF-8, so "a b&c" becomes "a+b%26c". A null value becomes
     * the text "null" through String.valueOf. Java always supports UTF-8, so the catch branch,
     * which returns the unencoded text, does not run in practice.
     */
    private static String encodeQueryValue(String value) {
        String text = String.valueOf(value);
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    /**
     * Asks the "account" endpoint for pro-feature flags, sending the account and device arguments
     * that addAccountDeviceToQueryArgs builds from an empty string. The reply becomes an
     * AccountInfo in which only the pro-feature and chip-writing fields are filled.
     */
    public void getProFeatures() {
        this.webRequest = new AsyncWebRequest(FenraroApplication.webServiceUrl, this);
        this.webRequest.setSecureSession();
        this.webRequest.setContext(WM_GETPROFEATURES);
        this.webRequest.setPostData(null);
        this.webRequest.setParseResponse(true);
        if (useParallelExecutor)
            this.webRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "account",
                    this.webRequest.addAccountDeviceToQueryArgs(""));
        else
            this.webRequest.execute("account", this.webRequest.addAccountDeviceToQueryArgs(""));
    }

    /**
     * Stores the one-shot lambda before starting, so the result reaches it instead of the
     * delegate.
     */
    public void getProFeatures(WebMethodCompleted lambda) {
        this.lambda = lambda;
        getProFeatures();
    }

    /**
     * Queries the "account" endpoint under WM_GETACCOUNTINFO. The reply is parsed exactly like
     * getAccountInfo's, and getRequestCode reports this request as WM_GETACCOUNTINFOEX.
     */
    public void getExpirationDate(String ap) {
        this.webRequest = new AsyncWebRequest(FenraroApplication.webServiceUrl, this);
        this.webRequest.setSecureSession();
        this.webRequest.setContext(WM_GETACCOUNTINFO);
        this.webRequest.setPostData(null);
        this.webRequest.setParseResponse(true);
        // A null argument is treated as empty, and only an empty argument is replaced by the
        // account and device arguments. A non-empty string is sent unchanged as the whole query.
        if (ap == null) ap = "";
        if (ap.isEmpty()) ap = this.webRequest.addAccountDeviceToQueryArgs(ap);
        if (useParallelExecutor)
            this.webRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "account", ap);
        else
            this.webRequest.execute("account", ap);
    }

    /**
     * Works like getExpirationDate but runs under WM_GETACCOUNTINFOEX. The opCode is both
     * remembered for getOpCode and appended to the query.
     */
    public void getAccountInfo(String arg, int opCode) {
        this.webRequest = new AsyncWebRequest(FenraroApplication.webServiceUrl, this);
        this.webRequest.setSecureSession();
        this.opCode = opCode;
        this.webRequest.setContext(WM_GETACCOUNTINFOEX);
        this.webRequest.setPostData(null);
        this.webRequest.setParseResponse(true);
        if (arg == null) arg = "";
        if (arg.isEmpty()) arg = this.webRequest.addAccountDeviceToQueryArgs(arg);
        // Adds "&" only when something comes before it. If the built arguments were "a=1" and
        // opCode is 2, the query becomes "a=1&opcode=2"; if they came back empty, it is just
        // "opcode=2".
        arg += (arg.isEmpty() ? "" : "&") + "opcode=" + opCode;
        if (useParallelExecutor)
            this.webRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "account", arg);
        else
            this.webRequest.execute("account", arg);
    }

    /**
     * Asks "appversion" with OS details added by RaceUtils. The reply fills only LatestAppVersion
     * and ShowPromo of an AccountInfo.
     */
    public void getAppVersion() {
        this.webRequest = new AsyncWebRequest(FenraroApplication.webServiceUrl, this);
        this.webRequest.setSecureSession();
        this.webRequest.setContext(WM_GETAPPVERSION);
        this.webRequest.setPostData(null);
        this.webRequest.setParseResponse(true);
        FenraroApplication.getInstance();
        if (useParallelExecutor)
            this.webRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "appversion",
                    RaceUtils.addOSInfoToQueryArgs(""));
        else
            this.webRequest.execute("appversion", RaceUtils.addOSInfoToQueryArgs(""));
    }

    /**
     * Posts a JSON upgrade request built for upgradeType. The reply is parsed into UpgradeInfo,
     * not AccountInfo.
     */
    public void upgradeRequest(int upgradeType) {
        this.webRequest = new AsyncWebRequest(FenraroApplication.webServiceUrl, this);
        this.webRequest.setSecureSession();
        this.webRequest.setContext(WM_UPGRADE);
        JsonBuilder jsonBuilder = new JsonBuilder();
        this.webRequest.setPostData(jsonBuilder.buildUpgradeRequest(upgradeType));
        this.webRequest.setParseResponse(true);
        this.webRequest.execute("upgrade", RaceUtils.addOSInfoToQueryArgs(""));
    }

    /**
     * Both password operations share the "passwordrequest" endpoint and WM_PASSWORDREQUEST. Only
     * opCode and the body built by buildPasswordRequest differ between them.
     */
    public void changePassword(String userId, String oldPassword, String newPassword) {
        this.webRequest = new AsyncWebRequest(FenraroApplication.webServiceUrl, this);
        this.webRequest.setSecureSession();
        this.webRequest.setContext(WM_PASSWORDREQUEST);
        this.opCode = PWR_CHANGE;
        JsonBuilder jsonBuilder = new JsonBuilder();
        this.webRequest.setPostData(jsonBuilder.buildPasswordRequest(PWR_CHANGE, userId, oldPassword, newPassword));
        this.webRequest.setParseResponse(true);
        this.webRequest.execute("passwordrequest", RaceUtils.addOSInfoToQueryArgs(""));
    }

    /**
     * Reset sends only the user id and passes null for both passwords. Its reply is parsed into
     * PasswordResponse just like a change, so getOpCode is what tells the two apart.
     */
    public void resetPassword(String userId) {
        this.webRequest = new AsyncWebRequest(FenraroApplication.webServiceUrl, this);
        this.webRequest.setSecureSession();
        this.webRequest.setContext(WM_PASSWORDREQUEST);
        this.opCode = PWR_RESET;
        JsonBuilder jsonBuilder = new JsonBuilder();
        this.webRequest.setPostData(jsonBuilder.buildPasswordRequest(PWR_RESET, userId, null, null));
        this.webRequest.setParseResponse(true);
        this.webRequest.execute("passwordrequest", RaceUtils.addOSInfoToQueryArgs(""));
    }

    /**
     * Reply to a password request. Both fields are read with getInt, so a reply missing either one
     * makes the parser return null instead of this object.
     */
    public static class PasswordResponse {
        public int RequestCode;
        public int Status;
    }

    /**
     * Posts the new-account body. Unlike most requests, the query carries device arguments built
     * from the application context rather than OS info.
     */
    public void createAccount(String eventAdmin, String emailAddress, String password, String group, boolean receiveEmails) {
        this.webRequest = new AsyncWebRequest(FenraroApplication.webServiceUrl, this);
        this.webRequest.setSecureSession();
        this.webRequest.setContext(WM_CREATEACCOUNT);
        JsonBuilder jsonBuilder = new JsonBuilder();
        this.webRequest.setPostData(jsonBuilder.buildCreateAccountRequest(eventAdmin, emailAddress, password, group, receiveEmails));
        this.webRequest.setParseResponse(true);
        this.webRequest.execute("createaccount", RaceUtils.addDeviceToQueryArgs("", FenraroApplication.getContext().getApplicationContext()));
    }

    /**
     * Both fields are required in the reply; if either is missing, the parser returns null.
     */
    public static class CreateAccountResponse {
        public int Status;
        public int UserId;
    }

    /**
     * Shares WM_CHANGEACCOUNT and the "changeaccount" endpoint with deleteAccount. Both replies
     * therefore become ChangeAccountResponse, and only the posted body tells the two operations
     * apart.
     */
    public void changeAccount(String emailAddress, String oldPassword, String newPassword) {
        this.webRequest = new AsyncWebRequest(FenraroApplication.webServiceUrl, this);
        this.webRequest.setSecureSession();
        this.webRequest.setContext(WM_CHANGEACCOUNT);
        JsonBuilder jsonBuilder = new JsonBuilder();
        this.webRequest.setPostData(jsonBuilder.buildChangeAccountRequest(emailAddress, oldPassword, newPassword));
        this.webRequest.setParseResponse(true);
        this.webRequest.execute("changeaccount", RaceUtils.addOSInfoToQueryArgs(""));
    }

    public void deleteAccount(String emailAddress, String password) {
        this.webRequest = new AsyncWebRequest(FenraroApplication.webServiceUrl, this);
        this.webRequest.setSecureSession();
        this.webRequest.setContext(WM_CHANGEACCOUNT);
        JsonBuilder jsonBuilder = new JsonBuilder();
        this.webRequest.setPostData(jsonBuilder.buildDeleteAccountRequest(emailAddress, password));
        this.webRequest.setParseResponse(true);
        this.webRequest.execute("changeaccount", RaceUtils.addOSInfoToQueryArgs(""));
    }

    /**
     * ErrorMessage is read with getString, so the reply must include it even on success, or the
     * parser returns null for the whole result.
     */
    public static class ChangeAccountResponse {
        public int Status;
        public int UserId;
        public String ErrorMessage;
    }

    /**
     * Sends a batch of racer locations for one result and racer pair. The lambda is stored before
     * the request starts so the completion goes to it; passing null leaves delivery to the
     * delegate.
     */
    public void updateLocation(WebMethodCompleted lambda, int wsResultId, int wsRacerId, int lcType, ArrayList<RacerLocation> list, int[] statusIndexes) {
        this.lambda = lambda;
        this.webRequest = new AsyncWebRequest(FenraroApplication.webServiceUrl, this);
        this.webRequest.setSecureSession();
        this.webRequest.setContext(WM_UPDATELOCATION);
        JsonBuilder jsonBuilder = new JsonBuilder();
        this.webRequest.setPostData(jsonBuilder.buildUpdateLocationRequest(wsResultId, wsRacerId, lcType, list, statusIndexes));
        this.webRequest.setParseResponse(true);
        this.webRequest.execute("location", RaceUtils.addDeviceToQueryArgs("", FenraroApplication.getContext().getApplicationContext()));
    }

    /**
     * Token is a required key in the reply.
     */
    public static class UserTokenResponse {
        public String Token;
    }

    /**
     * Status is required; the two ids keep 0 when the reply omits them.
     */
    public static class UpdateLocationResponse {
        public int Status;
        public int WsResultId;
        public int WsRacerId;
    }

    public WebMethodCallback getDelegate() {
        return this.delegate;
    }

    public void setDelegate(WebMethodCallback delegate) {
        this.delegate = delegate;
    }


    /**
     * Parsed account reply. Integer flags from the server are reduced to booleans by testing for
     * non-zero, while counts and promo values stay as ints. Fields whose keys are absent keep Java
     * defaults: 0, false or null.
     */
    public static class AccountInfo {
        private Date expirationDate;
        private boolean expired;
        private Date timeOfDay;
        private int newDevice;
        private int freeUpgrade;
        private boolean maxDevices;
        private boolean addDevice;
        private String latestAppVersion;
        private String options;
        private int deviceCount;
        private int deviceLimit;
        private int proFeatures;
        private int promoUpgrade;
        private int promoRacers;
        private boolean deviceRemoved;
        private boolean showPromo;
        private int userId;
        private String firstName;
        private String lastName;
        private int chipWriting;
        private Date chipWritingExpiration;

        public int getUserId() {
            return userId;
        }

        public void setUserId(int userId) {
            this.userId = userId;
        }

        public String getFirstName() {
            return firstName;
        }

        public void setFirstName(String firstName) {
            this.firstName = firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public void setLastName(String lastName) {
            this.lastName = lastName;
        }

        public Date getExpirationDate() {
            return expirationDate;
        }

        public void setExpirationDate(Date expirationDate) {
            this.expirationDate = expirationDate;
        }

        public boolean isExpired() {
            return expired;
        }

        public void setExpired(boolean expired) {
            this.expired = expired;
        }

        public Date getTimeOfDay() {
            return timeOfDay;
        }

        public void setTimeOfDay(Date timeOfDay) {
            this.timeOfDay = timeOfDay;
        }

        /**
         * Returns the server's integer value unchanged, despite the is- prefix.
         */
        public int isFreeUpgrade() {
            return freeUpgrade;
        }

        public void setFreeUpgrade(int offer) {
            this.freeUpgrade = offer;
        }

        public boolean getMaxDevices() {
            return maxDevices;
        }

        public void setMaxDevices(boolean maxDevices) {
            this.maxDevices = maxDevices;
        }

        public boolean isAddDevice() {
            return addDevice;
        }

        public void setAddDevice(boolean addDevice) {
            this.addDevice = addDevice;
        }

        public String getLatestAppVersion() {
            return latestAppVersion;
        }

        public void setLatestAppVersion(String latestAppVersion) {
            this.latestAppVersion = latestAppVersion;
        }

        /**
         * options holds the whole raw JSON text of an account reply, so callers can read keys that
         * have no field here.
         */
        public String getOptions() {
            return options;
        }

        public void setOptions(String options) {
            this.options = options;
        }

        public int getDeviceCount() {
            return deviceCount;
        }

        public void setDeviceCount(int deviceCount) {
            this.deviceCount = deviceCount;
        }

        public int getDeviceLimit() {
            return deviceLimit;
        }

        public void setDeviceLimit(int deviceLimit) {
            this.deviceLimit = deviceLimit;
        }

        public int getNewDevice() {
            return newDevice;
        }

        public void setNewDevice(int newDevice) {
            this.newDevice = newDevice;
        }

        public int getProFeatures() {
            return proFeatures;
        }

        public void setProFeatures(int proFeatures) {
            this.proFeatures = proFeatures;
        }

        public int getPromoUpgrade() {
            return promoUpgrade;
        }

        public void setPromoUpgrade(int promoUpgrade) {
            this.promoUpgrade = promoUpgrade;
        }

        public int getPromoRacers() {
            return promoRacers;
        }

        public void setPromoRacers(int promoRacers) {
            this.promoRacers = promoRacers;
        }

        public boolean isDeviceRemoved() {
            return deviceRemoved;
        }

        public void setDeviceRemoved(boolean deviceRemoved) {
            this.deviceRemoved = deviceRemoved;
        }

        public boolean isShowPromo() {
            return showPromo;
        }

        public void setShowPromo(boolean showPromo) {
            this.showPromo = showPromo;
        }

        public int getChipWriting() {
            return chipWriting;
        }

        public void setChipWriting(int chipWriting) {
            this.chipWriting = chipWriting;
        }

        /**
         * Never returns null: an unset expiration reads as a Date at Dates.distantPast().
         */
        public Date getChipWritingExpiration() {
            return (chipWritingExpiration != null ? chipWritingExpiration : new Date(Dates.distantPast()));
        }

        public void setChipWritingExpiration(Date chipWritingExpiration) {
            this.chipWritingExpiration = chipWritingExpiration;
        }
    }

    /**
     * Parsed upgrade reply, with times in epoch milliseconds. expirationDate is 0 when the reply
     * has no usable expiration, and timeOfDay falls back to the device clock.
     */
    public static class UpgradeInfo {
        public long expirationDate; // UTC msec since Jan 1, 70
        public long timeOfDay;
        public int promoUpgrade;
        public int promoRacers;
        public int upgradeType;
        public int promoStatus;
    }


    /**
     * Supplies no body from this callback; each request method sets its body, or null, through
     * setPostData before executing.
     */
    @Override
    public String asyncWebRequestGetPostData(AsyncWebRequest wr) {
        return null;
    }

    /**
     * Builds the typed result for the finished request, chosen by the context of this.webRequest.
     * Each case parses the text with JSONObject. If a required key is missing or has the wrong
     * type, JSONException is thrown and that case returns null.
     */
    @Override
    public Object asyncWebRequestParseJsonResponse(AsyncWebRequest wr, String jsonResponse) {
        boolean exp = false;
        AccountInfo accountInfo = new AccountInfo();
        UpgradeInfo upgradeInfo = new UpgradeInfo();
        JSONObject jsonObj;
        long date;

        int context = (Integer) this.webRequest.getContext();
        switch (context) {
            case WM_GETACCOUNTINFO:
            case WM_GETACCOUNTINFOEX:
                try {
                    jsonObj = new JSONObject(jsonResponse);
                    // Expiration and TimeOfDay are required here. An expiration that Dates reports
                    // as distant past means there is none: the date becomes yesterday and expired
                    // is forced true without reading Expired.
                    date = Dates.parseTimeUS(jsonObj.getString("Expiration"));
                    if (!Dates.isDistantPast(date)) {
                        accountInfo.setExpirationDate(new Date(date));
                        accountInfo.setExpired((jsonObj.getInt("Expired") != 0));
                    } else {
                        accountInfo.setExpirationDate(new Date(Dates.yesterday()));
                        accountInfo.setExpired(true);
                    }
                    // A distant-past server time is replaced by the device's current time.
                    date = Dates.parseTimeWithTimeZone(jsonObj.getString("TimeOfDay"));
                    if (!Dates.isDistantPast(date)) {
                        accountInfo.setTimeOfDay(new Date(date));
                    } else {
                        accountInfo.setTimeOfDay(new Date());
                    }
                    // The remaining keys are optional. Flags such as MaxDevices become true for
                    // any non-zero value, so 2 gives true.
                    if (jsonObj.has("FreeUpgrade"))
                        accountInfo.setFreeUpgrade(jsonObj.getInt("FreeUpgrade"));
                    if (jsonObj.has("MaxDevices"))
                        accountInfo.setMaxDevices((jsonObj.getInt("MaxDevices") != 0));
                    if (jsonObj.has("AddDeviceToAccount"))
                        accountInfo.setAddDevice((jsonObj.getInt("AddDeviceToAccount") != 0));
                    if (jsonObj.has("LatestAppVersion"))
                        accountInfo.setLatestAppVersion(jsonObj.getString("LatestAppVersion"));
                    if (jsonObj.has("DeviceCount"))
                        accountInfo.setDeviceCount(jsonObj.getInt("DeviceCount"));
                    if (jsonObj.has("DeviceLimit"))
                        accountInfo.setDeviceLimit(jsonObj.getInt("DeviceLimit"));
                    if (jsonObj.has("NewDevice"))
                        accountInfo.setNewDevice(jsonObj.getInt("NewDevice"));
                    if (jsonObj.has("ProFeatures"))
                        accountInfo.setProFeatures(jsonObj.getInt("ProFeatures"));
                    if (jsonObj.has("PromoUpgrade"))
                        accountInfo.setPromoUpgrade(jsonObj.getInt("PromoUpgrade"));
                    if (jsonObj.has("PromoRacerLimit"))
                        accountInfo.setPromoRacers(jsonObj.getInt("PromoRacerLimit"));
                    if (jsonObj.has("DeviceRemoved"))
                        accountInfo.setDeviceRemoved((jsonObj.getInt("DeviceRemoved") != 0));
                    if (jsonObj.has("ShowPromo"))
                        accountInfo.setShowPromo((jsonObj.getInt("ShowPromo") != 0));
                    if (jsonObj.has("UserId"))
                        accountInfo.setUserId(jsonObj.getInt("UserId"));
                    if (jsonObj.has("FirstName"))
                        accountInfo.setFirstName(jsonObj.getString("FirstName"));
                    if (jsonObj.has("LastName"))
                        accountInfo.setLastName(jsonObj.getString("LastName"));
                    if (jsonObj.has("ChipWriting"))
                        accountInfo.setChipWriting(jsonObj.getInt("ChipWriting"));
                    // The chip-writing expiration is always set here, to distantPast when the key
                    // is missing.
                    if (jsonObj.has("ChipWritingExpiration"))
                        accountInfo.setChipWritingExpiration(new Date(Dates.parseTimeUS(jsonObj.getString("ChipWritingExpiration"))));
                    else
                        accountInfo.setChipWritingExpiration(new Date(Dates.distantPast()));
                    // Keeps the raw reply text so callers can read extra keys through getOptions.
                    accountInfo.setOptions(jsonResponse);
                    return accountInfo;
                } catch (JSONException e) {
                    return null;
                }

            // Both keys are optional, so a reply object with neither still yields an AccountInfo.
            case WM_GETAPPVERSION:
                try {
                    jsonObj = new JSONObject(jsonResponse);
                    if (jsonObj.has("LatestAppVersion"))
                        accountInfo.setLatestAppVersion(jsonObj.getString("LatestAppVersion"));
                    if (jsonObj.has("ShowPromo"))
                        accountInfo.setShowPromo((jsonObj.getInt("ShowPromo") != 0));
                    return accountInfo;
                } catch (JSONException e) {
                    return null;
                }

            case WM_GETPROFEATURES:
                try {
                    jsonObj = new JSONObject(jsonResponse);
                    // A missing ProFeatures is set to 0 explicitly.
                    if (jsonObj.has("ProFeatures"))
                        accountInfo.setProFeatures(jsonObj.getInt("ProFeatures"));
                    else
                        accountInfo.setProFeatures(0);
                    if (jsonObj.has("ChipWriting"))
                        accountInfo.setChipWriting(jsonObj.getInt("ChipWriting"));
                    if (jsonObj.has("ChipWritingExpiration"))
                        accountInfo.setChipWritingExpiration(new Date(Dates.parseTimeUS(jsonObj.getString("ChipWritingExpiration"))));
                    else
                        accountInfo.setChipWritingExpiration(new Date(Dates.distantPast()));

                    return accountInfo;
                } catch (JSONException e) {
                    return null;
                }

            // Every key here is optional. The reply key "Promo" feeds promoUpgrade.
            case WM_UPGRADE:
                try {
                    jsonObj = new JSONObject(jsonResponse);
                    if (jsonObj.has("Promo"))
                        upgradeInfo.promoUpgrade = jsonObj.getInt("Promo");
                    if (jsonObj.has("PromoRacerLimit"))
                        upgradeInfo.promoRacers = jsonObj.getInt("PromoRacerLimit");
                    if (jsonObj.has("UpgradeType"))
                        upgradeInfo.upgradeType = jsonObj.getInt("UpgradeType");
                    // expirationDate stays 0 when the key is absent and is set to 0 when the value
                    // parses as distant past.
                    if (JsonParser.hasNonNullMapping(jsonObj, "Expiration")) {
                        long d = Dates.parseTimeUS(jsonObj.getString("Expiration"));
                        if (!Dates.isDistantPast(d)) {
                            upgradeInfo.expirationDate = d;
                        } else upgradeInfo.expirationDate = 0;
                    }
                    // timeOfDay falls back to System.currentTimeMillis both when the key is absent
                    // and when the value parses as distant past.
                    if (JsonParser.hasNonNullMapping(jsonObj, "TimeOfDay")) {
                        long d = Dates.parseTimeWithTimeZone(jsonObj.getString("TimeOfDay"));
                        if (!Dates.isDistantPast(d)) {
                            upgradeInfo.timeOfDay = d;
                        } else upgradeInfo.timeOfDay = System.currentTimeMillis();
                    } else upgradeInfo.timeOfDay = System.currentTimeMillis();
                    if (jsonObj.has("PromoStatus"))
                        upgradeInfo.promoStatus = jsonObj.getInt("PromoStatus");
                    return upgradeInfo;
                } catch (JSONException e) {
                    return null;
                }

            case WM_USERTOKEN:
                try {
                    UserTokenResponse userTokenResponse = new UserTokenResponse();
                    jsonObj = new JSONObject(jsonResponse);
                    userTokenResponse.Token = jsonObj.getString("Token");
                    return userTokenResponse;
                } catch (JSONException e) {
                    return null;
                }

            case WM_PASSWORDREQUEST:
                try {
                    PasswordResponse passwordResponse = new PasswordResponse();
                    jsonObj = new JSONObject(jsonResponse);
                    passwordResponse.RequestCode = jsonObj.getInt("RequestCode");
                    passwordResponse.Status = jsonObj.getInt("Status");
                    return passwordResponse;
                } catch (JSONException e) {
                    return null;
                }

            case WM_CREATEACCOUNT:
                try {
                    CreateAccountResponse createAccountResponse = new CreateAccountResponse();
                    jsonObj = new JSONObject(jsonResponse);
                    createAccountResponse.Status = jsonObj.getInt("Status");
                    createAccountResponse.UserId = jsonObj.getInt("UserId");
                    return createAccountResponse;
                } catch (JSONException e) {
                    return null;
                }

            case WM_CHANGEACCOUNT:
                try {
                    ChangeAccountResponse changeAccountResponse = new ChangeAccountResponse();
                    jsonObj = new JSONObject(jsonResponse);
                    changeAccountResponse.UserId = jsonObj.getInt("UserId");
                    changeAccountResponse.Status = jsonObj.getInt("Status");
                    changeAccountResponse.ErrorMessage = jsonObj.getString("ErrorMessage");
                    return changeAccountResponse;
                } catch (JSONException e) {
                    return null;
                }

            // Only Status is required. The reply's "ResultId" key maps to WsResultId.
            case WM_UPDATELOCATION:
                try {
                    UpdateLocationResponse updateLocationResponse = new UpdateLocationResponse();
                    jsonObj = new JSONObject(jsonResponse);
                    updateLocationResponse.Status = jsonObj.getInt("Status");
                    if (jsonObj.has("ResultId"))
                        updateLocationResponse.WsResultId = jsonObj.getInt("ResultId");
                    if (jsonObj.has("WsRacerId"))
                        updateLocationResponse.WsRacerId = jsonObj.getInt("WsRacerId");

                    return updateLocationResponse;
                } catch (JSONException e) {
                    return null;
                }

            // Context codes not listed above produce a null result.
            default:
                return null;
        }
    }

    /**
     * Delivers success: a pending lambda gets status 200 with objectResult, otherwise the
     * delegate, if any, gets objectResult. Every parser case can return null, so listeners should
     * expect a null result. Exceptions thrown by a listener are caught and logged under "WBMC"
     * rather than passed back to the request.
     */
    @Override
    public void asyncWebRequestCompleted(AsyncWebRequest wr, String url, Object objectResult) {
        try {
            if (lambda != null) {
                this.lambda.webMethodCompleted(this, 200, objectResult);
            } else if (this.delegate != null)
                this.delegate.webMethodCompleted(this, objectResult);
            // Clearing the lambda makes it one-shot, so a later call on this object that passes no
            // lambda reports to the delegate.
            lambda = null; // make sure we don't use the lambda ever again
        } catch (Exception e) {
            Log.d("WBMC", e.toString());
        }
    }

    /**
     * Failure path: a lambda receives the error code in place of a status, with a null result. A
     * delegate receives the message and code through webMethodFailed. Listener exceptions are
     * logged under "WBMF".
     */
    @Override
    public void asyncWebRequestFailed(AsyncWebRequest wr, String msg, int e) {
        try {
            if (lambda != null)
                lambda.webMethodCompleted(this, e, null);
            else if (this.delegate != null)
                this.delegate.webMethodFailed(this, msg, e);
            lambda = null; // make sure we don't use the lambda ever again
        } catch (Exception e2) {
            Log.d("WBMF", e2.toString());
        }
    }

    /**
     * Returns the context of the latest request, folding WM_GETACCOUNTINFO (1) into
     * WM_GETACCOUNTINFOEX (3) so callers handle both account queries with one code. It reads
     * this.webRequest, so a request must already have been started on this object.
     */
    public int getRequestCode() {
        int context = (Integer) this.webRequest.getContext();
        if (context == WM_GETACCOUNTINFO) context = WM_GETACCOUNTINFOEX;
        return context;
    }

    public int getOpCode() {
        return opCode;
    }

    public void setOpCode(int opCode) {
        this.opCode = opCode;
    }

}
