/*
 * This environment's registration as a client of the resource cloud: the client's code, the
 * key that requests are signed with, its secret and the cloud-side account it targets.
 */
package kd.bos.open.res.model;

public class ThirdAppApplyDto {
    private String thirdcode;
    private String publickey;
    private String secretKey;
    private String targetaccountid;

    public String getThirdcode() {
        return thirdcode;
    }

    public void setThirdcode(String thirdcode) {
        this.thirdcode = thirdcode;
    }

    public String getPublickey() {
        return publickey;
    }

    public void setPublickey(String publickey) {
        this.publickey = publickey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getTargetaccountid() {
        return targetaccountid;
    }

    public void setTargetaccountid(String targetaccountid) {
        this.targetaccountid = targetaccountid;
    }

    @Override
    public String toString() {
        // the key and secret stay out of logs
        return "ThirdAppApplyDto{thirdcode=" + thirdcode + ", targetaccountid=" + targetaccountid + "}";
    }
}
