/* Stand-in for the form platform: the root organisation that system parameters belong to. */
package kd.bos.param;

public class ParameterOrgUtils {
    public static long getParamRootOrgId() {
        return 100000L;
    }
}
