// Stand-in for the SIT base platform's SITMServiceUtils: calls the stand-in calculation service in-process.
package kd.sit.sitbp.common.util;

import java.util.Map;

import kd.sit.sitcs.mservice.SocInsuranceCalService;

public final class SITMServiceUtils {

    private SITMServiceUtils() {
    }

    public static Object invokeSITService(String app, String service, String method, Object[] args) {
        return invoke(app, service, method, args);
    }

    public static Object invokeSWCService(String app, String service, String method, Object[] args) {
        return invoke(app, service, method, args);
    }

    @SuppressWarnings("unchecked")
    private static Object invoke(String app, String service, String method, Object[] args) {
        // Only these two sitcs methods are served in this stub; any other app, service or method
        // throws IllegalArgumentException.
        if ("sitcs".equals(app) && "SocInsuranceCalService".equals(service)) {
            if ("baseCalService".equals(method)) {
                return SocInsuranceCalService.baseCalService((Map<String, Object>) args[0]);
            }
            if ("calSocialInsuranceService".equals(method)) {
                return SocInsuranceCalService.calSocialInsuranceService((Map<String, Object>) args[0]);
            }
        }
        throw new IllegalArgumentException("unknown service: " + app + "/" + service + "." + method);
    }
}
