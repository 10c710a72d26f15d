/*
 * Tests LongRangeHttpRequest with no network, through Canned, a subclass that returns a fixed body
 * and fixed header values and counts body reads. The tests cover how status codes are grouped into
 * HttpCodeType by hundreds and mapped to HttpCode constants with fallbacks. They also check how
 * parseObject finds the object under data and names what is missing, and that the body is read
 * once and a parse failure is kept. Last come reading the meta code and parsing the session expiry
 * header.
 */
package com.oblato.mytruck.longrangeservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.oblato.mytruck.longrangeservice.LongRangeHttpRequest.HttpCode;
import com.oblato.mytruck.longrangeservice.LongRangeHttpRequest.HttpCodeType;
import com.oblato.mytruck.longrangeservice.models.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

// Robolectric only for the Android runtime: HttpCode uses SparseArray and failures are logged.
@RunWith(RobolectricTestRunner.class)
public class LongRangeHttpRequestTest {

    /** Never connects: the body and the X-Session-Token-Expires values are given. */
    private static class Canned extends LongRangeHttpRequest {
        final String body;
        final String[] expires;
        /**
         * Counts body() calls so tests can show the body is read only once.
         */
        int bodyReads;

        Canned(String body, String... expires) {
            super("http://localhost/", "GET");
            this.body = body;
            this.expires = expires;
        }

        @Override
        public String body() {
            bodyReads++;
            return body;
        }

        @Override
        public String[] headers(String name) {
            // Ignores the name; every header lookup returns the given expiry values.
            return expires;
        }
    }

    private static String malformedMessage(String body) {
        // Runs parseObject for Session on the body, expects the failure and returns its message
        // for comparison.
        return assertThrows(MalformedResponseException.class,
                () -> new Canned(body).parseObject(Session.class)).getLocalizedMessage();
    }

    private static void assertTypes(HttpCodeType expected, int... codes) {
        for (int code : codes) assertEquals("code " + code, expected, HttpCodeType.fromCode(code));
    }

    private static void assertCodes(HttpCode expected, int... codes) {
        for (int code : codes) assertEquals("code " + code, expected, HttpCode.fromCode(code));
    }

    @Test
    public void codeTypesAreBucketedByHundreds() {
        // The edge of each bucket is probed; 199 is still informational, and every code from 500
        // up, even 999, is a server error.
        assertTypes(HttpCodeType.INFORMATIONAL, 199);
        assertTypes(HttpCodeType.SUCCESS, 200, 299);
        assertTypes(HttpCodeType.REDIRECTION, 300, 399);
        assertTypes(HttpCodeType.CLIENT_ERROR, 400, 499);
        assertTypes(HttpCodeType.SERVER_ERROR, 500, 999);
    }

    @Test
    public void listedCodesMapToTheirOwnConstant() {
        assertCodes(HttpCode.IM_USED, 226);
        assertCodes(HttpCode.UNSUPPORTED_MEDIA_TYPE, 415);
        assertCodes(HttpCode.GATEWAY_TIMEOUT, 504);
    }

    @Test
    public void unlistedCodesFrom400To499AreClientError() {
        // 416 and 499 have no constant of their own, so they fall back to CLIENT_ERROR, whose type
        // is also CLIENT_ERROR.
        assertCodes(HttpCode.CLIENT_ERROR, 416, 499);
        assertEquals(HttpCodeType.CLIENT_ERROR, HttpCode.CLIENT_ERROR.type);
    }

    @Test
    public void unlistedCodesFrom500AreServerError() {
        // 505 and even 600 have no constant, so they fall back to SERVER_ERROR.
        assertCodes(HttpCode.SERVER_ERROR, 505, 600);
        assertEquals(HttpCodeType.SERVER_ERROR, HttpCode.SERVER_ERROR.type);
    }

    @Test
    public void otherUnlistedCodesAreUnknown() {
        // Unlisted codes below 400 get no generic constant, e.g. 250 in the success range gives
        // UNKNOWN.
        assertCodes(HttpCode.UNKNOWN, 0, 150, 250, 399);
    }

    @Test
    public void parseObjectReturnsTheDataEntryOfTheRequestedType() {
        // The object sits under data with the key session for Session.
        Canned request = new Canned("{\"data\":{\"session\":{\"sessionToken\":\"t1\"}}}");
        assertEquals("t1", request.parseObject(Session.class).getSessionToken());
        // A second call reads no new body, so bodyReads stays 1.
        request.parseObject(Session.class);
        assertEquals(1, request.bodyReads);
    }

    @Test
    public void parseObjectNamesWhatIsMissing() {
        // Each message names the missing level: an empty body lacks root, an empty object lacks
        // data, and an empty data lacks the type's entry, that last one with no full stop.
        assertEquals("Response body missing 'root'.", malformedMessage(""));
        assertEquals("Response body missing 'data'.", malformedMessage("{}"));
        assertEquals("Response body missing 'Session'", malformedMessage("{\"data\":{}}"));
    }

    @Test
    public void requestWhoseBodyDoesNotParseFails() {
        // The result carries a Canned HTML body; doInBackground is called directly, and the parse
        // failure comes back as the result's exception.
        LongRangeRequest<String> request = new LongRangeRequest<String>() {
            @Override
            public ILongRangeResult<String> performRequest() {
                return new LongRangeResult<>("done", new Canned("<html>"), null);
            }
        };
        assertTrue(request.doInBackground().getException() instanceof MalformedResponseException);
    }

    @Test
    public void parseFailureIsRethrownWithoutRereadingBody() {
        // Truncated JSON fails to parse; the next call throws the same exception object without
        // reading the body again.
        Canned request = new Canned("{\"data\":");
        MalformedResponseException first =
                assertThrows(MalformedResponseException.class, () -> request.parseObject(Session.class));
        assertSame(first, assertThrows(MalformedResponseException.class, () -> request.parseObject(Session.class)));
        assertEquals(1, request.bodyReads);
    }

    @Test
    public void metaHttpCodeReadsMetaAndIsUnknownWithoutIt() {
        // The code is read from meta.code in the body; without meta the result is UNKNOWN.
        assertEquals(HttpCode.NOT_FOUND, new Canned("{\"meta\":{\"code\":404}}").metaHttpCode());
        assertEquals(HttpCode.UNKNOWN, new Canned("{}").metaHttpCode());
    }

    @Test
    public void sessionExpireDateParsesFirstHeaderAsUtc() {
        TimeZone saved = TimeZone.getDefault();
        // A non-UTC default zone, so reading the header in local time would give a different
        // instant.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            // Only the first header value is used; the second would not parse.
            Canned request = new Canned("", "2024-01-02T03:04:05.678Z", "junk");
            // The expected value is that instant in epoch milliseconds, milliseconds included.
            assertEquals(1_704_164_645_678L, request.sessionExpireDate().getTime());
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void sessionExpireDateIsNullWhenMissingOrUnparsable() {
        // No header, or a value with no time part, gives null instead of an exception.
        assertNull(new Canned("").sessionExpireDate());
        assertNull(new Canned("", "2024-01-02").sessionExpireDate());
    }
}
