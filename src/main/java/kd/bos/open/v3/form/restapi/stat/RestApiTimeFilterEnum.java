/*
 * Maps the board's time-mode names to the codes passed to the API log list.
 */
package kd.bos.open.v3.form.restapi.stat;

public enum RestApiTimeFilterEnum {
    TODAY("today","13"),THIS_WEEK("this_week","10"),THIS_MONTH("this_month","63"),LAST_30_DAYS("last_30_days","51"),CUSTOM("custom","51");

    private String name;
    private String value;
    RestApiTimeFilterEnum(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /**
     * A null or unknown name falls back to the LAST_30_DAYS code, which is the same code CUSTOM
     * carries, so callers never get null.
     */
    public static String getValueByName(String name){
        for (RestApiTimeFilterEnum enumConstant : RestApiTimeFilterEnum.values()) {
            if (enumConstant.getName().equals(name)) {
                return enumConstant.getValue();
            }
        }
        return RestApiTimeFilterEnum.LAST_30_DAYS.value;
    }

}
