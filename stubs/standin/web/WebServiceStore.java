/*
 * Stand-in for the data side of the app's web service: accounts and their devices, posted races
 * (header, racers, taps) handed back in the download shape the app imports, live versions,
 * bib-order data keyed by race Guid, GPS locations, bug reports and feature requests, and the
 * open race series an account has (only from the data file) with their standings, worked out
 * from the races posted into them. Everything is one JSON document in memory, written to the
 * data file (if one is given) after every change.
 *
 * It is also the licence server, and one that never sells: every account answer reports the
 * subscription expired the day before, with no pro features and no promotion, and every upgrade
 * is refused. Nothing in the data, the requests or the start options changes that.
 */
package standin.web;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class WebServiceStore {
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final String INVALID_LOGIN = "Invalid email address or password.";

    /**
     * A request the service turns down with an HTTP status other than 200.
     */
    static final class Refusal extends Exception {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final StandInCrypto crypto;
    private final Path file;
    private final JSONObject db;
    private String baseUrl = "";
    private boolean changed;

    WebServiceStore(StandInCrypto crypto, Path file) throws IOException, JSONException {
        this.crypto = crypto;
        this.file = file;
        String text = file != null && Files.exists(file) ? Files.readString(file, StandardCharsets.UTF_8).trim() : "";
        db = text.isEmpty() ? new JSONObject() : new JSONObject(text);
        for (String key : new String[] {"Ids", "Accounts", "Races", "OrderData", "Bugs", "Features", "Versions"}) {
            if (!db.has(key)) {
                db.put(key, new JSONObject());
            }
        }
    }

    void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * query holds the decoded query arguments, body the posted JSON or null for a GET.
     */
    synchronized String handle(String method, Map<String, String> query, String body) throws Refusal, IOException {
        try {
            JSONObject reply;
            switch (method) {
                case "account": reply = account(query); break;
                case "upgrade": reply = upgrade(json(body)); break;
                case "usertoken": reply = userToken(query); break;
                case "passwordrequest": reply = passwordRequest(json(body)); break;
                case "createaccount": reply = createAccount(json(body)); break;
                case "changeaccount": reply = changeAccount(json(body)); break;
                case "race": reply = body != null ? postRace(json(body)) : race(query); break;
                case "racer":
                case "liveupdate": reply = postRacers(json(body)); break;
                case "delete": reply = delete(query, json(body)); break;
                case "results": reply = results(query); break;
                case "template": reply = template(query); break;
                case "templates": reply = templates(query); break;
                case "selftimed": reply = flagged(query, "SelfTimed"); break;
                case "tracked": reply = flagged(query, "TrackRacers"); break;
                case "course": reply = course(query); break;
                case "location": reply = location(json(body)); break;
                case "orderdata": reply = orderData(query, json(body)); break;
                case "searchracers": reply = searchRacers(json(body)); break;
                case "bugreport": reply = feedback("Bugs", "Bug", "BugId", json(body)); break;
                case "featurerequest": reply = feedback("Features", "Feature", "FeatureId", json(body)); break;
                case "versions": reply = db.getJSONObject("Versions"); break;
                default: throw new Refusal(404, "Unknown method " + method);
            }
            if (changed) {
                save();
            }
            return reply.toString();
        } catch (JSONException e) {
            throw new Refusal(400, e.getMessage());
        }
    }

    private static JSONObject json(String body) throws JSONException {
        return new JSONObject(body == null || body.trim().isEmpty() ? "{}" : body);
    }

    private void save() throws IOException, JSONException {
        changed = false;
        if (file == null) {
            return;
        }
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(tmp, db.toString(1), StandardCharsets.UTF_8);
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
    }

    private int next(String name) throws JSONException {
        JSONObject ids = db.getJSONObject("Ids");
        int id = ids.optInt(name) + 1;
        ids.put(name, id);
        changed = true;
        return id;
    }

    // ---------------------------------------------------------------- accounts and licence

    private static String key(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
    }

    private JSONObject accounts() throws JSONException {
        return db.getJSONObject("Accounts");
    }

    private JSONObject signIn(String email, String password) throws Refusal, JSONException {
        JSONObject account = accounts().optJSONObject(key(email));
        if (account == null || password == null || !password.equals(account.getString("Password"))) {
            throw new Refusal(403, INVALID_LOGIN);
        }
        return account;
    }

    private JSONObject signInEncrypted(String email, String encrypted) throws Refusal, JSONException {
        return signIn(email, crypto.decryptPassword(encrypted));
    }

    /**
     * Credentials are optional here, but given ones must be right.
     */
    private JSONObject optionalAccount(Map<String, String> query) throws Refusal, JSONException {
        String email = query.get("EmailAddress");
        return email == null || email.isEmpty() ? null : signInEncrypted(email, query.get("Password"));
    }

    /**
     * The licence part of every account answer: expired yesterday, nothing granted. ShowPromo 1
     * keeps the app "initialized", the state in which it limits features to the subscription.
     */
    private static JSONObject licence() throws JSONException {
        long now = System.currentTimeMillis();
        String expired = usDate(now - DAY);
        JSONObject reply = new JSONObject();
        reply.put("Expiration", expired);
        reply.put("Expired", 1);
        reply.put("TimeOfDay", usZoned(now));
        reply.put("ProFeatures", 0);
        reply.put("PromoUpgrade", 0);
        reply.put("FreeUpgrade", 0);
        reply.put("ChipWriting", 0);
        reply.put("ChipWritingExpiration", expired);
        reply.put("MaxDevices", 0);
        reply.put("ShowPromo", 1);
        return reply;
    }

    private JSONObject account(Map<String, String> query) throws Refusal, JSONException {
        JSONObject reply = licence();
        JSONObject account = optionalAccount(query);
        if (account == null) {
            return reply;
        }
        int opCode = toInt(query.get("opcode"), -1);
        String udid = query.get("udid");
        JSONObject devices = account.getJSONObject("Devices");
        int newDevice = 0;
        if (opCode == 2) {
            if (query.containsKey("fn")) {
                account.put("FirstName", query.get("fn"));
            }
            if (query.containsKey("ln")) {
                account.put("LastName", query.get("ln"));
            }
            if (udid != null && !devices.has(udid)) {
                JSONObject device = new JSONObject();
                device.put("DeviceType", query.get("deviceType"));
                device.put("DeviceName", query.get("dname"));
                devices.put(udid, device);
                newDevice = 1;
            }
            changed = true;
        }
        reply.put("UserId", account.getInt("UserId"));
        reply.put("FirstName", account.optString("FirstName"));
        reply.put("LastName", account.optString("LastName"));
        reply.put("NewDevice", newDevice);
        reply.put("AddDeviceToAccount", newDevice);
        reply.put("DeviceCount", devices.length());
        reply.put("DeviceLimit", 0);
        reply.put("DeviceRemoved", opCode == 0 && udid != null && !devices.has(udid) ? 1 : 0);
        return reply;
    }

    /**
     * Always refused (PromoStatus 1), after the credentials are checked.
     */
    private JSONObject upgrade(JSONObject body) throws Refusal, JSONException {
        signIn(body.optString("EmailAddress"), body.optString("Password", null));
        long now = System.currentTimeMillis();
        JSONObject reply = new JSONObject();
        reply.put("Promo", 1);
        reply.put("PromoStatus", 1);
        reply.put("UpgradeType", body.optInt("UpgradeType"));
        reply.put("Expiration", usDate(now - DAY));
        reply.put("TimeOfDay", usZoned(now));
        return reply;
    }

    private JSONObject userToken(Map<String, String> query) throws Refusal, JSONException {
        JSONObject account = signIn(query.get("emailaddress"), query.get("password"));
        String token = UUID.randomUUID().toString().replace("-", "");
        account.put("Token", token);
        changed = true;
        return new JSONObject().put("Token", token);
    }

    /**
     * RequestCode 1 changes the password (-3 wrong password, -5 new one shorter than 6), 2 resets
     * it to a new random one, which is printed here in place of the e-mail the user would get.
     */
    private JSONObject passwordRequest(JSONObject body) throws JSONException {
        int code = body.optInt("RequestCode");
        JSONObject account = accounts().optJSONObject(key(body.optString("EmailAddress")));
        int status;
        if (code == 1) {
            String newPassword = body.optString("NewPassword");
            if (account == null || !account.getString("Password").equals(body.optString("Password"))) {
                status = -3;
            } else if (newPassword.length() < 6) {
                status = -5;
            } else {
                account.put("Password", newPassword);
                changed = true;
                status = 0;
            }
        } else if (code == 2 && account != null) {
            String password = UUID.randomUUID().toString().substring(0, 8);
            account.put("Password", password);
            changed = true;
            System.out.println("web service stand-in: new password for " + account.getString("EmailAddress") + ": " + password);
            status = 0;
        } else {
            status = -1;
        }
        return new JSONObject().put("RequestCode", code).put("Status", status);
    }

    /**
     * Status 0 with the new UserId, -7 for a known address, -5 for a password under 6.
     */
    private JSONObject createAccount(JSONObject body) throws JSONException {
        String email = body.optString("EmailAddress").trim();
        String password = body.optString("Password");
        int status;
        int userId = 0;
        if (!email.contains("@")) {
            status = -1;
        } else if (password.length() < 6) {
            status = -5;
        } else if (accounts().has(key(email))) {
            status = -7;
        } else {
            userId = next("User");
            JSONObject account = new JSONObject();
            account.put("EmailAddress", email);
            account.put("Password", password);
            account.put("UserId", userId);
            account.put("FirstName", body.optString("FirstName"));
            account.put("LastName", body.optString("LastName"));
            account.put("Devices", new JSONObject());
            accounts().put(key(email), account);
            status = 0;
        }
        return new JSONObject().put("Status", status).put("UserId", userId);
    }

    /**
     * Moves the account to NewEmail, or deletes it with DeleteAccount 1. Status -3 for wrong
     * credentials, -7 for an address already taken.
     */
    private JSONObject changeAccount(JSONObject body) throws JSONException {
        String oldKey = key(body.optString("EmailAddress"));
        JSONObject account = accounts().optJSONObject(oldKey);
        JSONObject reply = new JSONObject().put("UserId", 0).put("ErrorMessage", "");
        if (account == null || !account.getString("Password").equals(body.optString("Password"))) {
            return reply.put("Status", -3).put("ErrorMessage", INVALID_LOGIN);
        }
        reply.put("UserId", account.getInt("UserId"));
        if (body.optInt("DeleteAccount") != 0) {
            accounts().remove(oldKey);
        } else {
            String newEmail = body.optString("NewEmail").trim();
            if (!newEmail.contains("@")) {
                return reply.put("Status", -1).put("ErrorMessage", "Invalid email address.");
            }
            if (!key(newEmail).equals(oldKey) && accounts().has(key(newEmail))) {
                return reply.put("Status", -7).put("ErrorMessage", "Email address already in use.");
            }
            accounts().remove(oldKey);
            account.put("EmailAddress", newEmail);
            accounts().put(key(newEmail), account);
        }
        changed = true;
        return reply.put("Status", 0);
    }

    // ---------------------------------------------------------------- posting races

    private JSONObject races() throws JSONException {
        return db.getJSONObject("Races");
    }

    private JSONObject findRace(Object raceId) throws Refusal, JSONException {
        JSONObject race = races().optJSONObject(String.valueOf(raceId));
        if (race == null) {
            throw new Refusal(404, "Unknown race " + raceId);
        }
        return race;
    }

    private String link(int raceId) {
        return baseUrl + "results?raceid=" + raceId;
    }

    private void bump(JSONObject race) throws JSONException {
        race.put("LiveVersion", race.optInt("LiveVersion") + 1);
        changed = true;
    }

    /**
     * A race header: a new race for RaceId 0 or an unknown one, else an update of the poster's
     * own race. FastTaps in the header replace the race's taps.
     */
    private JSONObject postRace(JSONObject header) throws Refusal, JSONException {
        JSONObject account = signInEncrypted(header.optString("EmailAddress"), header.optString("Password", null));
        int userId = account.getInt("UserId");
        int raceId = header.optInt("RaceId");
        JSONObject race = raceId > 0 ? races().optJSONObject(String.valueOf(raceId)) : null;
        if (race != null && race.getInt("Owner") != userId) {
            throw new Refusal(403, "Race " + raceId + " belongs to another account");
        }
        if (race == null) {
            raceId = newRaceId();
            race = new JSONObject();
            race.put("RaceId", raceId);
            race.put("Owner", userId);
            race.put("Racers", new JSONObject());
            race.put("Taps", new JSONObject());
            race.put("Teams", new JSONObject());
            races().put(String.valueOf(raceId), race);
        }
        JSONObject old = race.optJSONObject("Header");
        if (old != null && !header.has("Description") && old.has("Description")) {
            header.put("Description", old.get("Description"));
        }
        // a race stays in its series when later posts leave SeriesId out; it joins only a series
        // of the poster's own
        if (old != null && !header.has("SeriesId") && old.has("SeriesId")) {
            header.put("SeriesId", old.get("SeriesId"));
        }
        JSONObject allSeries = db.optJSONObject("Series");
        JSONObject series = allSeries == null ? null : allSeries.optJSONObject(String.valueOf(header.optInt("SeriesId")));
        if (series == null || series.optInt("Owner") != userId) {
            header.remove("SeriesId");
        }
        JSONArray taps = header.optJSONArray("FastTaps");
        if (taps != null) {
            race.put("Taps", new JSONObject());
            putTaps(race, taps);
            header.remove("FastTaps");
        }
        for (String name : new String[] {"EmailAddress", "Password", "Image", "ImageFormat"}) {
            header.remove(name);
        }
        race.put("Header", header);
        bump(race);
        JSONObject reply = new JSONObject().put("RaceId", raceId).put("LinkUrl", link(raceId)).put("Status", 0);
        if (header.has("SeriesId")) {
            reply.put("SeriesId", header.getInt("SeriesId"));
        }
        return reply;
    }

    private static void putTaps(JSONObject race, JSONArray taps) throws JSONException {
        JSONObject stored = race.getJSONObject("Taps");
        for (int i = 0; i < taps.length(); i++) {
            JSONObject tap = taps.getJSONObject(i);
            stored.put(String.valueOf(tap.getInt("SequenceNumber")), tap);
        }
    }

    private int teamId(JSONObject race, String name) throws JSONException {
        JSONObject teams = race.getJSONObject("Teams");
        if (!teams.has(name)) {
            teams.put(name, next("Team"));
        }
        return teams.getInt(name);
    }

    /**
     * A batch of racers (racer, liveupdate): each gets a RacerId, answered per SequenceNumber with
     * its team ids and relay member ids; Action 2 deletes. Their FastTaps join the race's taps.
     */
    private JSONObject postRacers(JSONObject batch) throws Refusal, JSONException {
        JSONObject account = signInEncrypted(batch.optString("EmailAddress"), batch.optString("Password", null));
        JSONObject race = findRace(batch.optInt("RaceId"));
        if (race.getInt("Owner") != account.getInt("UserId")) {
            throw new Refusal(403, "Race belongs to another account");
        }
        JSONObject racers = race.getJSONObject("Racers");
        JSONArray posted = batch.optJSONArray("Racers");
        JSONArray reply = new JSONArray();
        for (int i = 0; posted != null && i < posted.length(); i++) {
            JSONObject racer = posted.getJSONObject(i);
            int racerId = racer.optInt("RacerId");
            JSONObject answer = new JSONObject().put("SequenceNumber", racer.optInt("SequenceNumber"));
            reply.put(answer);
            if (racer.optInt("Action", 1) == 2) {
                racers.remove(String.valueOf(racerId));
                answer.put("RacerId", racerId);
                continue;
            }
            if (!racers.has(String.valueOf(racerId))) {
                racerId = next("Racer");
            }
            racer.put("RacerId", racerId);
            answer.put("RacerId", racerId);
            if (racer.has("Team")) {
                int id = teamId(race, racer.getString("Team"));
                racer.put("TeamId", id);
                answer.put("TeamId", id);
            }
            if (racer.has("Team2")) {
                int id = teamId(race, racer.getString("Team2"));
                racer.put("Team2Id", id);
                answer.put("Team2Id", id);
            }
            JSONArray members = racer.optJSONArray("TeamMembers");
            if (members != null) {
                StringBuilder ids = new StringBuilder();
                for (int m = 0; m < members.length(); m++) {
                    JSONObject member = members.getJSONObject(m);
                    if (member.optInt("RacerId") == 0) {
                        member.put("RacerId", next("Racer"));
                    }
                    ids.append(ids.length() > 0 ? ";" : "").append(member.optInt("Leg")).append('=').append(member.getInt("RacerId"));
                }
                answer.put("MemberIds", ids.toString());
            }
            JSONArray taps = racer.optJSONArray("FastTaps");
            if (taps != null) {
                putTaps(race, taps);
                racer.remove("FastTaps");
            }
            racers.put(String.valueOf(racerId), racer);
        }
        bump(race);
        return new JSONObject().put("Racers", reply).put("Status", 0);
    }

    /**
     * race=yes removes the poster's race, racer=yes one racer (by the race owner or the racer's
     * own account).
     */
    private JSONObject delete(Map<String, String> query, JSONObject body) throws Refusal, JSONException {
        JSONObject account = signInEncrypted(body.optString("EmailAddress"), body.optString("Password", null));
        int userId = account.getInt("UserId");
        JSONObject race = findRace(body.optInt("RaceId"));
        if ("yes".equals(query.get("racer"))) {
            String racerId = String.valueOf(body.optInt("RacerId"));
            JSONObject racer = race.getJSONObject("Racers").optJSONObject(racerId);
            if (racer == null) {
                throw new Refusal(404, "Unknown racer " + racerId);
            }
            if (race.getInt("Owner") != userId && racer.optInt("UserId") != userId) {
                throw new Refusal(403, "Racer belongs to another account");
            }
            race.getJSONObject("Racers").remove(racerId);
            bump(race);
        } else {
            if (race.getInt("Owner") != userId) {
                throw new Refusal(403, "Race belongs to another account");
            }
            races().remove(String.valueOf(race.getInt("RaceId")));
            changed = true;
        }
        return new JSONObject().put("Status", 0);
    }

    // ---------------------------------------------------------------- reading races

    private JSONObject race(Map<String, String> query) throws Refusal, JSONException {
        if (query.containsKey("raceid")) {
            return oneRace(query);
        }
        int type = toInt(query.get("objecttype"), 0);
        return myList(query, type);
    }

    private JSONObject template(Map<String, String> query) throws Refusal, JSONException {
        if (query.containsKey("raceid")) {
            return oneRace(query);
        }
        return myList(query, "1".equals(query.get("Online")) ? 2 : toInt(query.get("objecttype"), 1));
    }

    private JSONObject templates(Map<String, String> query) throws Refusal, JSONException {
        if (query.containsKey("raceid")) {
            return oneRace(query);
        }
        optionalAccount(query);
        return list(h -> objectType(h) == 1 && h.optInt("Private") == 0 && matches(h, query));
    }

    private JSONObject results(Map<String, String> query) throws Refusal, JSONException {
        if (query.containsKey("raceid")) {
            return oneRace(query);
        }
        optionalAccount(query);
        int type = toInt(query.get("objecttype"), 0);
        return list(h -> objectType(h) == type && h.optInt("Private") == 0 && matches(h, query));
    }

    /**
     * The signed-in account's own objects of one type. Series (10) are made by organisers on the
     * web site, never by the app, so they come only from the data file: "Series" objects keyed by
     * id, each with Name and Owner (the UserId), listed for their owner.
     */
    private JSONObject myList(Map<String, String> query, int type) throws Refusal, JSONException {
        JSONObject account = optionalAccount(query);
        if (type == 10) {
            return series(account);
        }
        if (account == null) {
            throw new Refusal(403, INVALID_LOGIN);
        }
        int userId = account.getInt("UserId");
        JSONObject races = races();
        List<String> mine = new ArrayList<>();
        for (Iterator<String> it = races.keys(); it.hasNext(); ) {
            String id = it.next();
            if (races.getJSONObject(id).getInt("Owner") == userId) {
                mine.add(id);
            }
        }
        JSONObject reply = list(h -> mine.contains(String.valueOf(h.optInt("RaceId"))) && objectType(h) == type);
        if (type == 0) {
            // posted results list the account's series (their standings) with its races
            JSONArray entries = reply.getJSONArray("Races");
            JSONArray own = series(account).getJSONArray("Races");
            for (int i = 0; i < own.length(); i++) {
                entries.put(own.get(i));
            }
            reply.put("Total", entries.length());
        }
        return reply;
    }

    private JSONObject series(JSONObject account) throws JSONException {
        JSONObject all = db.optJSONObject("Series");
        JSONArray entries = new JSONArray();
        if (account != null && all != null) {
            for (Iterator<String> it = all.keys(); it.hasNext(); ) {
                String id = it.next();
                JSONObject series = all.getJSONObject(id);
                if (series.optInt("Owner") == account.getInt("UserId")) {
                    JSONObject entry = new JSONObject();
                    entry.put("RaceId", Integer.parseInt(id));
                    entry.put("Name", series.optString("Name"));
                    List<JSONObject> races = seriesRaces(Integer.parseInt(id));
                    entry.put("Date", usZoned(races.isEmpty() ? System.currentTimeMillis() : startOf(races.get(0).getJSONObject("Header"))));
                    entry.put("ObjectType", 10);
                    entries.put(entry);
                }
            }
        }
        return new JSONObject().put("Total", entries.length()).put("Races", entries);
    }

    /**
     * Self-timed (SelfTimed) or GPS-tracked (TrackRacers) races. registered=1 gives those with a
     * racer of the signed-in account (by UserId or e-mail), else all public ones.
     */
    private JSONObject flagged(Map<String, String> query, String flag) throws Refusal, JSONException {
        JSONObject account = optionalAccount(query);
        if ("1".equals(query.get("registered"))) {
            if (account == null) {
                return list(h -> false);
            }
            int userId = account.getInt("UserId");
            String email = account.getString("EmailAddress");
            return list(h -> h.optInt(flag) != 0 && hasRacer(h.optInt("RaceId"), userId, email));
        }
        return list(h -> h.optInt(flag) != 0 && h.optInt("Private") == 0 && matches(h, query));
    }

    private boolean hasRacer(int raceId, int userId, String email) {
        JSONObject racers = db.optJSONObject("Races").optJSONObject(String.valueOf(raceId)).optJSONObject("Racers");
        for (Iterator<String> it = racers.keys(); it.hasNext(); ) {
            JSONObject racer = racers.optJSONObject(it.next());
            if (racer.optInt("UserId") == userId || email.equalsIgnoreCase(racer.optString("EmailAddress"))) {
                return true;
            }
        }
        return false;
    }

    private static int objectType(JSONObject header) {
        if (header.optInt("OnlineRegistration") != 0) {
            return 2;
        }
        return header.optInt("Template") != 0 ? 1 : 0;
    }

    /**
     * Search filters: day, month, year of the race date, type (sports joined by ';'), starttype,
     * and country and state matched against the location text.
     */
    private static boolean matches(JSONObject header, Map<String, String> query) {
        String[] date = header.optString("Date").split("-");
        String[] parts = {"year", "month", "day"};
        for (int i = 0; i < parts.length; i++) {
            int wanted = toInt(query.get(parts[i]), 0);
            if (wanted > 0 && (date.length <= i || toInt(date[i], -1) != wanted)) {
                return false;
            }
        }
        String sports = query.get("type");
        if (sports != null && !sports.isEmpty()) {
            boolean any = false;
            for (String sport : sports.split(";")) {
                any |= sport.equalsIgnoreCase(header.optString("SportType"));
            }
            if (!any) {
                return false;
            }
        }
        String startType = query.get("starttype");
        if (startType != null && !startType.equalsIgnoreCase(header.optString("StartType"))) {
            return false;
        }
        String location = header.optString("Location").toLowerCase(Locale.ROOT);
        for (String place : new String[] {"country", "state"}) {
            String value = query.get(place);
            if (value != null && !location.contains(value.toLowerCase(Locale.ROOT))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The race list shape: Total and Races, newest first.
     */
    private JSONObject list(Predicate<JSONObject> pick) throws JSONException {
        JSONObject races = races();
        List<JSONObject> picked = new ArrayList<>();
        for (Iterator<String> it = races.keys(); it.hasNext(); ) {
            JSONObject race = races.getJSONObject(it.next());
            JSONObject header = new JSONObject(race.getJSONObject("Header").toString());
            header.put("RaceId", race.getInt("RaceId"));
            if (pick.test(header)) {
                picked.add(header);
            }
        }
        picked.sort((a, b) -> Long.compare(startOf(b), startOf(a)));
        JSONArray entries = new JSONArray();
        for (JSONObject header : picked) {
            JSONObject entry = new JSONObject();
            entry.put("RaceId", header.getInt("RaceId"));
            entry.put("Name", header.optString("Name"));
            entry.put("Date", usZoned(startOf(header)));
            if (header.has("PostedStart")) {
                entry.put("PostedStart", usZoned(isoTime(header.getString("PostedStart"))));
            }
            entry.put("Location", header.optString("Location"));
            entry.put("SportType", header.optString("SportType"));
            entry.put("ObjectType", objectType(header));
            entry.put("Completed", header.optInt("Completed"));
            entry.put("LiveRace", header.optInt("LiveUpdates"));
            entry.put("HasCourse", header.optInt("CourseMap"));
            entry.put("MultiLap", header.optInt("Laps") > 1 ? 1 : 0);
            entry.put("ShortestLap", header.optInt("ShortestLap"));
            entry.put("TimeLimited", header.optInt("UndefinedLapCount"));
            // what the organizer's site sets for a GPS race, in the download's form
            for (String name : new String[] {"EndTime", "LocationReportFreq", "CreateResults", "TimeLimit"}) {
                if (header.has(name)) {
                    entry.put(name, header.get(name));
                }
            }
            entries.put(entry);
        }
        return new JSONObject().put("Total", entries.length()).put("Races", entries);
    }

    /**
     * One race in the download shape, with its LiveVersion. A poll that already has the current
     * version (version=n, n > 0) gets only the LiveVersion. lastracerid leaves out racers up to
     * that id.
     */
    private JSONObject oneRace(Map<String, String> query) throws Refusal, JSONException {
        optionalAccount(query);
        int id = toInt(query.get("raceid"), 0);
        JSONObject allSeries = db.optJSONObject("Series");
        if (allSeries != null && allSeries.has(String.valueOf(id))) {
            return standings(id, allSeries.getJSONObject(String.valueOf(id)));
        }
        JSONObject race = findRace(id);
        int live = race.getInt("LiveVersion");
        if (toInt(query.get("version"), 0) == live) {
            return new JSONObject().put("LiveVersion", live);
        }
        JSONObject download = download(race, toInt(query.get("lastracerid"), 0));
        download.put("LiveVersion", live);
        return download;
    }

    /**
     * Turns the posted header, racers and taps into the keys and time formats the app's race
     * import reads.
     */
    private JSONObject download(JSONObject race, int lastRacerId) throws JSONException {
        JSONObject header = race.getJSONObject("Header");
        JSONObject out = new JSONObject(header.toString());
        int raceId = race.getInt("RaceId");
        out.put("RaceId", raceId);
        out.put("LinkUrl", link(raceId));
        out.put("Template", header.optInt("Template") != 0 ? raceId : 0);
        out.put("StartTimeWithMs", isoWithMs(startOf(header)));
        for (String name : new String[] {"StartTimeFractions", "RaceStartTime", "RaceStartTimeFractions",
                "RaceClasses", "RaceSubClasses", "StartSubType", "ShowOverAll", "Private"}) {
            out.remove(name);
        }
        // the opening of a self-timed race's timing window (the header's StartTime)
        zoned(out, "StartTime");
        if (header.has("PostedStart")) {
            out.put("PostedStart", usDate(isoTime(header.getString("PostedStart"))));
        }
        zoned(out, "PostedTime");
        out.put("SubStartType", header.optInt("StartSubType"));
        out.put("ShowOverall", header.optInt("ShowOverAll"));
        out.put("IsPublic", header.optInt("Private") == 0 ? 1 : 0);
        out.put("StartInterval", header.optInt("StartInterval"));
        out.put("RacersPerInterval", header.optInt("RacersPerInterval"));
        out.put("Location", header.optString("Location"));
        if (header.has("RaceClasses")) {
            out.put("Distances", header.get("RaceClasses"));
        }
        if (header.has("RaceSubClasses")) {
            out.put("Categories", header.get("RaceSubClasses"));
        }
        JSONArray racers = new JSONArray();
        JSONArray members = new JSONArray();
        for (JSONObject stored : sorted(race.getJSONObject("Racers"))) {
            if (stored.getInt("RacerId") <= lastRacerId) {
                continue;
            }
            JSONObject racer = new JSONObject(stored.toString());
            racer.put("Name", racer.optString("Name"));
            racer.put("Bib", racer.optInt("Bib"));
            zoned(racer, "StartTime");
            zoned(racer, "FinishTime");
            if (racer.has("CompletedLaps")) {
                racer.put("Laps", racer.getInt("CompletedLaps"));
            }
            JSONArray team = (JSONArray) racer.remove("TeamMembers");
            for (int i = 0; team != null && i < team.length(); i++) {
                members.put(team.getJSONObject(i).put("TeamName", racer.getString("Name")));
            }
            racers.put(racer);
        }
        out.put("Racers", racers);
        if (members.length() > 0) {
            out.put("TeamMembers", members);
        }
        JSONArray taps = new JSONArray();
        for (JSONObject stored : sorted(race.getJSONObject("Taps"))) {
            JSONObject tap = new JSONObject(stored.toString());
            tap.put("Bib", tap.optInt("Bib"));
            tap.put("Lap", tap.optInt("Lap"));
            zoned(tap, "TapTime");
            zoned(tap, "TimeCreated");
            taps.put(tap);
        }
        out.put("FastTaps", taps);
        if (header.has("SeriesId")) {
            out.put("SeriesIds", new JSONArray().put(header.getInt("SeriesId")));
        }
        return out;
    }

    /**
     * The values of an object keyed by numbers, in number order.
     */
    private static List<JSONObject> sorted(JSONObject byNumber) throws JSONException {
        List<String> keys = new ArrayList<>();
        for (Iterator<String> it = byNumber.keys(); it.hasNext(); ) {
            keys.add(it.next());
        }
        keys.sort((a, b) -> Long.compare(Long.parseLong(a), Long.parseLong(b)));
        List<JSONObject> values = new ArrayList<>();
        for (String key : keys) {
            values.add(byNumber.getJSONObject(key));
        }
        return values;
    }

    // ---------------------------------------------------------------- series standings

    /**
     * A new race id past those of the data file's series: the app asks for races and series
     * with the same raceid argument.
     */
    private int newRaceId() throws JSONException {
        JSONObject allSeries = db.optJSONObject("Series");
        int id = next("Race");
        while (allSeries != null && allSeries.has(String.valueOf(id))) {
            id = next("Race");
        }
        return id;
    }

    /**
     * The races posted into a series (their SeriesId), in start order: the series' race numbers.
     */
    private List<JSONObject> seriesRaces(int seriesId) throws JSONException {
        List<JSONObject> picked = new ArrayList<>();
        for (JSONObject race : sorted(races())) {
            if (race.getJSONObject("Header").optInt("SeriesId") == seriesId) {
                picked.add(race);
            }
        }
        picked.sort((a, b) -> Long.compare(startOf(a.optJSONObject("Header")), startOf(b.optJSONObject("Header"))));
        return picked;
    }

    /**
     * A series' standings in the shape the app's series import reads, worked out from the
     * results of the races posted into it. The organizer's settings come from the data file's
     * series: NumRaces (default: the races so far; fewer races posted leave the series open),
     * MinQualify (1), CountBestRaces (0: every race counts) and SeriesPointsType (1: race times
     * in seconds, else 2: a point a place); fewest points lead. Each distance is ranked on its own
     * (calculate flags 2, distance by distance), with standings for the distance and for each of
     * its categories. A racer is one entrant across the races by name; only finishers score.
     * There are no adjusted times (adjusted places 0).
     */
    private JSONObject standings(int seriesId, JSONObject series) throws JSONException {
        List<JSONObject> races = seriesRaces(seriesId);
        int numRaces = series.optInt("NumRaces", races.size());
        int minQualify = series.optInt("MinQualify", 1);
        int best = series.optInt("CountBestRaces");
        int pointsType = series.optInt("SeriesPointsType") == 1 ? 1 : 2;
        JSONObject seriesRaces = new JSONObject();
        JSONArray racers = new JSONArray();
        for (int n = 0; n < races.size(); n++) {
            JSONObject race = races.get(n);
            JSONObject header = race.getJSONObject("Header");
            int raceId = race.getInt("RaceId");
            seriesRaces.put(String.valueOf(n + 1), new JSONObject().put("RaceName", header.optString("Name"))
                    .put("RaceId", raceId).put("RaceSport", header.optString("SportType"))
                    .put("RaceDate", dotNetDate(startOf(header))).put("RaceNum", n + 1));
            List<JSONObject> finishers = new ArrayList<>();
            for (JSONObject racer : sorted(race.getJSONObject("Racers"))) {
                if (racer.optInt("Finished") != 0 && racer.optInt("DNF") == 0 && racer.optInt("DNS") == 0
                        && racer.optInt("DSQ") == 0 && racer.optDouble("RaceTime", 0) > 0) {
                    finishers.add(racer);
                }
            }
            finishers.sort((a, b) -> Double.compare(a.optDouble("RaceTime"), b.optDouble("RaceTime")));
            String[] groups = {"Overall", "Distance", "Category", "GenderOverall", "GenderDistance", "GenderCategory"};
            List<JSONObject> results = new ArrayList<>();
            for (JSONObject racer : finishers) {
                results.add(new JSONObject().put("Completed", true).put("AdjustedTime", 0)
                        .put("OverallTime", racer.getDouble("RaceTime")).put("useAssignedPoints", false));
            }
            for (String group : groups) {
                Map<String, Integer> count = new HashMap<>();
                Map<String, double[]> last = new HashMap<>();
                for (int i = 0; i < finishers.size(); i++) {
                    JSONObject racer = finishers.get(i);
                    String key = groupKey(group, racer);
                    double time = racer.getDouble("RaceTime");
                    int seen = count.merge(key, 1, Integer::sum);
                    // {place, time, winner's time}: an equal time shares the place before it
                    double[] before = last.get(key);
                    double place = before != null && before[1] == time ? before[0] : seen;
                    double winner = before == null ? time : before[2];
                    last.put(key, new double[] {place, time, winner});
                    results.get(i).put(group + "Place", (int) place).put(group + "Points", pointsType == 1 ? time : place)
                            .put(group + "Diff", time - winner).put(group + "AdjPlace", 0).put(group + "AdjDiff", 0);
                }
            }
            for (int i = 0; i < finishers.size(); i++) {
                JSONObject racer = finishers.get(i);
                JSONObject result = results.get(i);
                result.put("Points", result.getDouble("DistancePoints"));
                JSONObject info = new JSONObject().put("RacerName", racer.optString("Name")).put("RacerDistance", distanceOf(racer));
                if (!racer.optString("Category").isEmpty()) {
                    info.put("RacerCategory", racer.getString("Category"));
                }
                racers.put(new JSONObject().put("RaceId", raceId).put("Racer", info).put("Result", result));
            }
        }
        // the standings of each distance, then of each category in it
        JSONArray filtered = new JSONArray();
        Set<String> sets = new TreeSet<>();
        for (int i = 0; i < racers.length(); i++) {
            JSONObject info = racers.getJSONObject(i).getJSONObject("Racer");
            sets.add(info.getString("RacerDistance"));
        }
        for (String distance : sets) {
            filtered.put(standingsSet(racers, distance, null, "Distance", best));
            Set<String> categories = new TreeSet<>();
            for (int i = 0; i < racers.length(); i++) {
                JSONObject info = racers.getJSONObject(i).getJSONObject("Racer");
                if (distance.equals(info.getString("RacerDistance")) && info.has("RacerCategory")) {
                    categories.add(info.getString("RacerCategory"));
                }
            }
            for (String category : categories) {
                filtered.put(standingsSet(racers, distance, category, "Category", best));
            }
        }
        for (int i = 0; i < racers.length(); i++) {
            JSONObject result = racers.getJSONObject(i).getJSONObject("Result");
            result.put("IsCounted", result.getBoolean("DistanceIsCounted"));
            result.put("OverallIsCounted", result.getBoolean("DistanceIsCounted"));
            if (!result.has("CategoryIsCounted")) {
                result.put("CategoryIsCounted", false);
            }
        }
        JSONObject first = races.isEmpty() ? null : races.get(0).getJSONObject("Header");
        JSONObject reply = new JSONObject();
        reply.put("SeriesId", seriesId);
        reply.put("SeriesName", series.optString("Name"));
        reply.put("SportType", series.optString("SportType", first == null ? "" : first.optString("SportType")));
        reply.put("Location", series.optString("Location", first == null ? "" : first.optString("Location")));
        reply.put("LinkUrl", link(seriesId));
        reply.put("LastUpdated", dotNetDate(System.currentTimeMillis()));
        if (first != null) {
            reply.put("SeriesDate", dotNetDate(startOf(first)));
        }
        reply.put("Completed", races.size() >= numRaces ? 1 : 0);
        // category and overall standings
        reply.put("OptionFlags", 3);
        reply.put("Results", new JSONObject()
                .put("Info", new JSONObject().put("NumRaces", numRaces).put("MinQualify", minQualify)
                        .put("CountBestRaces", best).put("CalculateFlags", 2).put("SeriesPointsType", pointsType)
                        .put("AveragePoints", false))
                .put("SeriesRaces", seriesRaces)
                .put("Racers", racers));
        reply.put("FilteredResults", filtered);
        return reply;
    }

    /** The racer's distance, "Overall" for a race without distances. */
    private static String distanceOf(JSONObject racer) {
        String distance = racer.optString("Distance");
        return distance.isEmpty() ? "Overall" : distance;
    }

    /** Which racers a racer is placed among in one of the result's groups. */
    private static String groupKey(String group, JSONObject racer) {
        String key = group.startsWith("Gender") ? racer.optString("Gender") + "|" : "|";
        if (!group.endsWith("Overall")) {
            key += distanceOf(racer) + "|";
        }
        if (group.endsWith("Category")) {
            key += racer.optString("Category");
        }
        return key;
    }

    /**
     * One standings list: the entrants of a distance (category null) or of a category in it,
     * by their points in that group ("Distance" or "Category" points of each race). With
     * best > 0 only the best that many races count (and are marked counted); more counted
     * races rank first, then fewer points; equal entrants share the place.
     */
    private static JSONObject standingsSet(JSONArray racers, String distance, String category, String group, int best) throws JSONException {
        Map<String, List<JSONObject>> byName = new TreeMap<>();
        Map<String, String> names = new HashMap<>();
        for (int i = 0; i < racers.length(); i++) {
            JSONObject entry = racers.getJSONObject(i);
            JSONObject info = entry.getJSONObject("Racer");
            if (distance.equals(info.getString("RacerDistance")) && (category == null || category.equals(info.optString("RacerCategory")))) {
                String key = info.getString("RacerName").toLowerCase(Locale.ROOT);
                names.putIfAbsent(key, info.getString("RacerName"));
                byName.computeIfAbsent(key, k -> new ArrayList<>()).add(entry.getJSONObject("Result"));
            }
        }
        List<double[]> totals = new ArrayList<>();
        List<String> keys = new ArrayList<>(byName.keySet());
        for (String key : keys) {
            List<JSONObject> results = byName.get(key);
            results.sort((a, b) -> Double.compare(a.optDouble(group + "Points"), b.optDouble(group + "Points")));
            double total = 0;
            int counted = 0;
            for (JSONObject result : results) {
                boolean counts = best <= 0 || counted < best;
                result.put(group + "IsCounted", counts);
                if (counts) {
                    total += result.getDouble(group + "Points");
                    counted++;
                }
            }
            totals.add(new double[] {counted, total, results.size()});
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < keys.size(); i++) {
            order.add(i);
        }
        order.sort((a, b) -> totals.get(a)[0] != totals.get(b)[0] ? Double.compare(totals.get(b)[0], totals.get(a)[0])
                : Double.compare(totals.get(a)[1], totals.get(b)[1]));
        JSONArray results = new JSONArray();
        int place = 0;
        for (int i = 0; i < order.size(); i++) {
            double[] total = totals.get(order.get(i));
            double[] before = i == 0 ? null : totals.get(order.get(i - 1));
            if (before == null || before[0] != total[0] || before[1] != total[1]) {
                place = i + 1;
            }
            results.put(new JSONObject().put("RacerName", names.get(keys.get(order.get(i)))).put("Points", total[1])
                    .put("Place", place).put("NumCompleted", (int) total[2])
                    .put("Difference", total[1] - totals.get(order.get(0))[1]));
        }
        JSONObject set = new JSONObject().put("Distance", distance).put("Results", results);
        if (category != null) {
            set.put("Category", category);
        }
        return set;
    }

    private static String dotNetDate(long time) {
        return "/Date(" + time + ")/";
    }

    // ---------------------------------------------------------------- GPS courses and locations

    /**
     * The course of a tracked race: its lap count, and course and check points where the data
     * file or the organizer's race header gives them (a "Course" object); the app itself never
     * uploads a course.
     */
    private JSONObject course(Map<String, String> query) throws Refusal, JSONException {
        optionalAccount(query);
        JSONObject race = findRace(toInt(query.get("raceid"), 0));
        JSONObject course = race.has("Course") ? race.optJSONObject("Course") : race.getJSONObject("Header").optJSONObject("Course");
        JSONObject reply = new JSONObject();
        reply.put("LapCount", race.getJSONObject("Header").optInt("Laps", 1));
        reply.put("CoursePoints", course != null && course.has("CoursePoints") ? course.get("CoursePoints") : new JSONArray());
        reply.put("CheckPoints", course != null && course.has("CheckPoints") ? course.get("CheckPoints") : new JSONArray());
        return reply;
    }

    /**
     * Stores a racer's GPS locations (RaceId, RacerId = the user id, WsRacerId). A racer missing
     * from the race is added for that user; a finish location (Type 4) finishes the racer with
     * its race time.
     */
    private JSONObject location(JSONObject body) throws Refusal, JSONException {
        JSONObject race = findRace(body.optInt("RaceId"));
        JSONObject racers = race.getJSONObject("Racers");
        int userId = body.optInt("RacerId");
        JSONObject racer = racers.optJSONObject(String.valueOf(body.optInt("WsRacerId")));
        for (Iterator<String> it = racers.keys(); racer == null && it.hasNext(); ) {
            JSONObject candidate = racers.getJSONObject(it.next());
            if (userId != 0 && candidate.optInt("UserId") == userId) {
                racer = candidate;
            }
        }
        if (racer == null) {
            racer = new JSONObject();
            racer.put("RacerId", next("Racer"));
            racer.put("UserId", userId);
            racer.put("Name", nameOf(userId));
            for (String name : new String[] {"Bib", "IntervalTime", "Finished", "DNS", "DNF", "DSQ", "RaceTime"}) {
                racer.put(name, 0);
            }
            racers.put(String.valueOf(racer.getInt("RacerId")), racer);
        }
        JSONArray stored = racer.optJSONArray("Locations");
        if (stored == null) {
            stored = new JSONArray();
            racer.put("Locations", stored);
        }
        JSONArray locations = body.optJSONArray("Locations");
        for (int i = 0; locations != null && i < locations.length(); i++) {
            JSONObject location = locations.getJSONObject(i);
            stored.put(location);
            if (location.optInt("Type") == 4) {
                racer.put("Finished", 1);
                racer.put("RaceTime", location.optLong("RaceTime") / 1000.0);
            }
        }
        bump(race);
        return new JSONObject().put("Status", 0).put("ResultId", race.getInt("RaceId")).put("WsRacerId", racer.getInt("RacerId"));
    }

    private String nameOf(int userId) throws JSONException {
        JSONObject accounts = accounts();
        for (Iterator<String> it = accounts.keys(); it.hasNext(); ) {
            JSONObject account = accounts.getJSONObject(it.next());
            if (account.getInt("UserId") == userId) {
                return (account.optString("FirstName") + " " + account.optString("LastName")).trim();
            }
        }
        return "";
    }

    // ---------------------------------------------------------------- bib-order data, racer search

    /**
     * RequestCode 1 stores PartialData entries under the race Guid (a later entry with the same
     * Sequence replaces the earlier), 2 returns those from FirstSequence to LastSequence, 3
     * confirms (removes) those up to LastSequence.
     */
    private JSONObject orderData(Map<String, String> query, JSONObject body) throws Refusal, JSONException {
        optionalAccount(query);
        int code = body.optInt("RequestCode");
        String guid = body.optString("Guid").toLowerCase(Locale.ROOT);
        JSONObject all = db.getJSONObject("OrderData");
        JSONObject entries = all.optJSONObject(guid);
        if (entries == null) {
            entries = new JSONObject();
            all.put(guid, entries);
        }
        JSONObject reply = new JSONObject().put("RequestCode", code).put("Status", 0).put("Guid", guid);
        if (code == 1) {
            JSONArray data = body.optJSONArray("PartialData");
            for (int i = 0; data != null && i < data.length(); i++) {
                JSONObject entry = partialEntry(data.getJSONObject(i), next("PR"));
                entries.put(String.valueOf(entry.getInt("Sequence")), entry);
            }
            reply.put("Count", data == null ? 0 : data.length());
        } else if (code == 2) {
            int first = body.optInt("FirstSequence");
            int last = body.optInt("LastSequence");
            JSONArray data = new JSONArray();
            for (JSONObject entry : sorted(entries)) {
                int sequence = entry.getInt("Sequence");
                if (sequence >= first && sequence <= last) {
                    data.put(entry);
                }
            }
            reply.put("Count", data.length()).put("PartialData", data);
        } else if (code == 3) {
            int last = body.optInt("LastSequence");
            for (JSONObject entry : sorted(entries)) {
                if (entry.getInt("Sequence") <= last) {
                    entries.remove(String.valueOf(entry.getInt("Sequence")));
                }
            }
            changed = true;
        }
        return reply;
    }

    /**
     * A PartialData entry with every key the app's tap list parser requires. Timing-relay
     * entries and stored order data share it.
     */
    static JSONObject partialEntry(JSONObject in, int prId) throws JSONException {
        JSONObject entry = new JSONObject(in.toString());
        entry.put("PRId", prId);
        entry.put("Sequence", in.optInt("Sequence"));
        entry.put("BibNumber", in.optInt("BibNumber"));
        entry.put("FinishTime", in.optDouble("FinishTime", 0));
        entry.put("RaceTime", in.optDouble("RaceTime", 0));
        entry.put("BibTBD", in.optInt("BibTBD"));
        entry.put("UnknownBib", in.optInt("UnknownBib"));
        return entry;
    }

    /**
     * Racers of RaceId whose ColumnName has one of the '|'-separated ColumnValue values; the
     * column "Completed" is the racer's state (DNS, DSQ, DNF, YES, NO). LastRacerId is the race's
     * highest racer id.
     */
    private JSONObject searchRacers(JSONObject body) throws Refusal, JSONException {
        String email = body.optString("EmailAddress");
        if (!email.isEmpty()) {
            signInEncrypted(email, body.optString("Password", null));
        }
        JSONObject race = findRace(body.optInt("RaceId"));
        boolean relay = race.getJSONObject("Header").optInt("Relay") != 0;
        String column = body.optString("ColumnName");
        List<String> values = List.of(body.optString("ColumnValue").toUpperCase(Locale.ROOT).split("\\|"));
        JSONArray found = new JSONArray();
        int lastRacerId = 0;
        for (JSONObject racer : sorted(race.getJSONObject("Racers"))) {
            int racerId = racer.getInt("RacerId");
            lastRacerId = Math.max(lastRacerId, racerId);
            String completed = racer.optInt("DNS") != 0 ? "DNS" : racer.optInt("DSQ") != 0 ? "DSQ"
                    : racer.optInt("DNF") != 0 ? "DNF" : racer.optInt("Finished") != 0 ? "YES" : "NO";
            String value = "Completed".equals(column) ? completed : racer.optString(column);
            if (values.contains(value.toUpperCase(Locale.ROOT))) {
                JSONObject entry = new JSONObject();
                entry.put("RacerId", racerId);
                entry.put("TeamId", relay ? racerId : racer.optInt("TeamId"));
                entry.put("Name", racer.optString("Name"));
                entry.put("BibNumber", racer.optInt("Bib"));
                entry.put("Completed", completed);
                entry.put("CompletedLaps", racer.optInt("CompletedLaps"));
                found.put(entry);
            }
        }
        return new JSONObject().put("Count", found.length()).put("Racers", found).put("LastRacerId", lastRacerId);
    }

    // ---------------------------------------------------------------- feedback

    private JSONObject feedback(String listName, String idName, String replyKey, JSONObject body) throws JSONException {
        int id = next(idName);
        db.getJSONObject(listName).put(String.valueOf(id), body);
        return new JSONObject().put(replyKey, id);
    }

    // ---------------------------------------------------------------- times

    private static SimpleDateFormat format(String pattern, TimeZone zone) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(zone);
        return format;
    }

    /** The app's ISO upload form, "yyyy-MM-dd'T'HH:mm:ss Z"; -1 if unreadable. */
    private static long isoTime(String text) {
        try {
            return format("yyyy-MM-dd'T'HH:mm:ss Z", TimeZone.getTimeZone("UTC")).parse(text).getTime();
        } catch (ParseException e) {
            return -1;
        }
    }

    /** Read by the app as a zoned time ("MM/dd/yyyy hh:mm:ss a Z"). */
    private static String usZoned(long time) {
        return format("MM/dd/yyyy hh:mm:ss a Z", TimeZone.getTimeZone("UTC")).format(new Date(time));
    }

    /** Read by the app without a zone, in its own default zone. */
    private static String usDate(long time) {
        return format("MM/dd/yyyy hh:mm:ss a", TimeZone.getDefault()).format(new Date(time));
    }

    private static String isoWithMs(long time) {
        return format("yyyy-MM-dd'T'HH:mm:ss.SSSZ", TimeZone.getTimeZone("UTC")).format(new Date(time));
    }

    private static void zoned(JSONObject object, String name) throws JSONException {
        if (object.has(name)) {
            long time = isoTime(object.getString(name));
            if (time < 0) {
                object.remove(name);
            } else {
                object.put(name, usZoned(time));
            }
        }
    }

    /**
     * The race start (RaceStartTime) if the race has one, else its StartTime, with the
     * millisecond fractions; the current time for a header with neither.
     */
    private static long startOf(JSONObject header) {
        for (String name : new String[] {"RaceStartTime", "StartTime"}) {
            long time = isoTime(header.optString(name));
            if (time >= 0) {
                return time + header.optLong(name + "Fractions");
            }
        }
        return System.currentTimeMillis();
    }

    private static int toInt(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }
}
