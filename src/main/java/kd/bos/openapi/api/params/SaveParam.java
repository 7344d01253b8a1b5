/*
 * The operation parameters of a save-type API as stored in its saveoperation JSON; "option" lists
 * the system options (user options are not read here).
 */
package kd.bos.openapi.api.params;

import java.util.List;

public class SaveParam {
    private List<Option> option;

    public List<Option> getOption() {
        return option;
    }
}
