/*
 * Sends GET requests through the application's shared Volley queue and reports each outcome to a
 * callback. Every method builds a StringRequest that reads the body as UTF-8 and turns caching
 * off. It can first cancel queued requests that carry the same tag, and then enqueues the new
 * request under that tag. requestRaw and requestWithContext answer through ResponseCallback with a
 * success flag and an object; request and requestWithExtra answer through RequestCallback and map
 * Volley error classes to numeric codes. Any exception while enqueuing is swallowed, so the
 * request is not sent and no callback fires.
 */
package com.brisatix.weather.forecast.daily.network;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.brisatix.weather.forecast.daily.BaseApplication;
import com.brisatix.weather.forecast.daily.utils.WeatherUtils;
import com.utility.DebugLog;

import java.io.UnsupportedEncodingException;

public class HttpRequester {
    /**
     * On success the callback gets the body after WeatherUtils.decodeResponse, with null replaced
     * by the empty string; on failure it gets the VolleyError object itself, so a caller that
     * applies String.valueOf to the result gets the error's text.
     */
    public void requestRaw(final String url, String tag, boolean cancelPrevious, final ResponseCallback callback) {
        StringRequest req = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                s = WeatherUtils.decodeResponse(s);
                DebugLog.logd("response: " + s);
                if (callback != null) {
                    callback.onResult(true, s == null ? "" : s);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (callback != null) {
                    callback.onResult(false, volleyError);
                }
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    // The body bytes are always read as UTF-8, whatever charset the response
                    // headers name; any exception here is swallowed and null is returned instead
                    // of a response.
                    String jsonString = new String(response.data, "UTF-8");
                    return Response.success(jsonString, HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                } catch (Exception e) {
                }
                return null;
            }
        };

        // Sets a 5,000 ms socket timeout with zero retries and a backoff multiplier of 0, so each
        // request gets exactly one attempt.
        req.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 0, 0));
        req.setShouldCache(false);
        try {
            // Cancelling by tag before enqueuing leaves only the newest request under that tag
            // able to deliver, because Volley delivers no callback for a cancelled request.
            if (cancelPrevious) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
            }
            BaseApplication.getInstance().addToRequestQueue(req, tag);
        } catch (Exception ex) {
        }
    }

    /**
     * Follows the same path as requestRaw, but success passes the decoded body to
     * onRequestSucceeded with an empty extra string and makes no null replacement.
     */
    public void request(final String url, String tag, boolean cancelPrevious, final RequestCallback callback, final RequestType requestType) {
        StringRequest req = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                s = WeatherUtils.decodeResponse(s);
                DebugLog.logd("response: " + s);
                if (callback != null) {
                    callback.onRequestSucceeded(requestType, s, "");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e("VolleyError", volleyError.toString());
                if (callback != null) {
                    // Subclasses are tested first: in Volley, NoConnectionError extends
                    // NetworkError, so testing NetworkError earlier would report 102 instead of
                    // 201. A timeout gives 408 and an authentication failure 401, always with the
                    // message "Network Error"; an error matching none of these six classes reaches
                    // no callback.
                    if (volleyError instanceof TimeoutError) {
                        callback.onRequestFailed(requestType, 408, "Network Error");
                    } else if (volleyError instanceof NoConnectionError) {
                        callback.onRequestFailed(requestType, 201, "Network Error");
                    } else if (volleyError instanceof AuthFailureError) {
                        callback.onRequestFailed(requestType, 401, "Network Error");
                    } else if (volleyError instanceof ServerError) {
                        callback.onRequestFailed(requestType, 100, "Network Error");
                    } else if (volleyError instanceof NetworkError) {
                        callback.onRequestFailed(requestType, 102, "Network Error");
                    } else if (volleyError instanceof ParseError) {
                        callback.onRequestFailed(requestType, 103, "Network Error");
                    }
                }
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    String jsonString = new String(response.data, "UTF-8");

                    return Response.success(jsonString, HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                } catch (Exception e) {
                }
                return null;
            }
        };
        req.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 0, 0));
        req.setShouldCache(false);
        try {
            if (cancelPrevious) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
            }
            BaseApplication.getInstance().addToRequestQueue(req, tag);
        } catch (Exception e) {
        }
    }

    /**
     * Works like request, but the caller's extra string is handed back unchanged as extraData; the
     * body is decoded twice, once for the log and once for the callback.
     */
    public void requestWithExtra(final String url, String tag, boolean cancelPrevious, final RequestCallback callback, final RequestType requestType, final String extra) {
        StringRequest req = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String resp) {
                DebugLog.logd("response: " + WeatherUtils.decodeResponse(resp));
                if (callback != null) {
                    callback.onRequestSucceeded(requestType, WeatherUtils.decodeResponse(resp), extra);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e("VolleyError", volleyError.toString());
                if (callback != null) {
                    if (volleyError instanceof TimeoutError) {
                        callback.onRequestFailed(requestType, 408, "Network Error");
                    } else if (volleyError instanceof NoConnectionError) {
                        callback.onRequestFailed(requestType, 201, "Network Error");
                    } else if (volleyError instanceof AuthFailureError) {
                        callback.onRequestFailed(requestType, 401, "Network Error");
                    } else if (volleyError instanceof ServerError) {
                        callback.onRequestFailed(requestType, 100, "Network Error");
                    } else if (volleyError instanceof NetworkError) {
                        callback.onRequestFailed(requestType, 102, "Network Error");
                    } else if (volleyError instanceof ParseError) {
                        callback.onRequestFailed(requestType, 103, "Network Error");
                    }
                }
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    String jsonString = new String(response.data, "UTF-8");

                    return Response.success(jsonString, HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                } catch (Exception e) {
                }
                return null;
            }
        };
        req.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 0, 0));
        req.setShouldCache(false);
        try {
            if (cancelPrevious) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
            }
            BaseApplication.getInstance().addToRequestQueue(req, tag);
        } catch (Exception e) {
        }
    }

    /**
     * Unlike the other methods, the body is not decoded and no retry policy is set, so Volley's
     * default policy applies, and the result object is always a String. A null or empty body
     * counts as a failure with "Server error", and a Volley error is passed as its text through
     * String.valueOf.
     */
    public void requestWithContext(Context context, String url, String tag, boolean cancelPrevious, final ResponseCallback callback) {
        StringRequest req = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                if (s == null || s.isEmpty()) {
                    if (callback != null) {
                        callback.onResult(false, "Server error");
                    }
                } else {
                    if (callback != null) {
                        callback.onResult(true, s);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (callback != null) {
                    callback.onResult(false, String.valueOf(volleyError));
                }
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    String jsonString = new String(response.data, "UTF-8");
                    return Response.success(jsonString, HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                } catch (Exception e) {
                }
                return null;
            }
        };
        req.setShouldCache(false);
        try {
            if (cancelPrevious) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
            }

            BaseApplication.getInstance().addToRequestQueue(req, tag);
        } catch (Exception e) {
        }
    }
}
