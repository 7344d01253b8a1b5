/* Jobs I6, I7: the REST API call statistics board and its drill into the call log; its date rules. */
package kd.bos.open.v3.form.restapi.stat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Launcher;
import kd.bos.host.Scripts;

class RestApiStatBoardPluginTest {

    /**
     * The output of step i alone, as text; see the same helper in the import test.
     */
    private static String step(List<Map<String, Object>> out, int i) {
        return Scripts.text(out.subList(i, i + 1));
    }

    /**
     * The I7 script (board rows and call log) with other steps (null: its own), and extra stat rows; its
     * dates move by days (TO_TODAY: 2026-11-10 is today, as the call log lists the last 30 days).
     */
    private static List<Map<String, Object>> play(long days, String steps, String... statRows) {
        try (InputStream in = RestApiStatBoardPluginTest.class.getResourceAsStream("/scripts/I7-stat-drill-log.json")) {
            // With the "\\A" delimiter, next() reads the whole stream as one token, and the dates
            // are shifted in the raw text before parsing, so rows and steps move together.
            JSONObject s = JSON.parseObject(shift(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next(), days));
            // Extra stat rows are appended to the t_open_rest_api_stat_sum table of the script.
            for (String r : statRows) {
                s.getJSONObject("rows").getJSONArray("t_open_rest_api_stat_sum").add(JSON.parseObject(r));
            }
            if (steps != null) {
                // The replacement steps are shifted by the same number of days, so dates typed in
                // the steps stay in line with the rows.
                s.put("steps", JSONArray.parseArray(shift(steps, days)));
            }
            // The launcher plays the edited script and returns one map per step, with the form's
            // opening first.
            return Launcher.play(s.toJSONString());
        } catch (java.io.IOException e) {
            // The checked IOException is wrapped unchecked so that the test methods need no throws
            // clause.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Days from the script's fixed reference day to the real current day; adding this number to
     * every date keeps the rolling window of the call log over the same rows on any run date.
     */
    private static final long TO_TODAY = java.time.temporal.ChronoUnit.DAYS.between(LocalDate.of(2026, 11, 10), LocalDate.now());

    /**
     * Replaces each yyyy-MM-dd match with that date plus the given days, and appendTail keeps the
     * rest of the text; LocalDate does the adding, so a month end rolls into the next month, and
     * any match that is not a valid date makes parse throw.
     */
    private static String shift(String text, long days) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\d{4}-\\d{2}-\\d{2}").matcher(text);
        // The two Matcher append methods used below take a StringBuffer.
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // An ISO date contains no $ or backslash, so appendReplacement copies it literally.
            m.appendReplacement(sb, LocalDate.parse(m.group()).plusDays(days).toString());
        }
        return m.appendTail(sb).toString();
    }

    @Test
    void boardShowsTotalsTrendAndRankings() {
        List<Map<String, Object>> o = Scripts.play("I6-stat-board.json");
        // Querying without dates asks for both the start and the end date.
        assertTrue(step(o, 2).contains("请选择开始日期和结束日期"));
        // A range longer than a month is refused.
        assertTrue(step(o, 5).contains("日期范围跨度过大，不能超过一个月"));
        String q = step(o, 8);
        // The totals read 30 calls, of which 28 succeeded and 2 failed, with 1 client error.
        assertTrue(q.contains("\"total_count\":30,\"success_count\":28,\"fail_count\":2,\"client_error_count\":1"), q);
        // There is one trend value per point: the count series holds 10 and 20, and the second
        // series holds 100 and 50 at the same positions.
        assertTrue(q.contains("\"data\":[0,10,0,0,20,0,0,0,0,0]") && q.contains("\"data\":[0,100,0,0,50,0,0,0,0,0]"), q);
        // The count ranking holds 26 for its top row and is sorted on count_entry_total_count with
        // sort code 2.
        assertTrue(step(o, 9).contains("\"count_entry_total_count\":26") && step(o, 9).contains("\"rowSort\":\"count_entry_total_count:2\""));
        assertTrue(step(o, 10).contains("\"fail_entry_fail_rate\":0.25"));
        assertTrue(step(o, 11).contains("\"cost_entry_avg_cost\":61"));
        // the cleared filters (the API and app choices emptied) query again
        assertTrue(step(o, 13).contains("\"total_count\":0,"), step(o, 13));
    }

    @Test
    void drillOpensTheCallLogWithTheBoardFilters() {
        // Plays the script's own steps with its dates moved onto the current day.
        List<Map<String, Object>> o = play(TO_TODAY, null);
        String fail = step(o, 5);
        assertTrue(fail.contains("\"billFormId\":\"open_rest_api_log_new\"") && fail.contains("\"id\":8002") && fail.contains("\"id\":8003"), fail);
        // The failure drill lists only calls 8002 and 8003.
        assertFalse(fail.contains("\"id\":8001") || fail.contains("\"id\":8004"), fail);
        String server = step(o, 6);
        // The server drill narrows the list to 8003 alone.
        assertTrue(server.contains("\"id\":8003") && !server.contains("\"id\":8002"), server);
        String api = step(o, 8);
        // Drilling by API keeps 8003 and drops both 8002 and 8004.
        assertTrue(api.contains("\"id\":8003") && !api.contains("\"id\":8004") && !api.contains("\"id\":8002"), api);
    }

    @Test
    void customRangeUpTo31DaysAndOneDayDrillCoversThatDay() {
        // The output starts with the form's opening, so step k of this array is read at index k+1:
        // the first query is at 4, the over-long range at 6, the one-day drill at 11 and the
        // widened drill at 14.
        List<Map<String, Object>> o = play(TO_TODAY, "[{\"set\":\"invoke_time\",\"value\":\"custom\"},"
                + "{\"set\":\"startdate\",\"value\":\"2026-10-01\"},{\"set\":\"enddate\",\"value\":\"2026-11-01\"},{\"op\":\"query\"},"
                + "{\"set\":\"enddate\",\"value\":\"2026-11-02\"},{\"op\":\"query\"},{\"op\":\"query\"},"
                + "{\"fire\":\"fireTabSelect\",\"control\":\"tabap\",\"args\":[\"total_count_rank_tap\"]},"
                + "{\"set\":\"startdate\",\"value\":\"2026-11-02\"},{\"set\":\"enddate\",\"value\":\"2026-11-02\"},"
                + "{\"click\":\"total_count_flex\"},"
                + "{\"close\":\"\"},{\"set\":\"startdate\",\"value\":\"2026-11-01\"},{\"click\":\"total_count_flex\"}]");
        // A 31-day span, counted as days between the start and end date, gives 99 calls and no
        // tip.
        assertTrue(step(o, 4).contains("\"total_count\":99") && !step(o, 4).contains("\"kind\":\"tip\""), step(o, 4));
        // Moving the end date one day later makes 32 days, which is refused.
        assertTrue(step(o, 6).contains("日期范围跨度过大"));
        // the end date was cleared: the next query asks for both dates, a tab switch builds nothing
        assertTrue(step(o, 7).contains("请选择开始日期和结束日期"));
        // The tab switch after the refusal builds no ranking rows.
        assertTrue(step(o, 8).contains("请选择开始日期和结束日期") && !step(o, 8).contains("count_entry_total_count"));
        String day = step(o, 11);
        // A one-day range covers the whole of that day: 8001 and 8003 are in and 8004 is out.
        assertTrue(day.contains("\"id\":8001") && day.contains("\"id\":8003") && !day.contains("\"id\":8004"), day);
        // a range of two days takes in the whole end day
        String days = step(o, 14);
        assertTrue(days.contains("\"id\":8001") && days.contains("\"id\":8003"), days);
    }

    @Test
    void trendSumsTheHourRowsOfOneDay() {
        // With a shift of 0 the script's dates stay as written, and the two extra rows use the
        // real current day.
        String today = LocalDate.now().toString();
        // Two hour_detail rows of API 7001 on the same day: 3+4 gives 7 calls, 3+2 gives 5
        // successes and so 2 failures, and 30+40 gives 70 in cost.
        List<Map<String, Object>> o = play(0, "[{\"set\":\"rest_api\",\"value\":[7001]},{\"op\":\"query\"}]",
                "{\"fid\":1,\"ftype\":\"hour_detail\",\"ftime\":\"" + today + " 00:01:00\",\"frest_api\":7001,\"ftotal_count\":3,\"fsuccess_count\":3,\"ftotal_cost\":30}",
                "{\"fid\":2,\"ftype\":\"hour_detail\",\"ftime\":\"" + today + " 00:02:00\",\"frest_api\":7001,\"ftotal_count\":4,\"fsuccess_count\":2,\"ftotal_cost\":40}");
        String q = step(o, 2);
        assertTrue(q.contains("\"total_count\":7,\"success_count\":5,\"fail_count\":2"), q);
        // Each series ends on the day's value: 7 calls, 2 failures, and 10, which is the summed
        // cost of 70 divided by the 7 calls.
        assertTrue(q.contains(",7],\"color\":\"#2386EE\"") && q.contains(",2],\"color\":\"#D9001B\"")
                && q.contains(",10],\"color\":\"#66CC83\""), q);
    }
}
