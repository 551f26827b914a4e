// Stand-in for the app's weather backend proxy (api.php) and for the IP-location service (/me),
// which can't be had here. A small JDK-only HTTP server on loopback that computes every answer
// from its request:
//   GET /api.php?param=<URL-safe Base64 of "version=1&type=N&app_id=...&request=<url>">
//     type 1: issues a key for the IP-location service;
//     type 2: forecast for ".../forecast/<key>/<lat>,<lng>" (Dark Sky shape);
//     type 5: the same for ".../<lat>,<lng>,<unix seconds>", with the 24 hours from that time;
//     type 4: geocoding, "latlng=<lat>,<lng>" (nearest city) or "address=<text>" (matching cities),
//             in the Google Geocoding shape;
//     the answer body is URL-safe Base64 of the UTF-8 text.
//   GET /me?auth=<key>: refuses a key it did not issue, else answers the place of the caller's IP
//     address as plain JSON (city, country, country_code, latitude, longitude).
// Cities and IP ranges come from the data file in system property weather.backend.data (default
// stubs/backend/places.txt). Weather is a plain deterministic model of latitude, longitude and time.
// Run: java -cp target/classes backend.WeatherBackend [port]
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves the two endpoints on loopback from the cities and IP ranges that start loads, and builds
 * every answer as nested maps written out by writeJson. It computes hourly and daily weather from
 * conditions alone, so a given place and time always give the same numbers; only the current time
 * and the issued keys vary.
 */
public class WeatherBackend {
    private static HttpServer server;
    private static final Set<String> issuedKeys = ConcurrentHashMap.newKeySet();
    private static final List<String[]> cities = new ArrayList<>();
    private static final List<String[]> ipRanges = new ArrayList<>();

    /** Starts the server on 127.0.0.1 (port 0: any free port) and returns its port. */
    public static synchronized int start(int port) {
        if (server != null) {
            return server.getAddress().getPort();
        }
        try {
            loadPlaces(System.getProperty("weather.backend.data", "stubs/backend/places.txt"));
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/api.php", WeatherBackend::handleApi);
        server.createContext("/me", WeatherBackend::handleIpLocation);
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static void main(String[] args) {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Weather backend stand-in at http://127.0.0.1:" + port);
    }

    // ---------------------------------------------------------------- data file

    private static void loadPlaces(String path) throws IOException {
        cities.clear();
        ipRanges.clear();
        for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
            String[] fields = line.trim().split("\\|");
            if (fields[0].equals("city") && fields.length == 7) {
                cities.add(Arrays.copyOfRange(fields, 1, 7));
            } else if (fields[0].equals("ip") && fields.length == 3) {
                ipRanges.add(Arrays.copyOfRange(fields, 1, 3));
            }
        }
    }

    // city fields: 0 name, 1 region, 2 country, 3 country code, 4 latitude, 5 longitude
    private static double lat(String[] city) {
        return Double.parseDouble(city[4]);
    }

    private static double lng(String[] city) {
        return Double.parseDouble(city[5]);
    }

    private static String[] cityNamed(String name) {
        for (String[] city : cities) {
            if (city[0].equalsIgnoreCase(name)) {
                return city;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- HTTP

    private static void handleApi(HttpExchange exchange) throws IOException {
        try {
            String query = new String(Base64.getUrlDecoder().decode(queryParams(exchange).get("param")),
                    StandardCharsets.UTF_8);
            int requestAt = query.indexOf("request=");
            Map<String, String> head = params(query.substring(0, requestAt));
            String request = query.substring(requestAt + "request=".length());
            String answer;
            switch (head.get("type")) {
                case "1":
                    String key = UUID.randomUUID().toString().replace("-", "");
                    issuedKeys.add(key);
                    answer = key;
                    break;
                case "2":
                case "5":
                    answer = forecast(request);
                    break;
                case "4":
                    answer = geocode(params(request.substring(request.indexOf('?') + 1)));
                    break;
                default:
                    throw new IllegalArgumentException("unknown type " + head.get("type"));
            }
            respond(exchange, 200, Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(answer.getBytes(StandardCharsets.UTF_8)));
        } catch (RuntimeException e) {
            respond(exchange, 400, "Bad request: " + e);
        }
    }

    private static void handleIpLocation(HttpExchange exchange) throws IOException {
        String key = queryParams(exchange).get("auth");
        if (key == null || !issuedKeys.contains(key)) {
            respond(exchange, 401, "{\"error\":\"Invalid or missing API key\"}");
            return;
        }
        String[] city = cityOfAddress(exchange.getRemoteAddress().getAddress());
        if (city == null) {
            respond(exchange, 404, "{\"error\":\"Unknown IP address\"}");
            return;
        }
        Map<String, Object> place = new LinkedHashMap<>();
        place.put("ip_address", exchange.getRemoteAddress().getAddress().getHostAddress());
        place.put("city", city[0]);
        place.put("country", city[2]);
        place.put("country_code", city[3]);
        place.put("latitude", lat(city));
        place.put("longitude", lng(city));
        respond(exchange, 200, json(place));
    }

    private static String[] cityOfAddress(InetAddress address) {
        byte[] bytes = address.getAddress();
        if (bytes.length != 4) {
            return null;
        }
        long ip = toLong(bytes);
        for (String[] range : ipRanges) {
            String[] cidr = range[0].split("/");
            try {
                long first = toLong(InetAddress.getByName(cidr[0]).getAddress());
                long mask = (0xFFFFFFFFL << (32 - Integer.parseInt(cidr[1]))) & 0xFFFFFFFFL;
                if ((ip & mask) == (first & mask)) {
                    return cityNamed(range[1]);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return null;
    }

    private static long toLong(byte[] ipv4) {
        return ((ipv4[0] & 0xFFL) << 24) | ((ipv4[1] & 0xFFL) << 16) | ((ipv4[2] & 0xFFL) << 8) | (ipv4[3] & 0xFFL);
    }

    private static Map<String, String> queryParams(HttpExchange exchange) {
        String query = exchange.getRequestURI().getRawQuery();
        return params(query == null ? "" : query);
    }

    /** "a=1&b=x%20y" gives {a=1, b=x y}. */
    private static Map<String, String> params(String query) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                try {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        return map;
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---------------------------------------------------------------- geocoding (Google shape)

    private static String geocode(Map<String, String> request) {
        List<Object> results = new ArrayList<>();
        if (request.containsKey("latlng")) {
            String[] latLng = request.get("latlng").split(",");
            double lat = Double.parseDouble(latLng[0].trim());
            double lng = Double.parseDouble(latLng[1].trim());
            // Google's reverse geocoding answers several results for one point, from the street
            // address up to the country, each with a place_id. This stub gives only the single
            // nearest city from the data file, with no place_id.
            String[] nearest = null;
            for (String[] city : cities) {
                if (nearest == null || distanceKm(lat, lng, city) < distanceKm(lat, lng, nearest)) {
                    nearest = city;
                }
            }
            if (nearest != null) {
                results.add(geocodeResult(nearest));
            }
        } else {
            // Google matches free text against any address. Here every word of the text must
            // appear in one city's name, region, country or code. A missing or empty address gives
            // ZERO_RESULTS, where Google answers INVALID_REQUEST.
            String text = request.getOrDefault("address", "").toLowerCase(Locale.ROOT);
            List<String> words = new ArrayList<>();
            for (String word : text.split("[\\s,]+")) {
                if (!word.isEmpty()) {
                    words.add(word);
                }
            }
            for (String[] city : cities) {
                String names = String.join(" ", city[0], city[1], city[2], city[3]).toLowerCase(Locale.ROOT);
                boolean matches = !words.isEmpty();
                for (String word : words) {
                    matches &= names.contains(word);
                }
                if (matches) {
                    results.add(geocodeResult(city));
                }
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("results", results);
        answer.put("status", results.isEmpty() ? "ZERO_RESULTS" : "OK");
        return json(answer);
    }

    private static Map<String, Object> geocodeResult(String[] city) {
        List<Object> components = new ArrayList<>();
        components.add(component(city[0], city[0], "locality", "political"));
        components.add(component(city[1], city[1], "administrative_area_level_1", "political"));
        components.add(component(city[2], city[3], "country", "political"));
        Map<String, Object> location = new LinkedHashMap<>();
        location.put("lat", lat(city));
        location.put("lng", lng(city));
        Map<String, Object> geometry = new LinkedHashMap<>();
        geometry.put("location", location);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("address_components", components);
        result.put("formatted_address", city[0].equals(city[1])
                ? city[0] + ", " + city[2] : city[0] + ", " + city[1] + ", " + city[2]);
        result.put("geometry", geometry);
        result.put("types", Arrays.asList("locality", "political"));
        return result;
    }

    private static Map<String, Object> component(String longName, String shortName, String... types) {
        Map<String, Object> component = new LinkedHashMap<>();
        component.put("long_name", longName);
        component.put("short_name", shortName);
        component.put("types", Arrays.asList(types));
        return component;
    }

    private static double distanceKm(double lat, double lng, String[] city) {
        double p1 = Math.toRadians(lat), p2 = Math.toRadians(lat(city));
        double dp = p2 - p1, dl = Math.toRadians(lng(city) - lng);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371 * Math.asin(Math.sqrt(a));
    }

    // ---------------------------------------------------------------- forecast (Dark Sky shape)

    private static final long HOUR = 3600;
    private static final long DAY = 86400;

    /** request ends in "<lat>,<lng>" (forecast) or "<lat>,<lng>,<unix seconds>" (time machine). */
    private static String forecast(String request) {
        String path = request.split("\\?")[0];
        String[] parts = path.substring(path.lastIndexOf('/') + 1).split(",");
        double lat = Double.parseDouble(parts[0]);
        double lng = Double.parseDouble(parts[1]);
        long time = parts.length > 2 ? Long.parseLong(parts[2]) : System.currentTimeMillis() / 1000;
        // The time zone follows the longitude: 15 degrees an hour ("Etc/GMT-2" is UTC+2).
        int offset = (int) Math.max(-12, Math.min(14, Math.round(lng / 15)));

        List<Object> hours = new ArrayList<>();
        long firstHour = Math.floorDiv(time, HOUR) * HOUR;
        // For a time-machine request, Dark Sky gives the hourly data of the requested local day,
        // starting at midnight, and a single daily entry. This stub gives 24 hours from the hour
        // of the given time, and 8 days just as for a forecast.
        for (int i = 0; i < (parts.length > 2 ? 24 : 48); i++) {
            hours.add(conditions(lat, lng, firstHour + i * HOUR));
        }
        List<Object> days = new ArrayList<>();
        long midnight = Math.floorDiv(time + offset * HOUR, DAY) * DAY - offset * HOUR;
        for (int i = 0; i < 8; i++) {
            days.add(day(lat, lng, offset, midnight + i * DAY));
        }

        // Besides these blocks, Dark Sky also sends flags and, where available, a minutely block;
        // this answer carries neither.
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("latitude", lat);
        answer.put("longitude", lng);
        // Dark Sky names the place's IANA zone, such as "Europe/Paris". Here the zone is always an
        // Etc/GMT zone from the rounded longitude, so it follows no borders and no daylight
        // saving. For example, lng 100 gives offset 7 and "Etc/GMT-7".
        answer.put("timezone", offset == 0 ? "Etc/GMT" : "Etc/GMT" + (offset > 0 ? "-" : "+") + Math.abs(offset));
        answer.put("offset", offset);
        answer.put("currently", conditions(lat, lng, time));
        answer.put("hourly", block(hours));
        answer.put("daily", block(days));
        return json(answer);
    }

    private static Map<String, Object> block(List<Object> data) {
        @SuppressWarnings("unchecked")
        Map<String, Object> first = (Map<String, Object>) data.get(0);
        Map<String, Object> block = new LinkedHashMap<>();
        block.put("summary", first.get("summary"));
        block.put("icon", first.get("icon"));
        block.put("data", data);
        return block;
    }

    /**
     * The weather at one place and moment. Temperature: a yearly mean falling with latitude, a
     * season swing growing with latitude (opposite in the south), a daily swing peaking at 15:00
     * solar time. Cloud: two slow waves over days, shifted by place; rain or snow, humidity,
     * pressure and wind follow from it; the icon and summary follow from cloud, rain and daylight.
     */
    private static Map<String, Object> conditions(double lat, double lng, long t) {
        double days = t / (double) DAY;
        double yearPhase = 2 * Math.PI * (days % 365.2422) / 365.2422;
        double season = -Math.cos(yearPhase - 2 * Math.PI * 20 / 365.2422) * Math.signum(lat);
        double solarHour = ((t / (double) HOUR + lng / 15) % 24 + 24) % 24;
        double wave1 = 2 * Math.PI * days / 3.7 + lat * 0.13 + lng * 0.07;
        double wave2 = 2 * Math.PI * days / 6.3 + lat * 0.05 - lng * 0.11;
        double cloud = clamp(0.5 + 0.35 * Math.sin(wave1) + 0.25 * Math.sin(wave2), 0, 1);

        double tempC = 27 - 0.33 * Math.abs(lat) + 0.22 * Math.abs(lat) * season
                + 4.5 * (1 - 0.5 * cloud) * Math.cos(2 * Math.PI * (solarHour - 15) / 24)
                + 1.5 * Math.sin(wave2) - 2 * (cloud - 0.5);
        double tempF = tempC * 1.8 + 32;
        double humidity = 0.35 + 0.55 * cloud;
        double dewPointF = (tempC - (1 - humidity) * 20) * 1.8 + 32;
        double windMph = 4 + 4 * cloud + 5 * (1 + Math.sin(wave1 * 1.3 + 1));
        double windBearing = ((200 + 90 * Math.sin(wave2) + lng) % 360 + 360) % 360;
        double pressure = 1013 + 10 * Math.cos(wave1) - 12 * (cloud - 0.5);
        double precipProbability = clamp((cloud - 0.65) / 0.3, 0, 1);
        double precipIntensity = 0.12 * precipProbability * precipProbability;
        String precipType = tempC <= 0.5 ? "snow" : "rain";
        double apparentF = tempF;
        if (tempF <= 50 && windMph > 3) {
            double v = Math.pow(windMph, 0.16);
            apparentF = 35.74 + 0.6215 * tempF - 35.75 * v + 0.4275 * tempF * v;
        } else if (tempF >= 80) {
            apparentF = tempF + (humidity - 0.4) * 15;
        }
        double sunHeight = sunHeight(lat, days, solarHour);
        boolean daylight = sunHeight > 0;
        String icon = icon(precipProbability, precipType, cloud, daylight);

        Map<String, Object> data = new LinkedHashMap<>();
        data.put("time", t);
        data.put("summary", summary(icon, precipIntensity));
        data.put("icon", icon);
        data.put("precipIntensity", round(precipIntensity, 4));
        data.put("precipProbability", round(precipProbability, 2));
        // Dark Sky leaves precipType out when precipIntensity is zero. This stub always sends it,
        // choosing snow at or below 0.5 °C, even when the intensity rounds to 0.
        data.put("precipType", precipType);
        data.put("temperature", round(tempF, 2));
        data.put("apparentTemperature", round(apparentF, 2));
        data.put("dewPoint", round(dewPointF, 2));
        data.put("humidity", round(humidity, 2));
        data.put("pressure", round(pressure, 1));
        data.put("windSpeed", round(windMph, 2));
        data.put("windBearing", (int) windBearing);
        data.put("cloudCover", round(cloud, 2));
        data.put("uvIndex", (int) Math.round(Math.pow(Math.max(0, sunHeight), 2) * 12 * (1 - 0.6 * cloud)));
        data.put("ozone", round(300 + 30 * Math.sin(wave2 + lat * 0.02), 1));
        return data;
    }

    /** One local day from its midnight: the extremes and means of its 24 hours, sun and moon. */
    private static Map<String, Object> day(double lat, double lng, int offset, long midnight) {
        double minT = Double.MAX_VALUE, maxT = -Double.MAX_VALUE, minA = Double.MAX_VALUE, maxA = -Double.MAX_VALUE;
        double maxProb = 0, intensity = 0, humidity = 0, dewPoint = 0, pressure = 0, wind = 0, cloud = 0, ozone = 0;
        int uv = 0;
        String precipType = "rain";
        for (int h = 0; h < 24; h++) {
            Map<String, Object> hour = conditions(lat, lng, midnight + h * HOUR);
            double temperature = (Double) hour.get("temperature");
            double apparent = (Double) hour.get("apparentTemperature");
            minT = Math.min(minT, temperature);
            maxT = Math.max(maxT, temperature);
            minA = Math.min(minA, apparent);
            maxA = Math.max(maxA, apparent);
            if ((Double) hour.get("precipProbability") >= maxProb) {
                maxProb = (Double) hour.get("precipProbability");
                precipType = (String) hour.get("precipType");
            }
            intensity += (Double) hour.get("precipIntensity") / 24;
            humidity += (Double) hour.get("humidity") / 24;
            dewPoint += (Double) hour.get("dewPoint") / 24;
            pressure += (Double) hour.get("pressure") / 24;
            wind += (Double) hour.get("windSpeed") / 24;
            cloud += (Double) hour.get("cloudCover") / 24;
            ozone += (Double) hour.get("ozone") / 24;
            uv = Math.max(uv, (Integer) hour.get("uvIndex"));
        }
        // Sunrise and sunset: the sun's hour angle at the horizon around solar noon.
        long noon = midnight + 12 * HOUR;
        double declination = Math.toRadians(23.44) * Math.sin(2 * Math.PI * ((noon / (double) DAY) % 365.2422 - 81) / 365.2422);
        double cosHourAngle = (Math.sin(Math.toRadians(-0.833)) - Math.sin(Math.toRadians(lat)) * Math.sin(declination))
                / (Math.cos(Math.toRadians(lat)) * Math.cos(declination));
        double halfDay = Math.toDegrees(Math.acos(clamp(cosHourAngle, -1, 1))) / 15 * HOUR;
        long solarNoon = midnight + Math.round((12 - lng / 15 + offset) * HOUR);
        // Moon phase: the fraction of the lunation since the new moon of 2000-01-06 18:14 UTC.
        double lunations = (noon - 947182440L) / (DAY * 29.530588853);
        String icon = icon(maxProb, precipType, cloud, true);

        Map<String, Object> data = new LinkedHashMap<>();
        // Dark Sky daily entries also carry temperatureHigh and temperatureLow and the times of
        // each extreme and of the highest precipitation; none of these appear here.
        data.put("time", midnight);
        data.put("summary", summary(icon, intensity));
        data.put("icon", icon);
        data.put("sunriseTime", solarNoon - Math.round(halfDay));
        data.put("sunsetTime", solarNoon + Math.round(halfDay));
        data.put("moonPhase", round(lunations - Math.floor(lunations), 2));
        data.put("precipIntensity", round(intensity, 4));
        data.put("precipProbability", round(maxProb, 2));
        data.put("precipType", precipType);
        data.put("temperatureMin", round(minT, 2));
        data.put("temperatureMax", round(maxT, 2));
        data.put("apparentTemperatureMin", round(minA, 2));
        data.put("apparentTemperatureMax", round(maxA, 2));
        data.put("dewPoint", round(dewPoint, 2));
        data.put("humidity", round(humidity, 2));
        data.put("pressure", round(pressure, 1));
        data.put("windSpeed", round(wind, 2));
        data.put("windBearing", conditions(lat, lng, noon).get("windBearing"));
        data.put("cloudCover", round(cloud, 2));
        data.put("uvIndex", uv);
        data.put("ozone", round(ozone, 1));
        return data;
    }

    /** The sine of the sun's height above the horizon. */
    private static double sunHeight(double lat, double days, double solarHour) {
        double declination = Math.toRadians(23.44) * Math.sin(2 * Math.PI * (days % 365.2422 - 81) / 365.2422);
        double hourAngle = Math.toRadians((solarHour - 12) * 15);
        double phi = Math.toRadians(lat);
        return Math.sin(phi) * Math.sin(declination) + Math.cos(phi) * Math.cos(declination) * Math.cos(hourAngle);
    }

    private static String icon(double precipProbability, String precipType, double cloud, boolean daylight) {
        if (precipProbability >= 0.5) {
            return precipType;
        }
        if (cloud >= 0.8) {
            return "cloudy";
        }
        if (cloud >= 0.4) {
            return daylight ? "partly-cloudy-day" : "partly-cloudy-night";
        }
        return daylight ? "clear-day" : "clear-night";
    }

    private static String summary(String icon, double precipIntensity) {
        switch (icon) {
            case "rain":
                return precipIntensity < 0.05 ? "Light Rain" : "Rain";
            case "snow":
                return precipIntensity < 0.05 ? "Light Snow" : "Snow";
            case "cloudy":
                return "Overcast";
            case "partly-cloudy-day":
            case "partly-cloudy-night":
                return "Partly Cloudy";
            default:
                return "Clear";
        }
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private static double round(double value, int decimals) {
        return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
    }

    // ---------------------------------------------------------------- JSON

    private static String json(Object value) {
        StringBuilder out = new StringBuilder();
        writeJson(value, out);
        return out.toString();
    }

    private static void writeJson(Object value, StringBuilder out) {
        if (value instanceof Map) {
            out.append('{');
            String separator = "";
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                out.append(separator);
                writeJson(String.valueOf(entry.getKey()), out);
                out.append(':');
                writeJson(entry.getValue(), out);
                separator = ",";
            }
            out.append('}');
        } else if (value instanceof List) {
            out.append('[');
            String separator = "";
            for (Object item : (List<?>) value) {
                out.append(separator);
                writeJson(item, out);
                separator = ",";
            }
            out.append(']');
        } else if (value instanceof Double) {
            out.append(BigDecimal.valueOf((Double) value).stripTrailingZeros().toPlainString());
        } else if (value instanceof Number) {
            out.append(value);
        } else {
            out.append('"');
            for (char c : String.valueOf(value).toCharArray()) {
                if (c == '"' || c == '\\') {
                    out.append('\\').append(c);
                } else if (c < 0x20) {
                    out.append(String.format("\\u%04x", (int) c));
                } else {
                    out.append(c);
                }
            }
            out.append('"');
        }
    }
}
