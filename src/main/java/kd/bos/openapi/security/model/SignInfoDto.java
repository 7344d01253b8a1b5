/*
 * What a request signature covers: the body, the timestamp and nonce sent in the headers, and the
 * authentication type.
 */
package kd.bos.openapi.security.model;

public class SignInfoDto {
    private String content;
    private String dateTime;
    private String signatureNonce;
    private String authType;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public String getSignatureNonce() {
        return signatureNonce;
    }

    public void setSignatureNonce(String signatureNonce) {
        this.signatureNonce = signatureNonce;
    }

    public String getAuthType() {
        return authType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }
}
