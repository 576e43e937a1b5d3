/*
 * Describes a failure as a type, a numeric code and three texts (short heading, short display
 * message, longer details), and carries it between Android components as a Parcelable. The code
 * field holds three ranges of numbers: small negatives set locally, HTTP statuses used together
 * with ERR_PROTOCOL, and server API codes from 10000 up. Static helpers turn API codes into
 * localized titles and messages. adjustErrorPresentation fills in missing texts and rewrites them
 * for the calendar and player screens, and calls handleRelogin on HTTP 409 to clear the cached
 * session and close the screen with the error as its result.
 */
package com.zentarix.client.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.zentarix.client.ZentaRixApplication;
import com.zentarix.client.ui.CalendarController;
import com.zentarix.client.ui.PlayerController;
import com.zentarix.client.utility.Logger;
import com.zentarix.client.utility.Utils;

import ru.obratec.camera.R;

public class ErrorDescription implements Parcelable {

	
	/**
	 * Local codes are negative so they cannot clash with HTTP statuses or API codes; -1 is also
	 * the default for mCode and equals API_ERR_UNKNOWN.
	 */
	public final static int ERR_CODE_CANCELED_BY_USER = -2;
	public final static int ERR_CODE_UNKNOWN = -1;
    public final static int ERR_CODE_OK = 0;

    
    /**
     * adjustErrorPresentation picks screen texts by this value; it travels through parcels as its
     * constant name and is restored with Enum.valueOf.
     */
    public enum ErrorType {
        ERR_UNKNOWN,
        ERR_NETW_ACCESS,
        ERR_PROTOCOL,
        ERR_REPLY,                  // corrupted data
        ERR_LOGICAL,
        ERR_EXCEPTION,
    }

    /// Errors from JSON parser
    public final static int ERR_JSON_MALFORMED         = -3;

    /// From API reference
    /// Errors
    public final static int API_ERR_NOT_SUPPORTED =  10000;
    /**
     * Only the codes handled in apiErrorMessage and apiErrorTitle get their own texts; every other
     * code here falls to the generic unknown-error text.
     */
    public final static int API_ERR_AUTH          =  10001;
    public final static int API_ERR_BAD_SESSION      = 10002;
    public final static int API_ERR_ACCESS        =  10003;
    public final static int API_ERR_NOT_FOUND     =  10004;
    public final static int API_ERR_ALREADY_EXISTS  =  10005;
    public final static int API_ERR_BAD_USER      =  10006;
    public final static int API_ERR_MISSING_ARG     =  10007;
    public final static int API_ERR_BAD_REQUEST      = 10008;
    public final static int API_ERR_BAD_PARTNER = 10009;
    public final static int API_ERR_BAD_GATE = 10010;
    public final static int API_ERR_BAD_TARIFF = 10011;
    public final static int API_ERR_BAD_SERVER = 10012;
    public final static int API_ERR_MALFORMED_ARG = 10013;
    public final static int API_ERR_BAD_ROLE = 10014;
    public final static int API_ERR_BAD_PARTNER_DATA = 10015;
    public final static int API_ERR_TOO_FREQUENT = 10016;
    public final static int API_ERR_RELOGIN = 10017;
    public final static int API_ERR_NOT_PAID = 10018;
    // Errors with operation
    public final static int API_ERR_OPERATION_RESTRICTED = 20001;
    
    // Unknown error
    public final static int API_ERR_UNKNOWN         = -1;
    
	/**
	 * Compared against mCode only when the type is ERR_PROTOCOL, in adjustErrorPresentation.
	 */
	public static final int HTTP_ERR_RELOGIN = 409;
	public static final int HTTP_ERR_ACCESS = 403;
	public static final int HTTP_ERR_NOT_AVAILABLE = 404;
    
    private final static Logger mLog = Logger.getLogger(ErrorDescription.class);
    
    private ErrorType mType = ErrorType.ERR_UNKNOWN;
    private int mCode = ERR_CODE_UNKNOWN;
    
    /**
     * Texts start empty rather than null and the setters refuse null, so only the Exception
     * constructor or a parcel can leave one of them null.
     */
    private String mHeading = "";           // should be short phrase
    private String mDisplayMessage = "";    // should be short sentence
    private String mDetailedMessage = "";   // could be longer description

    public ErrorDescription(){
    	
    }
    
    /**
     * Reads fields in exactly the order writeToParcel writes them, so changing one side alone
     * shifts every later field; Enum.valueOf throws if the stored name is not an ErrorType
     * constant.
     */
    public ErrorDescription(Parcel in){
        mCode = in.readInt();
        mHeading = in.readString();
        mDisplayMessage = in.readString();
        mDetailedMessage = in.readString();
        mType = Enum.valueOf(ErrorType.class, in.readString());
    }
    
    /**
     * A null type keeps ERR_UNKNOWN; null texts become empty strings and are logged, and for a
     * null detailed message a stack trace is also printed to show where the call came from.
     */
    public ErrorDescription(ErrorType t, int code, String heading, String disp_msg, String det_msg){
        if(t != null){
            mType = t;
        }

        mCode = code;

        if(heading != null){
            mHeading = heading;
        } else {
            mLog.error("null heading passed");
            mHeading = "";
        }

        if(disp_msg != null){
            mDisplayMessage = disp_msg;
        } else{
            mLog.error("null display message passed");
            mDisplayMessage = "";
        }

        if(det_msg != null){
            mDetailedMessage = det_msg;
        } else {
        	Utils.printStackTrace();
            mLog.error("null detailed message passed");
            mDetailedMessage = "";
        }
    }

    /**
     * getLocalizedMessage may return null, which leaves both message fields null;
     * adjustErrorPresentation treats null the same as empty.
     */
    public ErrorDescription(Exception e) {
        mType = ErrorType.ERR_EXCEPTION;
        mCode = -1;
        mHeading = ZentaRixApplication.getContext().getString(R.string.vError_txtTitleDefault);
        mDisplayMessage = e.getLocalizedMessage();
        mDetailedMessage = e.getLocalizedMessage();
    }

    /**
     * Sets only the display message; type, code, heading and details keep their unknown defaults,
     * and a null msg leaves the message empty.
     */
    public ErrorDescription(String msg) {
        if(msg != null){
            mDisplayMessage = msg;
        }
    }
    
    /**
     * Changes err in place; obj is the activity of type clazz and is used only when a relogin must
     * close it. Each missing text first gets a default, then for CalendarController and
     * PlayerController the texts are replaced according to the error type.
     */
    public static <T extends Activity> void adjustErrorPresentation(ErrorDescription err, Class<T> clazz, T obj) {
    	mLog.debug(null);
		Context context = ZentaRixApplication.getContext();
		
        if(err == null){
            mLog.warn(clazz.getName() + ": err was null");
            err = new ErrorDescription();
        }

        if(err.heading() == null || err.heading().length() == 0){
            mLog.warn(clazz.getName() + ": err had empty title");
            err.setHeading(context.getString(R.string.vError_txtTitleDefault));
        }

        // An empty display message gets the unknown-error text with the code, and the next check
        // gives empty details the same text; when only details are empty they copy the display
        // message. Example: display "Timeout", details "" ends with details "Timeout".
        if(err.displayMessage() == null || err.displayMessage().length() == 0){
            mLog.warn(clazz.getName() + ": err had empty message");
            err.setDisplayMessage(context.getString(R.string.errMsgUnknownError, err.code()));
        } else if (err.detailedMessage() == null || err.detailedMessage().length() == 0) {
            mLog.warn(clazz.getName() + ": err had empty details");
            err.setDetailedMessage(err.displayMessage());
        }

        if(err.detailedMessage() == null || err.detailedMessage().length() == 0){
            mLog.warn(clazz.getName() + ": err had empty details");
            err.setDetailedMessage(context.getString(R.string.errMsgUnknownError, err.code()));
        }

        if(clazz == CalendarController.class || clazz == PlayerController.class){
            switch(err.type()){
                case ERR_NETW_ACCESS: 
                // Network failures and exceptions are both shown as a lost connection, replacing
                // whatever heading and message were set before.
                case ERR_EXCEPTION:{
                    err.setHeading(context.getString(R.string.errTitleNoInternet));
                    err.setDisplayMessage(context.getString(R.string.errNoInternetDefault));
                    break;
                }

                case ERR_PROTOCOL:{
                    // Here the code is an HTTP status: 409 starts a relogin that finishes the
                    // activity, 403 and 404 get their own archive messages, and any other status,
                    // say 500, gets the general archive message.
                    if(err.code() == HTTP_ERR_RELOGIN){
                    	handleRelogin(err, clazz, obj);
                    } else if (err.code() == HTTP_ERR_ACCESS){
                    	err.setDisplayMessage(context.getString(R.string.msgArchive403));
                    } else if (err.code() == HTTP_ERR_NOT_AVAILABLE){
                    	err.setDisplayMessage(context.getString(R.string.msgArchive404));
                    } else {
                    	err.setDisplayMessage(context.getString(R.string.msgArchiveOther));
                    }
                    break;
                }

                // Every other type keeps its heading but always gets the general archive message.
                default:
                    if(err.heading() == null || err.heading().length() == 0){
                        err.setHeading(context.getString(R.string.vError_txtTitleDefault));
                    }
                   	err.setDisplayMessage(context.getString(R.string.msgArchiveOther));
            }
        }
	}
    
    
    /**
     * Clears the cached session through obj, which must be the activity itself; any exception
     * there, including a failed cast to Context, is logged and the method goes on. For the two
     * known controllers the error is then returned as the "reqError" extra with RESULT_FIRST_USER
     * and the activity is finished; for other classes only a warning is logged.
     */
    public static <T> void handleRelogin(ErrorDescription err, Class<T> clazz, T obj){
        mLog.debug(null);
        // cleaning session
        try{
        	ZentaRixApplication.cleanCachedSession((Context)obj);
            } catch (Exception e){
                mLog.error("error cleaning cached session: " + obj) ;
        }

        if(clazz == CalendarController.class) {
            // return error to caller controller
            CalendarController cc = (CalendarController)obj;
            Intent i = new Intent();
            i.putExtra("reqError", err);
            cc.setResult(Activity.RESULT_FIRST_USER, i);
            cc.finish();
        } else if (clazz == PlayerController.class){
            // return error to caller controller
            PlayerController pc = (PlayerController) obj;
            Intent i = new Intent();
            i.putExtra("reqError", err);
            pc.setResult(Activity.RESULT_FIRST_USER, i);
            pc.finish();
        } else {
            mLog.warn("unexpected activity: " + clazz.getName());
        }
    }


    public ErrorType type(){ return mType; }
    public int code() { return mCode; }
    public String heading() { return mHeading; }
    public String displayMessage() { return mDisplayMessage; }
    public String detailedMessage() { return mDetailedMessage; }


    /**
     * Each setter except setCode ignores null and logs it, keeping the previous value.
     */
    public void setType(ErrorType t){
        if(t != null){
            mType = t;
        } else {
            mLog.error("tryed to set null type");
        }
    }

    public void setCode(int code) { mCode = code; }

    public void setHeading(String h){
        if(h != null){
            mHeading = h;
        } else {
            mLog.error("tryed to set null heading");
        }
    }

    public void setDisplayMessage(String msg){
        if(msg != null){
            mDisplayMessage = msg;
        } else {
            mLog.error("tryed to set null display message");
        }
    }

    public void setDetailedMessage(String msg){
        if(msg != null){
            mDetailedMessage = msg;
        } else {
            mLog.error("tryed to set null detailed message");
        }
    }

    @Override
    public String toString(){
        return String.format("type:%s, code:%d '%s' (%s).", mType.toString(), mCode, mDisplayMessage, mDetailedMessage);
    }

    public int describeContents(){
        return 0;
    }

    /**
     * Same order the Parcel constructor reads; the type goes last as its constant name.
     */
    public void writeToParcel(Parcel dest, int flags){
        dest.writeInt(mCode);
        dest.writeString(mHeading);
        dest.writeString(mDisplayMessage);
        dest.writeString(mDetailedMessage);
        dest.writeString(mType.name());
    }

    
    public static final Creator<ErrorDescription> CREATOR = new Creator<ErrorDescription>() {
        public ErrorDescription createFromParcel(Parcel in) {
            return new ErrorDescription(in);
        }

        public ErrorDescription[] newArray(int size) {
            return new ErrorDescription[size];
        }
    };

    /**
     * Six codes have their own texts; -1 and every unlisted code get the unknown-error text with
     * the number filled in, so 10004 yields that text showing 10004.
     */
    public static String apiErrorMessage(int code){
        String message;
        switch(code){
            case API_ERR_UNKNOWN: 
                message = ZentaRixApplication.getContext().getString(R.string.errMsgUnknownError, code);
                break;
            case API_ERR_AUTH:
                message = ZentaRixApplication.getContext().getString(R.string.errMsgAuth);
                break;
            case API_ERR_BAD_SESSION:
                message = ZentaRixApplication.getContext().getString(R.string.errMsgBadSession);
                break;
            case API_ERR_ALREADY_EXISTS:
                message = ZentaRixApplication.getContext().getString(R.string.errMsgAlreadyExists);
                break;
            case API_ERR_TOO_FREQUENT:
                message = ZentaRixApplication.getContext().getString(R.string.errMsgTooFrequent);
                break;
            case API_ERR_RELOGIN:
                message = ZentaRixApplication.getContext().getString(R.string.errMsgRelogin);
                break;
            case API_ERR_NOT_PAID:
            	message = ZentaRixApplication.getContext().getString(R.string.errMsgNotPaid);
            	break;
            default:
                message = ZentaRixApplication.getContext().getString(R.string.errMsgUnknownError, code);
                break;
        }
        return message;
    }
    
    /**
     * Same six specific codes as apiErrorMessage; the unknown title takes no number, so all other
     * codes share one title.
     */
    public static String apiErrorTitle(int code){
        String title;
        switch(code){
            case API_ERR_UNKNOWN: 
                title = ZentaRixApplication.getContext().getString(R.string.errTitleUnknownError);
                break;
            case API_ERR_AUTH:
                title = ZentaRixApplication.getContext().getString(R.string.errTitleAuth);
                break;
            case API_ERR_BAD_SESSION:
                title = ZentaRixApplication.getContext().getString(R.string.errTitleBadSession);
                break;
            case API_ERR_ALREADY_EXISTS:
                title = ZentaRixApplication.getContext().getString(R.string.errTitleAlreadyExists);
                break;
            case API_ERR_TOO_FREQUENT:
                title = ZentaRixApplication.getContext().getString(R.string.errTitleTooFrequent);
                break;
            case API_ERR_RELOGIN:
                title = ZentaRixApplication.getContext().getString(R.string.errTitleRelogin);
                break;
            case API_ERR_NOT_PAID:
            	title = ZentaRixApplication.getContext().getString(R.string.errTitleNotPaid);
            	break;
            default:
                title = ZentaRixApplication.getContext().getString(R.string.errTitleUnknownError);
                break;
        }
        return title;

    }
    
    /**
     * True only for code -2; type and texts are not checked.
     */
    public boolean isCanceledByUser(){
    	return (code() == ERR_CODE_CANCELED_BY_USER);
    }
    

}
