// Stand-in server for the meta-store service (the master data of cities, vehicle types, diesel
// prices and green tax; a host that can't be had here), on 127.0.0.1. It keeps a small master
// table and answers the billing service's calls from it and from what they ask:
//  GET /vehicletypes; GET /vehicletypes/{code}/greentax (from the vehicle type's capacity);
//  GET /cities[?name=] (name matched without case); GET /dieselmaster?city=&date=&source= (for each
//  city the price valid on the date: the latest one whose validSinceMillis is not after it);
//  GET /dieselmaster/exact?city=&date=&source= (the prices published on that date's day, IST; the
//  city/date pairs without one come back in rateUnavailable). addDieselPrice publishes a new price.
package standins.billing;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class MetaStoreStandin extends JsonServer {

    private static final ZoneId IST = ZoneId.of("Asia/Kolkata");
    /** Green tax per tonne of capacity, loaded and unloaded. */
    private static final BigDecimal GREEN_TAX_LOADED_PER_TONNE = new BigDecimal("140");
    private static final BigDecimal GREEN_TAX_UNLOADED_PER_TONNE = new BigDecimal("70");

    private final List<Map<String, Object>> cities = new ArrayList<>();
    private final List<Map<String, Object>> vehicleTypes = new ArrayList<>();
    private final List<Map<String, Object>> dieselPrices = new CopyOnWriteArrayList<>();

    private MetaStoreStandin(final int port) throws IOException {
        super(port);
        city("DEL", "Delhi", "DL");
        city("MUM", "Mumbai", "MH");
        city("BLR", "Bengaluru", "KA");
        city("CHN", "Chennai", "TN");
        vehicleType("TATA_407", "Tata 407", 2.5);
        vehicleType("TRUCK_19FT", "19 ft truck", 7.0);
        vehicleType("TRUCK_32FT_MXL", "32 ft multi axle", 15.0);
        // two price revisions per city and source, on the first of last month and of this month
        final LocalDate thisMonth = LocalDate.now(IST).withDayOfMonth(1);
        int cityIndex = 0;
        for (final Map<String, Object> city : cities) {
            for (final String source : Arrays.asList("IOCL", "MY_PETROL_PRICE")) {
                final BigDecimal base = new BigDecimal("89.50").add(new BigDecimal(cityIndex).multiply(new BigDecimal("1.25")));
                dieselPrice((String) city.get("code"), source, thisMonth.minusMonths(1), base);
                dieselPrice((String) city.get("code"), source, thisMonth, base.add(new BigDecimal("0.80")));
            }
            cityIndex++;
        }
    }

    /** Starts the server on 127.0.0.1:port (0 takes a free port). */
    public static MetaStoreStandin start(final int port) throws IOException {
        return new MetaStoreStandin(port);
    }

    @Override
    protected void handle(final HttpExchange exchange, final String method, final String path,
                          final Map<String, List<String>> query) throws IOException {
        if (path.equals("/vehicletypes")) {
            send(exchange, 200, ok(vehicleTypes));
        } else if (path.startsWith("/vehicletypes/") && path.endsWith("/greentax")) {
            greenTax(exchange, path.substring("/vehicletypes/".length(), path.length() - "/greentax".length()));
        } else if (path.equals("/cities")) {
            final String name = first(query, "name");
            final List<Map<String, Object>> found = new ArrayList<>();
            for (final Map<String, Object> city : cities) {
                if (name == null || name.isEmpty() || name.equalsIgnoreCase((String) city.get("name"))) {
                    found.add(city);
                }
            }
            send(exchange, 200, ok(found));
        } else if (path.equals("/dieselmaster")) {
            dieselPrices(exchange, query);
        } else if (path.equals("/dieselmaster/exact")) {
            exactPrices(exchange, query);
        } else {
            send(exchange, 404, error(404, "no such resource " + path));
        }
    }

    private void greenTax(final HttpExchange exchange, final String code) throws IOException {
        for (final Map<String, Object> type : vehicleTypes) {
            if (type.get("code").equals(code)) {
                final BigDecimal tonnes = BigDecimal.valueOf((Double) type.get("capacityInTonnes"));
                final Map<String, Object> tax = new LinkedHashMap<>();
                tax.put("vehicleType", code);
                tax.put("loadedGreenTax", GREEN_TAX_LOADED_PER_TONNE.multiply(tonnes));
                tax.put("unloadedGreenTax", GREEN_TAX_UNLOADED_PER_TONNE.multiply(tonnes));
                send(exchange, 200, ok(tax));
                return;
            }
        }
        send(exchange, 404, error(404, "no vehicle type " + code));
    }

    private void dieselPrices(final HttpExchange exchange, final Map<String, List<String>> query) throws IOException {
        final List<String> wanted = query.get("city");
        final String dateText = first(query, "date");
        final long date = dateText == null ? System.currentTimeMillis() : Long.parseLong(dateText);
        final String source = first(query, "source");
        final List<Map<String, Object>> found = new ArrayList<>();
        for (final Map<String, Object> city : cities) {
            if (wanted != null && !wanted.contains(city.get("code"))) {
                continue;
            }
            for (final String each : Arrays.asList("IOCL", "MY_PETROL_PRICE")) {
                if (source != null && !source.equals(each)) {
                    continue;
                }
                Map<String, Object> valid = null;
                for (final Map<String, Object> price : dieselPrices) {
                    if (price.get("city").equals(city.get("code")) && price.get("source").equals(each)
                            && (Long) price.get("validSinceMillis") <= date
                            && (valid == null || (Long) price.get("validSinceMillis") > (Long) valid.get("validSinceMillis"))) {
                        valid = price;
                    }
                }
                if (valid != null) {
                    found.add(valid);
                }
            }
        }
        send(exchange, 200, ok(found));
    }

    private void exactPrices(final HttpExchange exchange, final Map<String, List<String>> query) throws IOException {
        final List<String> wantedCities = query.getOrDefault("city", new ArrayList<>());
        final List<String> dates = query.getOrDefault("date", new ArrayList<>());
        final String source = first(query, "source");
        final List<Map<String, Object>> found = new ArrayList<>();
        final List<Map<String, Object>> unavailable = new ArrayList<>();
        for (final String city : wantedCities) {
            for (final String date : dates) {
                Map<String, Object> match = null;
                for (final Map<String, Object> price : dieselPrices) {
                    if (price.get("city").equals(city) && price.get("source").equals(source)
                            && price.get("validSinceMillis").equals(dayStart(Long.parseLong(date)))) {
                        match = price;
                    }
                }
                if (match != null) {
                    found.add(match);
                } else {
                    final Map<String, Object> params = new LinkedHashMap<>();
                    params.put("city", city);
                    params.put("source", source);
                    params.put("date", Long.valueOf(date));
                    unavailable.add(params);
                }
            }
        }
        final Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("dieselMasterDTOS", found);
        answer.put("rateUnavailable", unavailable);
        send(exchange, 200, ok(answer));
    }

    private static long dayStart(final long millis) {
        return java.time.Instant.ofEpochMilli(millis).atZone(IST).toLocalDate().atStartOfDay(IST).toInstant().toEpochMilli();
    }

    /** Publishes a diesel price of the city and source, valid from the start of the day (IST). */
    public MetaStoreStandin addDieselPrice(final String city, final String source, final LocalDate validSince, final String price) {
        dieselPrice(city, source, validSince, new BigDecimal(price));
        return this;
    }

    private void city(final String code, final String name, final String stateCode) {
        final Map<String, Object> city = new LinkedHashMap<>();
        city.put("code", code);
        city.put("name", name);
        city.put("stateCode", stateCode);
        cities.add(city);
    }

    private void vehicleType(final String code, final String name, final double capacityInTonnes) {
        final Map<String, Object> type = new LinkedHashMap<>();
        type.put("code", code);
        type.put("name", name);
        type.put("capacityInTonnes", capacityInTonnes);
        vehicleTypes.add(type);
    }

    private void dieselPrice(final String city, final String source, final LocalDate validSince, final BigDecimal price) {
        final Map<String, Object> row = new LinkedHashMap<>();
        row.put("city", city);
        row.put("source", source);
        row.put("validSinceMillis", validSince.atStartOfDay(IST).toInstant().toEpochMilli());
        row.put("price", price.toPlainString());
        dieselPrices.add(row);
    }

    public static void main(final String[] args) throws IOException {
        final MetaStoreStandin meta = start(args.length > 0 ? Integer.parseInt(args[0]) : 8102);
        System.out.println("meta-store stand-in on " + meta.getUrl());
    }
}
