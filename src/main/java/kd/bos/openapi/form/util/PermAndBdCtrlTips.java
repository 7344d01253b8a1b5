/*
 * Shows a modal security tip form once per user and account per day, and only while the
 * permandbdctrl system parameter is true. showConfirm checks the parameter and a distributed cache
 * flag. putCache sets that flag until the end of the day, so the form stays hidden until the next
 * day.
 */
package kd.bos.openapi.form.util;

import java.time.Duration;
import java.time.LocalTime;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;

/**
 * Security tip shown once a day when permission and base data control is enabled.
 */
public class PermAndBdCtrlTips {
    private static final String region = "OPENAPI_PERM_AND_BD_CTRL_TIPS";
    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache(region);

    /**
     * Shows the tip unless it was already confirmed today.
     *
     * @param view
     */
    public static void showConfirm(IFormView view) {
        if (!isPermAndBdCtrl()) {
            return;
        }
        if (hasCache()) {
            return;
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("openapi_perm_tips");
        showParameter.setCaption(ResManager.loadKDString("安全提示", "PermAndBdCtrlTips_0", "bos-open-formplugin",
                new Object[0]));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(showParameter);
    }

    private static boolean hasCache() {
        // Any stored value counts; only the presence of the key matters.
        return cache.get(getKey()) != null;
    }

    /**
     * Marks the tip as confirmed until the end of the day.
     */
    public static void putCache() {
        // Whole minutes left in the day: at 23:00 it is 59. At 23:59:30 it is 0, which Math.max
        // raises to 1 so the timeout is never zero.
        int timeout = (int) Duration.between(LocalTime.now(), LocalTime.MAX).toMinutes();
        cache.put(getKey(), "1", Math.max(timeout, 1), TimeUnit.MINUTES);
    }

    /**
     * Cache key per account and user.
     */
    private static String getKey() {
        // Joining the account id and user id keeps the flag separate for each user in each
        // account.
        return region.concat("_")
                .concat(RequestContext.get().getAccountId())
                .concat("_")
                .concat(String.valueOf(RequestContext.get().getCurrUserId()));
    }

    private static boolean isPermAndBdCtrl() {
        String value = OpenApiDataServiceFactory.getOpenApiDataService()
                .getSysParameter("permandbdctrl", "false");
        // Only the exact string true enables the tip; false is passed as the default when the
        // parameter is unset.
        return "true".equals(value);
    }
}
