/*
 * Hands the rate-limit strategies (openapi_limit_strategy) to the platform's flow control as
 * rules: one per resource of a strategy's rows (limitentryentity.resource and
 * limitentryentity_rest.rest_resource), with the strategy's count, its statistics interval and
 * the limit app of the row (or of the strategy; "default" when none). A rule with count 0 lifts
 * the limit of its resource.
 */
package kd.bos.openapi.base.limit;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.eye.api.armor.vo.FlowRuleVo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public final class LimitFlowRuleConfigUtil {

    private static final String ENTITY = "openapi_limit_strategy";

    private LimitFlowRuleConfigUtil() {
    }

    /**
     * After a strategy was saved: pushes its current rules, and lifts the limit of each resource
     * that the snapshot before the save ("id@resource,...") held and the strategy no longer does.
     */
    public static void updateFlowRule(String limitResId, String changeBefore) {
        List<FlowRuleVo> rules = rulesOf(new QFilter("id", "=", Long.valueOf(limitResId)));
        Set<String> current = new HashSet<>();
        rules.forEach(rule -> current.add(rule.getResource()));
        if (changeBefore != null && !changeBefore.isEmpty()) {
            for (String item : changeBefore.split(",")) {
                String resource = item.substring(item.indexOf('@') + 1);
                if (!resource.isEmpty() && current.add(resource)) {
                    rules.add(rule(resource, 0, 0, null));
                }
            }
        }
        batchUpdateFlowRuleNew(rules);
    }

    public static void batchUpdateFlowRuleNew(List<FlowRuleVo> rules) {
        if (rules != null && !rules.isEmpty()) {
            FlowRuleVo.updateRules(rules);
        }
    }

    /** Pushes the rules of every strategy. */
    public static void syncFlowRuleVo() {
        batchUpdateFlowRuleNew(rulesOf(null));
    }

    /** The rules of the strategies that the filter (null: all) selects. */
    private static List<FlowRuleVo> rulesOf(QFilter filter) {
        Object[] ids = QueryServiceHelper.query(ENTITY, "id", filter == null ? new QFilter[0] : new QFilter[]{filter})
                .stream().map(row -> row.get("id")).toArray();
        List<FlowRuleVo> rules = new ArrayList<>();
        for (DynamicObject strategy : BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(ENTITY))) {
            rules.addAll(rules(strategy));
        }
        return rules;
    }

    private static List<FlowRuleVo> rules(DynamicObject strategy) {
        List<FlowRuleVo> rules = new ArrayList<>();
        double count = strategy.getBigDecimal("count") == null ? 0 : strategy.getBigDecimal("count").doubleValue();
        int interval = strategy.getInt("statinterval");
        for (DynamicObject row : strategy.getDynamicObjectCollection("limitentryentity")) {
            rules.add(rule(row.getString("resource"), count, interval, text(row, strategy, "limitapp")));
        }
        for (DynamicObject row : strategy.getDynamicObjectCollection("limitentryentity_rest")) {
            rules.add(rule(row.getString("rest_resource"), count, interval, text(row, strategy, "rest_limitapp")));
        }
        rules.removeIf(rule -> rule.getResource() == null || rule.getResource().isEmpty());
        return rules;
    }

    /** The row's value of the key, else the strategy's, else null. */
    private static String text(DynamicObject row, DynamicObject strategy, String key) {
        if (row.getDataEntityType().getProperties().containsKey(key)) {
            return row.getString(key);
        }
        return strategy.getDataEntityType().getProperties().containsKey(key) ? strategy.getString(key) : null;
    }

    private static FlowRuleVo rule(String resource, double count, int interval, String limitApp) {
        FlowRuleVo rule = new FlowRuleVo();
        rule.setResource(resource);
        rule.setCount(count);
        rule.setStatIntervalInSec(interval);
        rule.setLimitApp(limitApp == null || limitApp.isEmpty() ? "default" : limitApp);
        return rule;
    }
}
