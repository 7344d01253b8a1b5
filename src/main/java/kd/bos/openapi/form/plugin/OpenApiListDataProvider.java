/*
 * Data provider of the v2 API list: every load of the list goes through it. It keeps the
 * platform's loading (the list's filters, as setFilter of OpenApiListPlugin builds them, applied
 * to openapi_apilist) and is the one place where the list's rows pass before they are shown.
 */
package kd.bos.openapi.form.plugin;

import kd.bos.mvc.list.ListDataProvider;

public class OpenApiListDataProvider extends ListDataProvider {
}
