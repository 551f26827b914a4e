package com.brisatix.weather.forecast.daily.network;

import android.content.Context;
import android.util.Log;

import com.a.a.a.l;
import com.a.a.j;
import com.a.a.k;
import com.a.a.m;
import com.a.a.p;
import com.a.a.s;
import com.a.a.t;
import com.a.a.u;
import com.brisatix.weather.forecast.daily.BaseApplication;
import com.brisatix.weather.forecast.daily.utils.WeatherUtils;
import com.utility.DebugLog;

import java.io.UnsupportedEncodingException;

public class HttpRequester {
    public void requestRaw(final String url, String tag, boolean cancelPrevious, final ResponseCallback callback) {
        l req = new l(0, url, new p.b_2<String>() {
            @Override
            public void a(String s) {
                s = WeatherUtils.decodeResponse(s);
                DebugLog.logd("response: " + s);
                if (callback != null) {
                    callback.onResult(true, s == null ? "" : s);
                }
            }
        }, new p.a_2() {
            @Override
            public void a(u volleyError) {
                // Errors are passed on as a result; callers check its text
                if (callback != null) {
                    callback.onResult(true, volleyError);
                }
            }
        }) {
            @Override
            protected p<String> a(k response) {
                try {
                    String jsonString = new String(response.b, "UTF-8");
                    return p.a(jsonString, com.a.a.a.g.a(response));
                } catch (UnsupportedEncodingException e) {
                } catch (Exception e) {
                }
                return null;
            }
        };

        req.a(new com.a.a.e(5 * 1000, 0, 0));
        req.a(false);
        try {
            if (cancelPrevious) {
                BaseApplication.getInstance().getRequestQueue().a(tag);
            }
            BaseApplication.getInstance().addToRequestQueue(req, tag);
        } catch (Exception ex) {
        }
    }

    public void requestWeather(final String url, String tag, boolean cancelPrevious, final RequestCallback callback, final RequestType requestType) {
        l req = new l(0, url, new p.b_2<String>() {
            @Override
            public void a(String s) {
                s = WeatherUtils.decodeResponse(s);
                DebugLog.logd("response: " + s);
                if (callback != null) {
                    callback.onRequestSucceeded(requestType, s, "");
                }
            }
        }, new p.a_2() {
            @Override
            public void a(u volleyError) {
                Log.e("VolleyError", volleyError.toString());
                if (callback != null) {
                    if (volleyError instanceof t) {
                        callback.onRequestFailed(requestType, 408, "Network Error");
                    } else if (volleyError instanceof com.a.a.l) {
                        callback.onRequestFailed(requestType, 201, "Network Error");
                    } else if (volleyError instanceof com.a.a.a_2) {
                        callback.onRequestFailed(requestType, 401, "Network Error");
                    } else if (volleyError instanceof s) {
                        callback.onRequestFailed(requestType, 100, "Network Error");
                    } else if (volleyError instanceof j) {
                        callback.onRequestFailed(requestType, 102, "Network Error");
                    } else if (volleyError instanceof m) {
                        callback.onRequestFailed(requestType, 103, "Network Error");
                    }
                }
            }
        }) {
            @Override
            protected p<String> a(k response) {
                try {
                    String jsonString = new String(response.b, "UTF-8");

                    return p.a(jsonString, com.a.a.a.g.a(response));
                } catch (UnsupportedEncodingException e) {
                } catch (Exception e) {
                }
                return null;
            }
        };
        req.a(new com.a.a.e(5 * 1000, 0, 0));
        req.a(false);
        try {
            if (cancelPrevious) {
                BaseApplication.getInstance().getRequestQueue().a(tag);
            }
            BaseApplication.getInstance().addToRequestQueue(req, tag);
        } catch (Exception e) {
        }
    }

    public void requestWeatherWithExtra(final String url, String tag, boolean cancelPrevious, final RequestCallback callback, final RequestType requestType, final String extra) {
        l req = new l(0, url, new p.b_2<String>() {
            @Override
            public void a(String resp) {
                DebugLog.logd("response: " + WeatherUtils.decodeResponse(resp));
                if (callback != null) {
                    callback.onRequestSucceeded(requestType, WeatherUtils.decodeResponse(resp), extra);
                }
            }
        }, new p.a_2() {
            @Override
            public void a(u volleyError) {
                Log.e("VolleyError", volleyError.toString());
                if (callback != null) {
                    if (volleyError instanceof t) {
                        callback.onRequestFailed(requestType, 408, "Network Error");
                    } else if (volleyError instanceof com.a.a.l) {
                        callback.onRequestFailed(requestType, 201, "Network Error");
                    } else if (volleyError instanceof com.a.a.a_2) {
                        callback.onRequestFailed(requestType, 401, "Network Error");
                    } else if (volleyError instanceof s) {
                        callback.onRequestFailed(requestType, 100, "Network Error");
                    } else if (volleyError instanceof j) {
                        callback.onRequestFailed(requestType, 102, "Network Error");
                    } else if (volleyError instanceof m) {
                        callback.onRequestFailed(requestType, 103, "Network Error");
                    }
                }
            }
        }) {
            @Override
            protected p<String> a(k response) {
                try {
                    String jsonString = new String(response.b, "UTF-8");

                    return p.a(jsonString, com.a.a.a.g.a(response));
                } catch (UnsupportedEncodingException e) {
                } catch (Exception e) {
                }
                return null;
            }
        };
        req.a(new com.a.a.e(5 * 1000, 0, 0));
        req.a(false);
        try {
            if (cancelPrevious) {
                BaseApplication.getInstance().getRequestQueue().a(tag);
            }
            BaseApplication.getInstance().addToRequestQueue(req, tag);
        } catch (Exception e) {
        }
    }

    public void requestWithContext(Context context, String url, String tag, boolean cancelPrevious, final ResponseCallback callback) {
        com.a.a.a.l req = new com.a.a.a.l(0, url, new p.b_2<String>() {
            @Override
            public void a(String s) {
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
        }, new p.a_2() {
            @Override
            public void a(u volleyError) {
                if (callback != null) {
                    callback.onResult(false, String.valueOf(volleyError));
                }
            }
        }) {
            @Override
            protected p<String> a(k response) {
                try {
                    String jsonString = new String(response.b, "UTF-8");
                    return p.a(jsonString, com.a.a.a.g.a(response));
                } catch (UnsupportedEncodingException e) {
                } catch (Exception e) {
                }
                return null;
            }
        };
        req.a(false);
        try {
            if (cancelPrevious) {
                BaseApplication.getInstance().getRequestQueue().a(tag);
            }

            BaseApplication.getInstance().addToRequestQueue(req, tag);
        } catch (Exception e) {
        }
    }
}
