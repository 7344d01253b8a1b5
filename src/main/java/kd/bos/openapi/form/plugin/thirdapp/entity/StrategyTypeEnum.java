/*
 * Kinds of access strategy of a third-party app: the stored type code of access_strategy_type
 * and the key of the toolbar button that filters the strategy list by that kind.
 */
package kd.bos.openapi.form.plugin.thirdapp.entity;

public enum StrategyTypeEnum {
    AUTH("1", "btauthstrategy"),
    ACCESSCONTROL("2", "btaccessstrategy"),
    ENCRYPT("3", "btencryptstrategy");

    private final String type;
    private final String name;

    StrategyTypeEnum(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }
}
