/*
 * A third-party app as the third-app service reads and writes it. A field left null is not
 * written on update. accessToken is the app's secret in plain text; it is stored salted.
 */
package kd.bos.openapi.thirdapp;

/**
 * Every field is a wrapper type, so null can stand for "not given". findThirdApp fills only the
 * number, the name, the status and the enable, allowallapi and allowip flags.
 */
public class ThirdAppDto {
    /**
     * The update key. updateThirdApp rewrites every app with this number, so it must be set for an
     * update; findThirdApp filters on it only when it is non-null.
     */
    private String number;
    private String name;
    /**
     * findThirdApp never fills this. A DTO that was read, changed and passed back to update
     * therefore leaves the stored secret as it is.
     */
    private String accessToken;
    private String status;
    /**
     * On a DTO from findThirdApp, null means the entity does not declare the flag.
     */
    private Boolean enable;
    private Boolean allowallapi;
    private Boolean allowip;
    /**
     * This flag and the next three auth and encryption flags are written but never read back by
     * findThirdApp.
     */
    private Boolean signAuthEnable;
    private Boolean basicAuthEnable;
    private Boolean jwtAuthEnable;
    private Boolean digestAuthEnable;
    private Boolean encryptAllApi;
    /**
     * Creator and modifier are bos_user ids; the user record is loaded and stored in the field.
     * Only createThirdApp uses creator.
     */
    private Long creator;
    private Long modifier;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Boolean getEnable() {
        return enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    public Boolean getAllowallapi() {
        return allowallapi;
    }

    public void setAllowallapi(Boolean allowallapi) {
        this.allowallapi = allowallapi;
    }

    public Boolean getAllowip() {
        return allowip;
    }

    public void setAllowip(Boolean allowip) {
        this.allowip = allowip;
    }

    public Boolean getSignAuthEnable() {
        return signAuthEnable;
    }

    public void setSignAuthEnable(Boolean signAuthEnable) {
        this.signAuthEnable = signAuthEnable;
    }

    public Boolean getBasicAuthEnable() {
        return basicAuthEnable;
    }

    public void setBasicAuthEnable(Boolean basicAuthEnable) {
        this.basicAuthEnable = basicAuthEnable;
    }

    public Boolean getJwtAuthEnable() {
        return jwtAuthEnable;
    }

    public void setJwtAuthEnable(Boolean jwtAuthEnable) {
        this.jwtAuthEnable = jwtAuthEnable;
    }

    public Boolean getDigestAuthEnable() {
        return digestAuthEnable;
    }

    public void setDigestAuthEnable(Boolean digestAuthEnable) {
        this.digestAuthEnable = digestAuthEnable;
    }

    public Boolean getEncryptAllApi() {
        return encryptAllApi;
    }

    public void setEncryptAllApi(Boolean encryptAllApi) {
        this.encryptAllApi = encryptAllApi;
    }

    public Long getCreator() {
        return creator;
    }

    public void setCreator(Long creator) {
        this.creator = creator;
    }

    public Long getModifier() {
        return modifier;
    }

    public void setModifier(Long modifier) {
        this.modifier = modifier;
    }
}
