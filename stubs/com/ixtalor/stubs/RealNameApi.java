package com.ixtalor.stubs;

import org.json.JSONObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The stand-in's real-name verification and anti-addiction, not the real service: it checks a name
 * and id card (getUserPi), tells whether an account's play time is used up (getUserIndulgeNew) and
 * records the online/offline reports (real_report). The real name and id card live on the users
 * of {@link AccountApi}; the time played, the limits and the game's real-name settings are set by a
 * test. Adults have no limit; visitors (no id card) and minors have one.
 */
public final class RealNameApi {

    /** One real_report the stand-in accepted. */
    public static final class Report {
        public final String token;
        public final String pi;
        /** 1 online, 0 offline. */
        public final int state;

        Report(String token, String pi, int state) {
            this.token = token;
            this.pi = pi;
            this.state = state;
        }
    }


    private boolean realNameRequired;
    private boolean reportRequired;
    private int visitorLimitMinutes = 60;
    private int minorLimitMinutes = 90;
    private final Map<Integer, Integer> minutesPlayed = new HashMap<>();
    private final Map<Integer, String> pis = new HashMap<>();
    private final List<Report> reports = new ArrayList<>();

    RealNameApi(StubServer server) {
        server.onUser("getUserPi", this::getUserPi);
        server.onUser("getUserIndulgeNew", (user, params) ->
                StubServer.ok(new JSONObject().put("code", limitReached(user) ? 1 : 0)));
        server.onUser("real_report", this::realReport);
    }

    /** This area of the given server, for a test. */
    public static RealNameApi of(StubServer server) {
        return server.area(RealNameApi.class);
    }

    /** Whether a player without a real name must give one at login (id_card_status). */
    public synchronized RealNameApi setRealNameRequired(boolean required) {
        realNameRequired = required;
        return this;
    }

    /** Whether the SDK reports the player online and offline (real_report). */
    public synchronized RealNameApi setReportRequired(boolean required) {
        reportRequired = required;
        return this;
    }

    public synchronized RealNameApi setVisitorLimitMinutes(int minutes) {
        visitorLimitMinutes = minutes;
        return this;
    }

    public synchronized RealNameApi setMinorLimitMinutes(int minutes) {
        minorLimitMinutes = minutes;
        return this;
    }

    /** The minutes this user has played today. */
    public synchronized RealNameApi setMinutesPlayed(AccountApi.User user, int minutes) {
        minutesPlayed.put(user.id, minutes);
        return this;
    }

    /** The reports accepted so far, oldest first. */
    public synchronized List<Report> reports() {
        return new ArrayList<>(reports);
    }

    /**
     * The account's real-name settings as newRealname_find answers them (RealNameConfig.format):
     * the stored identity, is_report (0 = report, as the SDK reads it), id_card_status, visitors,
     * visitor_time_out (the play time is used up) and type.
     */
    public synchronized JSONObject config(AccountApi.User user) throws Exception {
        return new JSONObject()
                .put("pi", user.idcard.isEmpty() ? "" : pi(user))
                .put("idcard", user.idcard)
                .put("realname", user.realname)
                .put("is_report", reportRequired ? 0 : 1)
                .put("id_card_status", realNameRequired ? 1 : 0)
                .put("visitors", 1)
                .put("visitor_time_out", limitReached(user) ? 1 : 0)
                .put("type", 1);
    }

    /** True when the user is a visitor or a minor who has played the whole allowance. */
    private synchronized boolean limitReached(AccountApi.User user) {
        int played = minutesPlayed.getOrDefault(user.id, 0);
        if (user.idcard.isEmpty()) {
            return played >= visitorLimitMinutes;
        }
        return isMinor(user.idcard) && played >= minorLimitMinutes;
    }

    private synchronized String getUserPi(AccountApi.User user, Map<String, String> params) throws Exception {
        String name = params.getOrDefault("realname", "");
        String idCard = params.getOrDefault("idcard", "").toUpperCase();
        if (name.length() < 2 || !validIdCard(idCard)) {
            return StubServer.fail(0, "姓名与身份证号码不一致，认证失败");
        }
        user.realname = name;
        user.idcard = idCard;
        return StubServer.ok("认证成功", new JSONObject().put("real_status", 1).put("pi", pi(user)));
    }

    /** The id the real-name system gives a verified player. */
    private String pi(AccountApi.User user) {
        return pis.computeIfAbsent(user.id, id -> UUID.randomUUID().toString().replace("-", ""));
    }

    private synchronized String realReport(AccountApi.User user, Map<String, String> params) throws Exception {
        int state = "1".equals(params.get("bt")) ? 1 : 0;
        reports.add(new Report(params.get("token"), params.getOrDefault("pi", ""), state));
        // data_code 1 asks the SDK to report again later: while the player is online.
        return StubServer.ok(new JSONObject().put("data_code", state));
    }

    /** An 18-digit id card with a real birth date and a right check character (GB 11643). */
    static boolean validIdCard(String idCard) {
        if (!idCard.matches("\\d{17}[0-9X]") || birthDate(idCard) == null) {
            return false;
        }
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (idCard.charAt(i) - '0') * weights[i];
        }
        return idCard.charAt(17) == "10X98765432".charAt(sum % 11);
    }

    private static boolean isMinor(String idCard) {
        LocalDate birth = birthDate(idCard);
        return birth != null && birth.plusYears(18).isAfter(LocalDate.now());
    }

    private static LocalDate birthDate(String idCard) {
        try {
            return LocalDate.parse(idCard.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
        } catch (DateTimeParseException | IndexOutOfBoundsException e) {
            return null;
        }
    }
}
