/*
 * What the strategy edit form of a third-party app receives (as JSON): the app, the chosen
 * strategy type, code and record id, and whether the strategy is new to the app.
 */
package kd.bos.openapi.form.plugin.thirdapp.entity;

public class ThirdAppEditDto {
    private Long id;
    private String strategyType;
    private String strategyCode;
    private Long strategyId;
    private String isNew;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getStrategyType() {
        return strategyType;
    }

    public void setStrategyType(String strategyType) {
        this.strategyType = strategyType;
    }

    public String getStrategyCode() {
        return strategyCode;
    }

    public void setStrategyCode(String strategyCode) {
        this.strategyCode = strategyCode;
    }

    public Long getStrategyId() {
        return strategyId;
    }

    public void setStrategyId(Long strategyId) {
        this.strategyId = strategyId;
    }

    public String getIsNew() {
        return isNew;
    }

    public void setIsNew(String isNew) {
        this.isNew = isNew;
    }
}
