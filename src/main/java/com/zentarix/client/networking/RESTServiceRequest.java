package com.zentarix.client.networking;

import android.content.pm.ApplicationInfo;
import android.os.Parcelable;

import com.zentarix.client.ZentaRixApplication;
import com.zentarix.client.model.ErrorDescription;
import com.zentarix.client.parsing.RequestResponseHandler;
import com.zentarix.client.utility.Logger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import ru.obratec.camera.R;

/**
 * Request to the service using REST API.
 */
public class RESTServiceRequest extends NetworkRequest {
    public static enum HttpProtocolMethod {

        HTTP_GET("GET"),
        HTTP_POST("POST"),
        HTTP_PUT("PUT"),
        HTTP_DELETE("DELETE");

        private String mName;

        private HttpProtocolMethod(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }
    }

    // HTTP protocol method
    private HttpProtocolMethod mMethod = null;
    // Request resource path
    private String mResourcePath = null;
    // Request parameters list
    private HashMap<String, String> mParams = new HashMap<String, String>();
    // Force params to query string
    boolean mForceParamsInQueryString = false;

    /**
     * "" means no string body. A non-null mRequestBodyBinary overrides it.
     */
    String mRequestBody = "";
    byte[] mRequestBodyBinary = null;
    /**
     * Used only while mRequestBodyBinary is set.
     */
    String mRequestBodyBinaryContentType = "application/octet-stream";

    public static final String ENCODING_DEFAULT = "UTF-8";

    // Logger helper
    private static final Logger mLog = Logger.getLogger(RESTServiceRequest.class);
    // HTTP client for service requests maintaining and execution
    private static HttpClient mHttpClient = null;

    /**
     * Static HTTP client setup.
     */
    static {
        initHttpClient();
    }

    /**
     * Manually initialize HTTP client for service requests maintaining and execution.
     */
    private static void initHttpClient()
    {
        mLog.debug("HttpClient initialization...");

        // A single client is created at class load and shared by every request and thread. The
        // application context must already be available the first time this class is used.
        mHttpClient = new TrustedHttpClient(ZentaRixApplication.getContext());

    }

    /**
     * RESTServiceRequest public constructor.
     * @param categ Request category.
     * @param method Request HTTP method.
     * @param res_path Request resource path.
     */
    public RESTServiceRequest(RequestCategory categ, HttpProtocolMethod method, String res_path) {
        super(categ);

        if (method == null) {
            throw new IllegalArgumentException("HTTP method cannot be null.");
        }

        if (res_path == null) {
            throw new IllegalArgumentException("Resource path cannot be null.");
        }

        mMethod = method;
        mResourcePath = res_path;
    }

    /**
     * RESTServiceRequest public constructor.
     * @param categ Request category.
     * @param method Request HTTP method.
     * @param res_path Request resource path.
     * @param result_handler Custom result handler instance.
     */
    public RESTServiceRequest(RequestCategory categ, HttpProtocolMethod method, String res_path,
            RequestResponseHandler result_handler) {
        super(categ, result_handler);
        if (method == null) {
            throw new IllegalArgumentException("HTTP method cannot be null.");
        }

        if (res_path == null) {
            throw new IllegalArgumentException("Resource path cannot be null.");
        }

        mMethod = method;
        mResourcePath = res_path;
    }

    /**
     * Generate request executing a command on a camera.
     * @param categ Request category.
     * @param method HTTP protocol method.
     * @param user_login Resource path prefix.
     * @param serverId Server identifier.
     * @param cameraId Camera index on the server.
     * @param restMethod Camera command.
     * @param result_handler Result handler to execute on request complete.
     */
    public static RESTServiceRequest generateCameraRequest(
            RequestCategory categ, HttpProtocolMethod method, String user_login,
            String serverId, int cameraId, String restMethod, RequestResponseHandler result_handler
    ) {
        // For example, user_login "/users/me", serverId "s1", cameraId 2 and restMethod "info"
        // give "/users/me/servers/s1/cameras/2/info".
        String url = user_login + "/servers/"+serverId+"/cameras/"+cameraId+"/" + restMethod;
        RESTServiceRequest request =
                new RESTServiceRequest(categ, method, url, result_handler);
        return request;
    }

    /**
     * Generate request executing a command on a camera, without path prefix.
     * @param categ Request category.
     * @param method HTTP protocol method.
     * @param serverId Server identifier.
     * @param cameraId Camera index on the server.
     * @param restMethod Camera command.
     * @param result_handler Result handler to execute on request complete.
     */
    public static RESTServiceRequest generateCameraRequest(
            RequestCategory categ, HttpProtocolMethod method, String serverId, int cameraId, String restMethod, RequestResponseHandler result_handler
    ) {
        // An empty prefix makes the path start with "/servers/".
        return generateCameraRequest(categ, method, "", serverId, cameraId, restMethod, result_handler);
    }

    /**
     * Add request parameter.
     * @param param_name Parameter name.
     * @param param_value Parameter value.
     * @return False if name or value is null.
     */
    public boolean paramAdd(String param_name, String param_value) {
        boolean res = false;

        if ((param_name != null) && (param_value != null)) {
            // A repeated name replaces the earlier value. Only one value per name is sent.
            mParams.put(param_name, param_value);
            res = true;
        }

        return res;
    }

    /**
     * Delete all request parameters.
     */
    public void paramReset() {
        mParams.clear();
    }

    /**
     * Return string containing layed out request parameters.
     */
    private String getParamsGlued() {
        // Only values are URL-encoded; names are used as given. HashMap gives no defined order, so
        // the parameter order may vary. For example, {a="x y", b="1"} gives "?a=x+y&b=1" or
        // "?b=1&a=x+y".
        String res = "";

        if (!mParams.isEmpty()) {
            res+="?";
            for (Map.Entry<String, String> param : mParams.entrySet())
            {
                // URL-encoding of parameter value
                String encoded_value = "";
                try {
                    // UTF-8 is always supported by Java, so this catch is not expected to fire. If
                    // it did, the value would be sent empty.
                    encoded_value = URLEncoder.encode(param.getValue(), ENCODING_DEFAULT);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // Each pair ends with "&". The map is not empty here, so at least one trailing "&"
                // exists to be cut below.
                res += String.format("%s=%s&", param.getKey(), encoded_value);
            }

            // Delete last "&" symbol
            res = res.substring(0, res.length()-1);
        }

        return res;
    }

    /**
     * Return list of request parameters.
     */
    private List<NameValuePair> getParamsList() {
        List<NameValuePair> res = new ArrayList<NameValuePair>();

        for (Map.Entry<String, String> param : mParams.entrySet())
        {
            res.add(new BasicNameValuePair(param.getKey(), param.getValue()));
        }

        return res;
    }

    /**
     * Set request resource path at server API.
     */
    public void setResourcePath(String resource_path) {
        // A null path is ignored and the previous path stays.
        if (resource_path != null) {
            mResourcePath = resource_path;
        }
    }

    /**
     * Return request resource path at server API.
     */
    public String getResourcePath() {
        return mResourcePath;
    }

    /**
     * Sets JSON request entity body.
     * @note The body is passed only for POST or PUT requests with parameters forced to the query string.
     */
    public void setBody(String json_body) {
        // Null is stored as "", which buildHttpRequest treats as "no body".
        mRequestBody = (json_body == null) ? "" : json_body;
    }

    /**
     * Sets BINARY request entity body.
     * @note The body is passed only for POST or PUT requests with parameters forced to the query string.
     */
    public void setBodyBinary(byte[] bytes, String content_type) {
        // Passing null bytes brings back the string body. A null content type keeps the previous
        // one, which is "application/octet-stream" by default.
        mRequestBodyBinary = bytes;
        if(content_type != null) {
            mRequestBodyBinaryContentType = content_type;
        }
        else
        {
            mLog.error("content_type is null");
        }
    }

    public void setForceParamsInQueryString(boolean val) {
        // This is read both when the request is built and when a redirect is reissued, so it must
        // be set before execution.
        mForceParamsInQueryString = val;
    }

    /**
     * Build specific HTTP request.
     * @return Built request or null on failure.
     */
    private HttpUriRequest buildHttpRequest() {
        HttpUriRequest request = null;

        try {
            String addr = (mCategory == RequestCategory.RC_DIRECT_URL) ?
                          (mResourcePath.startsWith("https://") ? "" : "http://") : mServerMap.get(mCategory).buildFullAddress();

            String uri = addr + mResourcePath;

            // Parameters are passed within query string; POST and PUT carry the body as entity.
            if ((mMethod == HttpProtocolMethod.HTTP_GET)
                    || (mMethod == HttpProtocolMethod.HTTP_DELETE)
                    || mForceParamsInQueryString) {

                // Parameters go in the query string for GET and DELETE, and for POST and PUT only
                // when forced. In that case POST and PUT send mRequestBody or the binary body as
                // the entity.
                uri += getParamsGlued();

                switch (mMethod) {
                    case HTTP_GET:
                        request = new HttpGet(uri);

                        // GET sends a JSON Content-Type even though no entity is attached.
                        request.addHeader("Accept", "application/json");
                        request.addHeader("Content-Type", "application/json");
                        break;

                    case HTTP_DELETE:
                        request = new HttpDelete(uri);

                        // Redirects are turned off for DELETE, POST and PUT so that
                        // sendHttpRequest can reissue them with their body. GET is left to the
                        // client.
                        request.getParams().setParameter("http.protocol.handle-redirects", Boolean.FALSE);
                        request.getParams().setParameter("http.protocol.allow-circular-redirects", Boolean.FALSE);
                        break;

                    case HTTP_POST:
                        request = new HttpPost(uri);

                        // A binary body takes priority over the string body. The string body is
                        // sent only while mRequestBodyBinary is null.
                        if(mRequestBodyBinary!=null)
                        {
                            ((HttpPost)request).setEntity(new ByteArrayEntity(mRequestBodyBinary));

                            request.addHeader("Accept", "*/*");
                            request.addHeader("Content-Type", mRequestBodyBinaryContentType);
                        }
                        else
                        {
                            // An empty string means "no entity", which is why setBody maps null to
                            // "".
                            if( ! mRequestBody.equals("")) {
                                ((HttpPost) request).setEntity(new StringEntity(mRequestBody, ENCODING_DEFAULT));
                            }

                            request.addHeader("Accept", "*/*");
                            request.addHeader("Content-Type", "application/json");
                        }

                        request.getParams().setParameter("http.protocol.handle-redirects", Boolean.FALSE);
                        request.getParams().setParameter("http.protocol.allow-circular-redirects", Boolean.FALSE);
                        break;

                    case HTTP_PUT:
                        request = new HttpPut(uri);

                        if(mRequestBodyBinary!=null)
                        {
                            ((HttpPut)request).setEntity(new ByteArrayEntity(mRequestBodyBinary));

                            request.addHeader("Accept", "*/*");
                            request.addHeader("Content-Type", mRequestBodyBinaryContentType);
                        }
                        else
                        {
                            if( ! mRequestBody.equals("")) {
                                ((HttpPut) request).setEntity(new StringEntity(mRequestBody, ENCODING_DEFAULT));
                            }

                            request.addHeader("Accept", "*/*");
                            request.addHeader("Content-Type", "application/json");
                        }

                        request.getParams().setParameter("http.protocol.handle-redirects", Boolean.FALSE);
                        request.getParams().setParameter("http.protocol.allow-circular-redirects", Boolean.FALSE);
                        break;

                    default:
                        mLog.error("unsupported HTTP method!");
                        break;
                }
            }
            // Otherwise parameters are passed within request entity as URL-encoded form.
            else if ((mMethod == HttpProtocolMethod.HTTP_POST)
                    || (mMethod == HttpProtocolMethod.HTTP_PUT)) {
                // Without forcing, POST and PUT carry the parameters as a UTF-8 form entity, and
                // any body set by setBody or setBodyBinary is ignored.
                switch (mMethod) {
                    case HTTP_POST:
                        request = new HttpPost(uri);

                        ((HttpPost) request).setEntity(new UrlEncodedFormEntity(getParamsList(),
                                "UTF-8"));

                        request.addHeader("Accept", "*/*");
                        request.addHeader("Content-Type", "application/x-www-form-urlencoded");

                        request.getParams().setParameter("http.protocol.handle-redirects", Boolean.FALSE);
                        request.getParams().setParameter("http.protocol.allow-circular-redirects", Boolean.FALSE);
                        break;

                    case HTTP_PUT:
                        request = new HttpPut(uri);

                        ((HttpPut) request).setEntity(new UrlEncodedFormEntity(getParamsList(),
                                "UTF-8"));

                        request.addHeader("Accept", "*/*");
                        request.addHeader("Content-Type", "application/x-www-form-urlencoded");

                        request.getParams().setParameter("http.protocol.handle-redirects", Boolean.FALSE);
                        request.getParams().setParameter("http.protocol.allow-circular-redirects", Boolean.FALSE);
                        break;

                    default:
                        mLog.info("unsupported HTTP method!");
                        break;
                }
            }

            // Traces ...
            mLog.info(String.format("Http %s, URI: %s", mMethod.toString(), uri));

        } catch (UnsupportedEncodingException exc) {
            // Entity constructors may throw UnsupportedEncodingException, and the request
            // constructors throw IllegalArgumentException for a malformed URI. Both cases end with
            // a null request.
            mLog.error(exc.getLocalizedMessage());
            request = null;
        } catch (IllegalArgumentException exc) {
            mLog.error(exc.getLocalizedMessage());
            request = null;
        }

        if (request == null)
        {
            mLog.error("Failed to build a correct request");
        }

        return request;
    }

    /**
     * Send HTTP request to the server and receive an HTTP response.
     * @param request Request to be sent to the server.
     * @return Null if error occurs or response HTTP status code doesn't represent success result.
     * It is caller responsibility to consume response content then.
     */
    private HttpResponse sendHttpRequest(HttpUriRequest request) {
        HttpResponse resp = null;

        // Descriptive traces
        String str_title = ZentaRixApplication.getContext().getString(R.string.errTitleNoInternet);

        if (request != null) {

            // With no network, no request is sent: mError is set to ERR_NETW_ACCESS and null is
            // returned.
            if( NetworkAccessManager.isNetworkAvailable() == false)
            {
                // Internet connection isn't available
                String s = ZentaRixApplication.getContext().getString(R.string.errMsgNoInternet);

                mLog.warn(s);

                mError = new ErrorDescription(ErrorDescription.ErrorType.ERR_NETW_ACCESS,
                    -1, str_title, s, "Network is not available");

            } else {

                // Init HTTP code to unknown state.
                int http_code = -1;

                //Retrieve title from resources
                String str_message = ZentaRixApplication.getContext().getString(R.string.vError_txtTitleDefault);
                //Retrieve explanation from resources
                String str_exp = ZentaRixApplication.getContext().getString(R.string.errNetwUnavailable);

                int attempts_count = 10;
                // The loop runs at most eleven times (attempts_count + 1), and attempts is counted
                // at the top. Only a 3xx answer for a manually redirected method reaches
                // "continue". Every other outcome breaks out or returns. If all eleven tries get
                // 3xx, the loop ends with the last 3xx response and its code, and the check after
                // the loop treats that code as an error.
                for(int attempts=0; attempts<(attempts_count+1);)
                {
                    attempts++;
                    try {
                        mLog.debug("Trying to execute http request: "+request.toString());
                        resp = mHttpClient.execute(request);
                        mLog.debug("Executed http request");

                        // Retrieve an HTTP response code from response
                        http_code = resp.getStatusLine().getStatusCode();
                        mLog.debug("Response status: "+http_code);

                        boolean method_with_manual_redirect = false;

                        if( (http_code>=300)&&(http_code<=399) )
                        {
                            // redirect
                            String target_url = resp.getFirstHeader("location").getValue();
                            mLog.debug("Redirect location: "+target_url);

                            target_url = request.getURI().resolve(target_url).toString(); // resolve a relative location against the request URI

                            method_with_manual_redirect = true;

                            // DELETE, POST and PUT are built with client redirects turned off, so
                            // they are reissued here by hand to the new location. The body is
                            // rebuilt from the same fields buildHttpRequest uses, and the two
                            // places must stay in step. The query string is not appended again;
                            // target_url is used as the server gave it, resolved against the request.
                            if( request.getMethod().equalsIgnoreCase("DELETE") ) {
                                request = new HttpDelete(target_url);
                            }
                            else
                            if( request.getMethod().equalsIgnoreCase("POST") && mForceParamsInQueryString ) {
                                request = new HttpPost(target_url);
                                if(mRequestBodyBinary!=null)
                                {
                                    ((HttpPost)request).setEntity(new ByteArrayEntity(mRequestBodyBinary));

                                    request.addHeader("Accept", "*/*");
                                    request.addHeader("Content-Type", mRequestBodyBinaryContentType);
                                }
                                else
                                {
                                    if( ! mRequestBody.equals("")) {
                                        ((HttpPost) request).setEntity(new StringEntity(mRequestBody, ENCODING_DEFAULT));
                                    }

                                    request.addHeader("Accept", "*/*");
                                    request.addHeader("Content-Type", "application/json");
                                }
                            }
                            else
                            if( request.getMethod().equalsIgnoreCase("PUT") && mForceParamsInQueryString ) {
                                request = new HttpPut(target_url);
                                if(mRequestBodyBinary!=null)
                                {
                                    ((HttpPut)request).setEntity(new ByteArrayEntity(mRequestBodyBinary));

                                    request.addHeader("Accept", "*/*");
                                    request.addHeader("Content-Type", mRequestBodyBinaryContentType);
                                }
                                else
                                {
                                    if( ! mRequestBody.equals("")) {
                                        ((HttpPut) request).setEntity(new StringEntity(mRequestBody, ENCODING_DEFAULT));
                                    }

                                    request.addHeader("Accept", "*/*");
                                    request.addHeader("Content-Type", "application/json");
                                }
                            }
                            else
                            if( request.getMethod().equalsIgnoreCase("POST") ) {
                                request = new HttpPost(target_url);
                                ((HttpPost) request).setEntity(new UrlEncodedFormEntity(getParamsList(), "UTF-8"));
                                request.addHeader("Accept", "*/*");
                                request.addHeader("Content-Type", "application/x-www-form-urlencoded");
                            }
                            else
                            if( request.getMethod().equalsIgnoreCase("PUT") ) {
                                request = new HttpPut(target_url);
                                ((HttpPut) request).setEntity(new UrlEncodedFormEntity(getParamsList(), "UTF-8"));
                                request.addHeader("Accept", "*/*");
                                request.addHeader("Content-Type", "application/x-www-form-urlencoded");
                            }
                            else
                            {
                                // GET keeps the client's own redirect handling, so a 3xx answer
                                // for it is unexpected and ends the loop below.
                                method_with_manual_redirect = false;
                            }
                            if(method_with_manual_redirect) {
                                request.getParams().setParameter("http.protocol.handle-redirects", Boolean.FALSE);
                                request.getParams().setParameter("http.protocol.allow-circular-redirects", Boolean.FALSE);
                            }

                            // The 3xx body is consumed before the request is reissued, so the
                            // connection is released for reuse by the shared client.
                            HttpEntity entity = resp.getEntity();
                            if (entity != null) {
                                entity.consumeContent();
                            }

                            if(method_with_manual_redirect) {

                                String s = "";

                                for (Header h : resp.getAllHeaders()) {
                                    s += "\n" + h.toString();
                                }
                                s = "got redirect response with HTTP code " + String.valueOf(http_code) + " and headers:" + s;

                                mLog.debug(s);

                                mLog.debug("redirecting to " + target_url);
                            }
                            else
                            {
                                mLog.error("redirects for the method "+request.getMethod()+" shall be processed automatically, but it was not");
                                // Here resp still holds the 3xx response with its content already
                                // consumed. The status check after the loop turns it into an
                                // ERR_PROTOCOL error and nulls resp.
                                break;
                            }

                            continue;
                        }
                        else {
                            mLog.debug("breaking redirect loop with code: " + String.valueOf(http_code));
                            break;
                        }
                    }
                    catch (ClientProtocolException exc)
                    {
                        // Free resource last response
                        if (resp != null) {
                            if (resp.getEntity() != null) {
                                try {
                                    resp.getEntity().consumeContent();
                                } catch (IOException exc2) {
                                    mLog.warn(exc2.getMessage());
                                }
                            }
                        }

                        // Create error description, log and return exception
                        mLog.warn(exc.getMessage());

                        mError = new ErrorDescription(ErrorDescription.ErrorType.ERR_PROTOCOL,
                                http_code, str_title, str_exp, exc.getLocalizedMessage());

                        // mError is set before returning, and no response is returned.
                        return null;
                    }
                    catch (IOException exc) {
                        // Free resource last response
                        if (resp != null) {
                            if (resp.getEntity() != null) {
                                try {
                                    resp.getEntity().consumeContent();
                                } catch (IOException exc2) {
                                    mLog.warn(exc2.getMessage());
                                }
                            }
                        }

                        // Create error description, log and return exception
                        mLog.warn(exc.getMessage());

                        mError = new ErrorDescription(ErrorDescription.ErrorType.ERR_EXCEPTION,
                                http_code, str_title, str_exp, exc.getLocalizedMessage());
                        return null;
                    }
                    catch (Exception exc) {
                        // Free resource last response
                        if (resp != null) {
                            if (resp.getEntity() != null) {
                                try {
                                    resp.getEntity().consumeContent();
                                } catch (IOException exc2) {
                                    mLog.warn(exc2.getMessage());
                                }
                            }
                        }

                        // Create error description, log and return exception
                        mLog.warn(exc.getMessage());

                        // Print exception stack trace
                        exc.printStackTrace();

                        mError = new ErrorDescription(ErrorDescription.ErrorType.ERR_EXCEPTION,
                                http_code, str_title, str_exp, exc.getLocalizedMessage());
                        return null;
                    }
                }

                try {
                    String str_http_title;

                    // Every HTTP code except 200 is regarded to as error
                    if (http_code == ErrorDescription.HTTP_ERR_RELOGIN) {
                        // session token outdated
                        str_message = ZentaRixApplication.getContext().getString(R.string.errMsgRelogin);
                        // Descriptive traces
                        str_http_title = ZentaRixApplication.getContext().getString(R.string.errTitleRelogin);
                    } else {
                        // Format message storing an HTTP response code
                        str_message = String.format(ZentaRixApplication.getContext().getString(R.string.errMsgHTTP), http_code);
                        // Descriptive traces
                        str_http_title = ZentaRixApplication.getContext().getString(R.string.errTitleHTTP);
                    }

                    // The finally block guarantees a printable URI for the log. An exception from
                    // getURI() still reaches the outer catch blocks.
                    String str_uri = null;
                    try {
                        str_uri = request.getURI().toString();
                    } finally {
                        if (str_uri == null) {
                            str_uri = "(unknown)";
                        }
                    }

                    // resp is not null here: each way out of the loop either returns or has
                    // assigned resp. Only 200 counts as success, so 201 or 204 also become errors.
                    if (http_code != HttpStatus.SC_OK) {
                        // Free response resources, no response is returned on error
                        if (resp.getEntity() != null) {
                            resp.getEntity().consumeContent();
                        }

                        // A null return tells exec() to skip parsing and keep the mError set here.
                        resp = null;
                        mError = new ErrorDescription(ErrorDescription.ErrorType.ERR_PROTOCOL,
                                http_code, str_http_title, str_message, str_message);

                        mLog.warn(String.format("Response status code: %d, \"%s\" for request: %s.",
                                http_code, str_message, str_uri));
                    } else {
                        mLog.info(String.format("Response status code: %d, \"%s\" for request: %s.",
                                http_code, "OK", str_uri));
                    }

                } catch (ClientProtocolException exc) {
                    // Free resource last response
                    if (resp != null) {
                        if (resp.getEntity() != null) {
                            try {
                                resp.getEntity().consumeContent();
                            } catch (IOException exc2) {
                                mLog.warn(exc2.getMessage());
                            }
                        }
                    }

                    // Create error description, log and return exception
                    mLog.warn(exc.getMessage());

                    mError = new ErrorDescription(ErrorDescription.ErrorType.ERR_PROTOCOL,
                            http_code, str_title, str_exp, exc.getLocalizedMessage());
                    return null;
                } catch (IOException exc) {
                    // Free resource last response
                    if (resp != null) {
                        if (resp.getEntity() != null) {
                            try {
                                resp.getEntity().consumeContent();
                            } catch (IOException exc2) {
                                mLog.warn(exc2.getMessage());
                            }
                        }
                    }

                    // Create error description, log and return exception
                    mLog.warn(exc.getMessage());

                    mError = new ErrorDescription(ErrorDescription.ErrorType.ERR_EXCEPTION,
                            http_code, str_title, str_exp, exc.getLocalizedMessage());
                    return null;
                } catch (Exception exc) {
                    // Free resource last response
                    if (resp != null) {
                        if (resp.getEntity() != null) {
                            try {
                                resp.getEntity().consumeContent();
                            } catch (IOException exc2) {
                                mLog.warn(exc2.getMessage());
                            }
                        }
                    }

                    // Create error description, log and return exception
                    mLog.warn(exc.getMessage());

                    // Print exception stack trace
                    exc.printStackTrace();

                    mError = new ErrorDescription(ErrorDescription.ErrorType.ERR_EXCEPTION,
                            http_code, str_title, str_exp, exc.getLocalizedMessage());
                    return null;
                }
            }
		} else {
			mLog.error("Null request");
		}

        return resp;
    }

    /**
     * Execute this request.
     * @return Parsed result or null on failure (mError is set then).
     */
    private Parcelable exec() {
        Parcelable result = null;

        HttpResponse resp = null;

        // Cleared so that an error from an earlier run of this same object cannot be reported as
        // this run's result.
        mError = null;

        // Short delay before each request in debuggable builds
        if((ZentaRixApplication.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        {
            // This runs only when the application is debuggable. An interrupt is logged and
            // swallowed, and the request still proceeds.
            try
            {
                mLog.debug("Sleep 100 ms");
                Thread.sleep(100);
                mLog.debug("After sleep 100 ms");
            }
            catch (InterruptedException e)
            {
                mLog.debug("Catched InterruptedException");
            }
        }

        // buildHttpRequest() returns null on failure, and sendHttpRequest() then returns null
        // without setting mError. The else branch below covers that case with ERR_NETW_ACCESS.
        try {

            // Execute this request on specified host
            resp = sendHttpRequest(buildHttpRequest());

            // It may be unsuccessful return from sendHttpRequest()
            if (resp != null) {

                try {
                    if (mHandler != null) {
                        if (mHandler.format() == RequestResponseHandler.AcceptableContentType.CT_TEXT) {
                            // Process an HTTP entity in a default way (i.e. to String)
                            String raw_resp_msg = EntityUtils.toString(resp.getEntity(), ENCODING_DEFAULT);

                            // Process response
                            result = mHandler.handleResponse(raw_resp_msg);

                            mLog.info(String.format("Http response from service.example: %s.",
                                    raw_resp_msg == null ? "null" : raw_resp_msg));
                        } else if (mHandler.format() == RequestResponseHandler.AcceptableContentType.CT_BINARY) {
                            // Process an HTTP entity as a byte array
                            byte[] raw_resp_data = EntityUtils.toByteArray(resp.getEntity());

                            // Process response
                            result = mHandler.handleResponse(raw_resp_data);

                            // Trace binary response
                            mLog.info(String.format("Http response, http-code %d: %d bytes received.",
                                    resp.getStatusLine().getStatusCode(), raw_resp_data != null ? raw_resp_data.length : 0));
                        } else {
                            mLog.error("Unexpected content type: " + mHandler.format());
                        }

                        // If no result -- error occurred while parsing
                        if (result == null) {
                            // Some error occurred at response parsing
                            mError = mHandler.getError();
                            // The handler may fail without giving an error. A default description
                            // keeps mError non-null so onRequestFailed never gets null from this
                            // path.
                            if (mError == null) {
                                mError = new ErrorDescription();
                            }

                            mLog.warn(String.format("Bad response, http-code %d: %s. Details: %s",
                                    resp.getStatusLine().getStatusCode(),
                                    mError.displayMessage(), mError.detailedMessage()));
                        }
                    } else {
                        mLog.error("No request result handler supplied.");

                        // Log error
                        String str_title = ZentaRixApplication.getContext().getString(R.string.vError_txtTitleDefault);
                        String str_msg = ZentaRixApplication.getContext().getString(R.string.errTitleUnknownError);
                        mError = new ErrorDescription(ErrorDescription.ErrorType.ERR_UNKNOWN,
                                -1, str_title, str_msg, "No request result handler supplied.");
                    }
                } finally {
                    // Free HTTP entity resources
                    if (resp.getEntity() != null) {
                        // Runs whether parsing succeeded or threw. The response content is always
                        // consumed here, because sendHttpRequest hands that duty to its caller.
                        resp.getEntity().consumeContent();
                    }
                }

            } else {
                mLog.error("Null response" + ((mError == null) ? " Error was not set!" : ""));

                // Retrieve title from resources
                String str_title = ZentaRixApplication.getContext().getString(R.string.errTitleNoInternet);
                // Retrieve explanation from resources
                String str_exp = ZentaRixApplication.getContext().getString(R.string.errNetwUnavailable);

                if (mError == null) {
                    // Only fills in a generic error. A more specific one set by sendHttpRequest is
                    // kept.
                    mError = new ErrorDescription(ErrorDescription.ErrorType.ERR_NETW_ACCESS,
                            -1, str_title, str_exp, "Null response.");
                }
            }

        } catch (Exception exc) {
            mLog.error(exc.getMessage());
            exc.printStackTrace();

            mError = new ErrorDescription(exc);
        }

        return result;
    }

    /**
     * Call delegate object with specified result.
     * @param result Request result, delegate object shall process.
     * If !null --> Call onRequestSucceded(result)
     * Else --> Call onRequestFailed() with internal allocated mError.
     */
    private void notifyWithResult(Parcelable result) {
        // Notify delegate object if specified
        if (mDelegate != null) {
            // A null result always means failure, and mError then describes it.
            if (result != null) {
                mDelegate.onRequestSucceded(result);
            } else {
                mDelegate.onRequestFailed(mError);
            }
        } else {
            mLog.warn("Result lost as no delegate object supplied.");
        }
    }

    /**
     * Synchronous execution - all processing occur within caller thread.
     * @param delegate Callback which will be notified on request complete.
     */
    @Override
    public void execSync(RequestResultHandler delegate) {
        // Request delegate
        mDelegate = delegate;

        // SYNCHRONOUS call in this thread context
        Parcelable result = exec();

        // Notify delegate object
        notifyWithResult(result);
    }

    /**
     * Asynchronous execution - all processing occur within new thread.
     * @param delegate Callback which will be notified on request complete.
     */
    @Override
    public void execAsync(RequestResultHandler delegate) {
        // Request delegate
        mDelegate = delegate;

        // New thread to execute async request
        Thread t = new Thread(new RequestExecTask());

        // ASYNCHRONOUS call from caller thread's context
        t.start();
    }

    public static RESTServiceRequest generateUsersMeCameraRequest(
            RequestCategory categ, HttpProtocolMethod method,
            String serverId, int cameraId, String restMethod, RequestResponseHandler result_handler
    ) {
        // This yields paths of the form
        // "/users/me/servers/<serverId>/cameras/<cameraId>/<restMethod>".
        return generateCameraRequest(categ, method, "/users/me", serverId, cameraId, restMethod, result_handler);
    }

    /**
     * Runs exec() and the delegate callback on the new thread, so the delegate is called off the
     * caller's thread.
     */
    private class RequestExecTask implements Runnable {
        @Override
        public void run() {
            // Execute
            Parcelable result = exec();

            // Notify delegate object
            notifyWithResult(result);
        }
    }
}
