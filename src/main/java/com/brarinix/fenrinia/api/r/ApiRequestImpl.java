package com.brarinix.fenrinia.api.r;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * <h2>Class to manage tasks required when doing an API call.</h2>
 * The developer shall override <b>ResponseHandler</b> according to what shall be run based 
 * on the response received from the server. The handler verifies the success
 * or failure of the call.
 */
final class ApiRequestImpl implements ApiRequest {
    /**
     * Variable that holds the handler for this request.
     */
    private ResponseHandler handler = null;
    /**
     * Variable that holds the posted parameters for this request.
     */
    private List<NameValuePair> requestParams;
    /**
     * The URL that will be used to send a request.
     */
    private String requestUrl;
    /**
     * Parameter name for the device id.
     */
    private final String deviceIdParam = "deviceId";
    /**
     * Parameter name for the device key.
     */
    private final String deviceKeyParam = "deviceKey";

    /**
     * Context for this request.
     */
    private Context context;
    /**
     * Parameter name for the HTTP token.
     */
    private final String tokenParam = "token";
    /**
     * Parameter name for the application package.
     */
    private final String packageParam = "package";
    /**
     * Parameter name for the application version.
     */
    private final String versionParam = "version";
    /**
     * Parameter name for the platform.
     */
    private final String platformParam = "zmPlatform";
    /**
     * Variable that hold the settings store object.
     */
    private SettingsStore settings;
    /**
     * Variable that hold the configuration object.
     */
    private Configuration configuration;
    /**
     * Variable that holds the response from the HTTP server.
     */
    private org.apache.http.HttpResponse response = null;
    /**
     * Variable that tells whether this request has been canceled and we shall not proceed.
     */
    private volatile boolean cancelled = false;

    /**
     * Every request starts with token, device id, device key, package, platform and locale
     * language. addParam skips any of these that is null or empty.
     */
    ApiRequestImpl(Context c, String baseUrl) {
        context = c;
        settings = SettingsStoreFactory.create(context);
        configuration = context.getResources().getConfiguration();

        requestUrl = baseUrl;

        this.requestParams = new ArrayList<NameValuePair>();
        addParam(tokenParam, settings.getValue("httpToken"));
        addParam(deviceIdParam, settings.getValue("deviceId"));
        addParam(deviceKeyParam, settings.getValue("deviceKey"));
        addParam(packageParam, context.getPackageName());
        addParam(platformParam,"android-v23");
        addParam("sysPropLocale", configuration.locale.getLanguage());
        try {
            // The version is optional. If the package lookup fails it is logged and the request
            // goes out without it.
            addParam(versionParam, context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (Exception e) {
            Logger.error(this.getClass().getName(), "Could not get package version number: " + e.getMessage());
        }
    }

    /**
     * Method that tells this request which handler it shall use.
     */
    @Override
    public final void setHandler(final ResponseHandler handler) {
        // The handler must be non-null, since it gets this request's context at once and builds
        // its settings store from it.
        this.handler = handler;
        this.handler.setContext(context);
    }

    /**
     * Method used to add parameters to the Parameter Map posted to the server. 
     * Null or empty keys and values are skipped.
     */
    @Override
    public final void addParam(final String key, final String value) {
        // Skipping empty values keeps unset settings, such as a missing token, out of the posted
        // form.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            return;
        }

        // Parameters keep their insertion order, and duplicate keys are all posted.
        requestParams.add(new BasicNameValuePair(key, value));
    }

    /**
     * This method sends an asynchronous POST request without specifying timeouts.
     */
    @Override
    public final void sendAsync() {
        // A timeout of 0 sets no timeout parameters, so the client's defaults apply.
        sendAsyncWithTimeout(0);
    }

    /**
     * Method used to send the POST request on a new thread to the specified server with 
     * parameters defined in the parameters Map.
     */
    @Override
    public final void sendAsyncWithTimeout(final Integer timeout) {
        // Each call starts a new thread, and the handler callbacks then run on that thread, not on
        // the caller's.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                sendWithTimeout(timeout);
            }
        });
        thread.start();
    }

    /**
     * This method sends an synchronous POST request without specifying timeouts.
     */
    @Override
    public final void send() {
        sendWithTimeout(0);
    }

    /**
     * Method used to send the POST request to the specified server with 
     * parameters defined in the parameters Map.
     */
    @Override
    public final void sendWithTimeout(final Integer timeout) {
        // Every send builds a new client and so a new connection manager.
        AllowAllHttpClient httpClient = new AllowAllHttpClient();

        httpClient.addRequestInterceptor(this.requestInterceptor);
        httpClient.addResponseInterceptor(this.responseInterceptor); 

        // This section configures the timeout of this request in case it's set.
        if (timeout != null && timeout > 0) {
            // Both timeouts get the same value in milliseconds. For example, 15000 allows 15 s to
            // connect and 15 s of waiting for data. These params replace the client's defaults.
            BasicHttpParams httpParameters = new BasicHttpParams();
            // Set the timeout in milliseconds until a connection is established. The default value is zero, that means the timeout is not used. 
            int timeoutConnection = timeout;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            // Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.
            int timeoutSocket = timeout;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            // Set the created timeout parameters to the HTTP client.
            httpClient.setParams(httpParameters);
        }

        HttpPost httpPost = new HttpPost(requestUrl);

        try {
            Logger.debug(this.getClass().getName(), "Request URL: " + requestUrl);
            // The form is encoded as UTF-8, and only parameter keys are logged below, never
            // values.
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(requestParams, "UTF-8");
            httpPost.getParams();

            for (NameValuePair nameValuePair : requestParams) {
                Logger.debug(this.getClass().getName(), "Key: " + nameValuePair.getName());
            }

            Logger.debug(this.getClass().getName(), "entity: " + entity.toString());
            httpPost.setEntity(entity);
            // This blocks until the response arrives. cancel() is only checked after it returns,
            // so a cancelled request is still sent and awaited.
            response = httpClient.execute(httpPost);
            // When cancelled, getResponse() still returns the response, but the body is not read
            // and no handler callback runs.
            if(cancelled){
                return;
            }
            // If the server sent gzip, the response interceptor has already wrapped the entity, so
            // this reads decompressed text.
            String string = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());

            Logger.debug(this.getClass().getName(), "Response from server: '" + string + "' ");
            // Without a handler the body is read and logged but otherwise ignored.
            if(this.handler!=null){
                this.handler.setResponseBody(string);
                this.handler.run();	
            }
        } catch (ConnectException e) {
            // A refused connection, socket timeout or connect timeout goes to onConnectionError.
            // Protocol, other I/O and any other errors go to onFailure.
            Logger.error(this.getClass().getName(), "ConnectException: " + e.getMessage());
            if(this.handler!=null){
                this.handler.onConnectionError();
            }
        } 
        catch (ClientProtocolException e) {
            Logger.error(this.getClass().getName(), "ClientProtocolException: " + e.getMessage());
            if(this.handler!=null){
                this.handler.onFailure();
            }
        } 
        catch (SocketTimeoutException e) {
            Logger.error(this.getClass().getName(), "SocketTimeoutException: " + e.getMessage());
            if(this.handler!=null){
                this.handler.onConnectionError();
            }
        } catch (ConnectTimeoutException e) {
            Logger.error(this.getClass().getName(), "ConnectionTimeout: " + e.getMessage());
            if(this.handler!=null){
                this.handler.onConnectionError();
            }
        }catch (IOException e) {
            // This catch must stay after the three above, because they are IOException subclasses
            // and would be unreachable below it.
            Logger.error(this.getClass().getName(), "IOException: " + e.getMessage());
            if(this.handler!=null){
                this.handler.onFailure();
            }
        } catch (Exception e) {
        	e.printStackTrace();
            Logger.error(this.getClass().getName(), "Exception: " + e.getMessage());
            if(this.handler!=null){
                this.handler.onFailure();
            }
        }
    }

    /**
     * Method that shall be used to cancel the request.
     */
    @Override
    public final void cancel() {
        // Only sets a flag that is read once after the response arrives, so a request in flight is
        // not aborted.
        this.cancelled = true;
    }

    /**
     * HTTP request interceptor that asks the server for gzip content.
     */
    private HttpRequestInterceptor requestInterceptor = new HttpRequestInterceptor() {

        // Asks for gzip only when no Accept-Encoding header is set yet, so an explicit header is
        // kept.
        public void process(org.apache.http.HttpRequest request, HttpContext context) throws HttpException, IOException {

            if (!request.containsHeader("Accept-Encoding")) {
                request.addHeader("Accept-Encoding", "gzip");
            }
        }
    };
    /**
     * HTTP response interceptor that wraps gzip encoded entities
     * so that their content is decompressed when read.
     */
    private HttpResponseInterceptor responseInterceptor = new HttpResponseInterceptor() {

        @Override
        public void process(org.apache.http.HttpResponse response,
                HttpContext context) throws HttpException, IOException {
            // The entity is wrapped when any Content-Encoding element is gzip, case-insensitive.
            // Other encodings pass through unchanged.
            HttpEntity entity = response.getEntity();
            if (entity == null) {
                return;
            }
            Header contentEncoding = entity.getContentEncoding();
            if (contentEncoding != null) {
                HeaderElement[] codecs = contentEncoding.getElements();
                for (HeaderElement codec : codecs) {
                    if (codec.getName().equalsIgnoreCase("gzip")) {
                        response.setEntity(new GzipResponseEntity(entity));
                        return;
                    }
                }
            }
        }
    };

    /**
     * Entity wrapper that decompresses gzip content.
     */
    private final class GzipResponseEntity extends HttpEntityWrapper {
        public GzipResponseEntity(HttpEntity httpEntity) {
            super(httpEntity);
        }

        @Override
        public InputStream getContent() throws IOException,
        IllegalStateException {
            // the wrapped entity's getContent() decides about repeatability
            InputStream wrappedin = wrappedEntity.getContent();

            // Each call wraps a fresh stream from the underlying entity, which decompresses as it
            // is read.
            return new GZIPInputStream(wrappedin);
        }

        /**
         * Readers such as EntityUtils.toString then read to end of stream instead of relying on a
         * length.
         */
        @Override
        public long getContentLength() {
            // length of ungzipped content is not known
            return -1;
        }
    }

	/**
	 * Null until a send has returned a response. It is set even when the request was cancelled.
	 */
	@Override
	public final org.apache.http.HttpResponse getResponse() {
		return response;
	}
}
