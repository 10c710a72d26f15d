/*
 * Extends the HTTP client request with the service's response handling. The body is read and
 * parsed as a Root once, under a lock, and the cached Root then feeds parseObject, getMeta and
 * getLastNotificationId. A parse failure is stored and rethrown by parseObject. Two enums map raw
 * status codes, whether from the transport or from the response's meta block, to named codes and
 * their hundred-range category, with fallback entries for unlisted codes. sessionExpireDate reads
 * a token expiry header as a UTC date.
 */
package com.oblato.mytruck.longrangeservice;

import android.util.Log;
import android.util.SparseArray;

import com.github.kevinsawicki.http.HttpRequest;
import com.oblato.mytruck.longrangeservice.models.Data;
import com.oblato.mytruck.longrangeservice.models.Meta;
import com.oblato.mytruck.longrangeservice.models.Root;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class LongRangeHttpRequest extends HttpRequest {

	private static final String TAG = LongRangeHttpRequest.class.getName();

    /**
     * Guards the one-time body read; mBodyConsumed, mBody, mRoot and mBodyParsingException are
     * written only inside it.
     */
    private Object mBodyLock = new Object();
    private boolean mBodyConsumed;
    private String mBody;
    private Root mRoot;
    /**
     * Set when the single parse attempt fails. Later getRoot calls return a null mRoot without
     * throwing, so parseObject checks this first to keep reporting the real cause.
     */
    private MalformedResponseException mBodyParsingException;

    protected LongRangeHttpRequest(String url, String method) throws HttpRequestException {
		super(url, method);
	}

	public enum HttpCodeType {
		INFORMATIONAL, SUCCESS, REDIRECTION, CLIENT_ERROR, SERVER_ERROR;

		/**
		 * Codes are bucketed by hundreds, and anything at 500 or above counts as a server error.
		 */
		public static HttpCodeType fromCode(int httpCode) {
			// Example: 99 is INFORMATIONAL, 204 SUCCESS, 404 CLIENT_ERROR and 599 SERVER_ERROR;
			// any negative input also lands in INFORMATIONAL.
			if (httpCode < 200)
				return INFORMATIONAL;
			if (httpCode < 300)
				return SUCCESS;
			if (httpCode < 400)
				return REDIRECTION;
			if (httpCode < 500)
				return CLIENT_ERROR;
            else
                return SERVER_ERROR;
		}
	}

	public enum HttpCode {
		CONTINUE(100),
        SWITCHING_PROTOCOLS(101),

		PROCESSING(102), // WebDAV, RFC 2518
        
        OK(200),
        CREATED(201),
		ACCEPTED(202), 
		NON_AUTHORITATIVE_INFORMATION(203),
        NO_CONTENT(204), 
        RESET_CONTENT(205), 
        PARTIAL_CONTENT(206), 
        MULTI_STATUS(207),
        ALREADY_REPORTED(208),
        IM_USED(226),
        
        MULTIPLE_CHOICES(300),
        MOVED_PERMANENTLY(301),
        FOUND(302),
        SEE_OTHER(303),
        NOT_MODIFIED(304),
        USE_PROXY(305),
        SWITCH_PROXY(306),
        TEMPORARY_REDIRECT(307),
        PERMANENT_REDIRECT(308),
        
        BAD_REQUEST(400),
        UNAUTHORIZED(401),
        PAYMENT_REQUIRED(402),
        FORBIDDEN(403),
        NOT_FOUND(404),
        METHOD_NOT_ALLOWED(405),
        NOT_ACCEPTABLE(406),
        PROXY_AUTHENTICATION_REQUIRED(407),
        REQUEST_TIMEOUT(408),
        CONFLICT(409),
        GONE(410),
        LENGTH_REQUIRED(411),
        PRECONDITION_FAILED(412),
        REQUEST_ENTITY_TOO_LARGE(413),
        REQUEST_URI_TOO_LONG(414),
        UNSUPPORTED_MEDIA_TYPE(415),
        /** Generic fallback for unlisted 4xx codes */
        CLIENT_ERROR(-400),
        
        INTERNAL_SERVER_ERROR(500),
        NOT_IMPLEMENTED(501),
        BAD_GATEWAY(502),
        SERVICE_UNAVAILABLE(503),
        GATEWAY_TIMEOUT(504),
        /** Generic fallback for unlisted 5xx codes */
        SERVER_ERROR(-500), 
	    UNKNOWN(-1);
		
		/**
		 * Index from numeric code to constant, filled once when the enum loads. The negative
		 * fallback codes are keys too, so fromCode(-400) returns CLIENT_ERROR directly.
		 */
		private static SparseArray<HttpCode> sMap = new SparseArray<LongRangeHttpRequest.HttpCode>();
		static {
			for(HttpCode code: HttpCode.values())
				sMap.put(code.code, code);
		}
		
	    public final int code;	
	    public final HttpCodeType type;

	    /**
	     * Through the absolute value, UNKNOWN(-1) is typed INFORMATIONAL.
	     */
	    private HttpCode(int code) {
			this.code = code;
			// The fallback entries are typed by their range, e.g. -400 as a client error.
			this.type = HttpCodeType.fromCode(Math.abs(code));
		}

		/**
		 * Listed codes map to their own constant; unlisted ones fall back by range. So 418 gives
		 * CLIENT_ERROR and 599 SERVER_ERROR, while an unlisted 299 or 399, like any unlisted code
		 * below 400, gives UNKNOWN.
		 */
		public static HttpCode fromCode(int code) {
            HttpCode httpCode = sMap.get(code);

            if (httpCode == null) {
                if (code >= 400 && code < 500)
                    httpCode = HttpCode.CLIENT_ERROR;
                else if (code >= 500)
                    httpCode = HttpCode.SERVER_ERROR;
                else
                    httpCode = HttpCode.UNKNOWN;
            }
            
            return httpCode;
		}

	}
	
	/**
	 * Reads the body at most once: the first call fetches and parses it, so body() runs only once,
	 * and later calls return the cached Root. If parsing fails, the first call throws
	 * MalformedResponseException and later calls return null.
	 */
	public Root getRoot() throws MalformedResponseException {
		synchronized (mBodyLock) {
			if (!mBodyConsumed) {
				mBodyConsumed = true;
				mBody = body();
				
				try {
					mRoot = LongRangeGsonUtil.getInstance().createGson().fromJson(mBody, Root.class);
				} catch(Exception e) {
					Log.v(TAG, "Malformed body: " + mBody);
					mBodyParsingException = new MalformedResponseException(null, e);
					throw mBodyParsingException;
				}
			}
		}
		

		return mRoot;
	}

	/**
	 * This method should be keept in LongRangeHttpRequest in order to make use of the mBodyParsingException.
	 * @param classOfT Type of the resulting object
	 * @return The object of the expected type.
	 */
	public <T> T parseObject(Class<T> classOfT) throws MalformedResponseException {
		if(mBodyParsingException != null)
			throw mBodyParsingException;

		Root root = getRoot();
		if(root == null)
			throw new MalformedResponseException("Response body missing 'root'.", null);

		Data data =  root.getData();
		if(data == null) 
			throw new MalformedResponseException("Response body missing 'data'.", null);

		// getObjectWithExpectedType decides how the data block yields a T. A null answer is
		// reported like a missing key, naming the expected class.
		T result = data.getObjectWithExpectedType(classOfT);
		if (result == null)
			throw new MalformedResponseException("Response body missing '" + classOfT.getSimpleName() + "'", null);
		
		return result;
	}

	/**
	 * In order to access the http status codes.
	 */
	public Meta getMeta() throws MalformedResponseException {

		// Gives null when there is no Root, as after an earlier failed parse; a failure on the
		// first parse propagates.
		return getRoot() == null ? null : getRoot().getMeta();
	}

	public String getLastNotificationId() throws MalformedResponseException {
		return getRoot() == null ? null : getRoot().getLastNotificationId();
	}

	public HttpCode httpCode() {
        try {
            return HttpCode.fromCode(code());
        } catch (HttpRequestException e) {
            return HttpCode.fromCode(code());
        }
    }
	
	/**
	 * Uses the status code the server wrote in the meta block, not the transport code. A missing
	 * meta, an unparseable body or any other failure yields UNKNOWN.
	 */
	public HttpCode metaHttpCode() {
        try {
            return HttpCode.fromCode(getMeta().getCode());
        } catch(Exception e) {
            return HttpCode.UNKNOWN;
        }
    }

    /**
     * Only the first X-Session-Token-Expires value is read. A missing header gives null, and an
     * unparseable value is logged and also gives null.
     */
    public Date sessionExpireDate() {
        final String[] SESSION_TOKEN_EXPIRE_FORMAT = {
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
        };
        final String[] values = headers("X-Session-Token-Expires");

        if (values != null && values.length > 0) {
            String sdate = values[0];
            try {
                SimpleDateFormat format = new SimpleDateFormat(SESSION_TOKEN_EXPIRE_FORMAT[0]);
                // The trailing 'Z' marks the timestamp as UTC
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                return format.parse(sdate);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }

        return null;
    }
}
