/* Stand-in for the integration platform: the outcome of checking the test password. */
package kd.isc.iscb.formplugin.safety;

public enum ValidResult {
    match("%s"), not_match("测试密码错误，已错误 %s 次。"), password_isnull("请填写“测试密码”。"),
    check_failed("未配置测试密码，无法校验。"), password_unencrypted("测试密码未加密保存，请重新配置。"),
    locked("测试密码错误已达 %s 次，已锁定。");

    private final String tips;

    ValidResult(String tips) {
        this.tips = tips;
    }

    public String getTips(String arg) {
        return String.format(tips, arg);
    }
}
