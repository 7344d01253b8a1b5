/*
 * Builds the SOAP request envelope of an API: the operation element named param, in the API's
 * namespace, holds the request data as XML. SOAP 1.1 and SOAP 1.2 differ in the envelope namespace.
 */
package kd.bos.openapi.common.wsdl;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.constant.RestSoapType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.common.util.XmlUtil;

public class SoapUtil {
    private static final String SOAP11_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String SOAP12_ENV = "http://www.w3.org/2003/05/soap-envelope";

    private SoapUtil() {
    }

    /**
     * nameSpace and param must be non-empty, else an OpenApiException with Data_Invalid is thrown;
     * data is laid out by XmlUtil.appendContent, so only a map or a collection adds child elements
     * and any other value leaves the operation element empty.
     */
    public static String getSoapXml(Object data, RestSoapType soapType, String nameSpace, String param) {
        if (StringUtil.isEmpty(nameSpace)) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid,
                    ResManager.loadKDString("命名空间不能为空。", "SoapUtil_0", ResSystemType.BASE.getType()));
        }
        if (StringUtil.isEmpty(param)) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid,
                    ResManager.loadKDString("参数名称不能为空。", "SoapUtil_1", ResSystemType.BASE.getType()));
        }
        // Any soapType other than SOAP1_2, null included, gets the SOAP 1.1 envelope namespace.
        String envNs = soapType == RestSoapType.SOAP1_2 ? SOAP12_ENV : SOAP11_ENV;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        // Double quotes in the namespace are escaped so the value stays inside its quoted xmlns
        // attribute.
        xml.append("<soapenv:Envelope xmlns:soapenv=\"").append(envNs)
                .append("\" xmlns:ns=\"").append(nameSpace.replace("\"", "&quot;")).append("\">\n");
        xml.append("  <soapenv:Header/>\n");
        xml.append("  <soapenv:Body>\n");
        xml.append("    <ns:").append(param).append(">\n");
        // Depth 3 indents the children six spaces, one level inside the operation element; they
        // carry no ns prefix, and a list in a map repeats its key, so {id: 5, tags: [x, y]} gives
        // <id>5</id>, <tags>x</tags> and <tags>y</tags>.
        XmlUtil.appendContent(xml, data, 3);
        xml.append("    </ns:").append(param).append(">\n");
        xml.append("  </soapenv:Body>\n");
        xml.append("</soapenv:Envelope>");
        return xml.toString();
    }
}
