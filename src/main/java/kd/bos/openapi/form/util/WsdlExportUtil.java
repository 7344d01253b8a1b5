/*
 * Exports the WSDL (1.1, document/literal, SOAP 1.1 and 1.2 bindings) of a v2 API for web-service
 * callers: the request element holds the request parameters, the response element the result
 * envelope with the response parameters as data; the service address is the API's kapi URL. The
 * file is offered to the user as a download.
 */
package kd.bos.openapi.form.util;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.form.util.enums.ParamTypeEnum;

/**
 * Stateless helper whose two public methods both read form input: checkWebserviceInfo only checks
 * three strings, while exportWsdl reads the namespace and the two parameter grids straight from
 * the view's model and does no validation of its own.
 */
public class WsdlExportUtil {
    /**
     * Resource project name passed to ResManager.loadKDString, so the message keys
     * WsdlExportUtil_0 and _1 are looked up there.
     */
    private static final String RES = "bos-open-formplugin";

    private WsdlExportUtil() {
    }

    /** The namespace must be an absolute URI; both parameter construction modes must be chosen. */
    public static void checkWebserviceInfo(String namespace, String inputParam, String outputParam) {
        if (StringUtil.isEmpty(namespace) || !namespace.matches("[A-Za-z][A-Za-z0-9+.-]*:\\S+")) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString(
                    "请填写正确的命名空间，如：http://www.example.com/api。", "WsdlExportUtil_0", RES));
        }
        // Only presence is checked here; the chosen construction modes themselves are not compared
        // against any list.
        if (StringUtil.isEmpty(inputParam) || StringUtil.isEmpty(outputParam)) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString(
                    "请选择网络服务的输入参数和输出参数构造方式。", "WsdlExportUtil_1", RES));
        }
    }

    /** Builds the WSDL of the API on the view and offers it as NUMBER.wsdl; url is its ?wsdl address. */
    public static void exportWsdl(IFormView view, String url, String sessionId, String number) {
        IDataModel model = view.getModel();
        // A missing namespace value becomes the text "null" through String.valueOf, and that text
        // is then used as both xmlns:tns and targetNamespace.
        String ns = escape(String.valueOf(model.getValue("namespace")));
        String name = escape(number);
        String location = escape(url.endsWith("?wsdl") ? url.substring(0, url.length() - 5) : url);
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<wsdl:definitions xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\"")
                .append(" xmlns:soap12=\"http://schemas.xmlsoap.org/wsdl/soap12/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"")
                .append(" xmlns:tns=\"").append(ns).append("\" targetNamespace=\"").append(ns).append("\" name=\"").append(name).append("Service\">\n");
        // elementFormDefault="qualified" puts every nested element in the target namespace too, so
        // callers must qualify each child of the SOAP body, not just the wrapper.
        sb.append("<wsdl:types><xsd:schema targetNamespace=\"").append(ns).append("\" elementFormDefault=\"qualified\">\n");
        // The request wrapper element carries the API number, the same name as the operation and
        // the portType messages below, so all of these references resolve to it.
        sb.append("<xsd:element name=\"").append(name).append("\"><xsd:complexType><xsd:sequence>\n");
        // pid 0 selects the top-level rows of the request grid; deeper rows are reached through
        // the recursion in elements.
        elements(sb, rows(model, "bodyentryentity"), 0L, "paramname", "paramtype");
        sb.append("</xsd:sequence></xsd:complexType></xsd:element>\n");
        // The response element has fixed envelope fields (status, errorCode, an optional message),
        // then an optional data element whose children come from the response grid.
        sb.append("<xsd:element name=\"").append(name).append("Response\"><xsd:complexType><xsd:sequence>\n")
                .append("<xsd:element name=\"status\" type=\"xsd:boolean\"/>\n<xsd:element name=\"errorCode\" type=\"xsd:string\"/>\n")
                .append("<xsd:element name=\"message\" type=\"xsd:string\" minOccurs=\"0\"/>\n")
                .append("<xsd:element name=\"data\" minOccurs=\"0\"><xsd:complexType><xsd:sequence>\n");
        elements(sb, rows(model, "respentryentity"), 0L, "respparamname", "respparamtype");
        sb.append("</xsd:sequence></xsd:complexType></xsd:element>\n</xsd:sequence></xsd:complexType></xsd:element>\n");
        sb.append("</xsd:schema></wsdl:types>\n");
        // Each message has a single part named "parameters" that points at the wrapper element,
        // which is the document/literal shape both bindings declare.
        sb.append("<wsdl:message name=\"").append(name).append("Request\"><wsdl:part name=\"parameters\" element=\"tns:").append(name).append("\"/></wsdl:message>\n");
        sb.append("<wsdl:message name=\"").append(name).append("Response\"><wsdl:part name=\"parameters\" element=\"tns:").append(name).append("Response\"/></wsdl:message>\n");
        sb.append("<wsdl:portType name=\"").append(name).append("PortType\"><wsdl:operation name=\"").append(name)
                .append("\"><wsdl:input message=\"tns:").append(name).append("Request\"/><wsdl:output message=\"tns:").append(name)
                .append("Response\"/></wsdl:operation></wsdl:portType>\n");
        // Both bindings implement the same portType and differ only in namespace prefix and name
        // suffix, which must match the binding names the ports reference below.
        binding(sb, name, ns, "soap");
        binding(sb, name, ns, "soap12");
        sb.append("<wsdl:service name=\"").append(name).append("Service\">\n")
                .append("<wsdl:port name=\"").append(name).append("SoapPort\" binding=\"tns:").append(name).append("SoapBinding\"><soap:address location=\"").append(location).append("\"/></wsdl:port>\n")
                .append("<wsdl:port name=\"").append(name).append("Soap12Port\" binding=\"tns:").append(name).append("Soap12Binding\"><soap12:address location=\"").append(location).append("\"/></wsdl:port>\n")
                .append("</wsdl:service>\n</wsdl:definitions>\n");
        // The raw, unescaped number becomes the file name. The bytes are UTF-8 to match the XML
        // declaration, and the cache entry lives for 1800 seconds.
        String fileUrl = CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl(number + ".wsdl", sb.toString().getBytes(StandardCharsets.UTF_8), 1800);
        view.openUrl(ExportUtil.genCustomAttachUrl(fileUrl, true));
    }

    private static void binding(StringBuilder sb, String name, String ns, String soap) {
        // Any prefix other than "soap" gets the Soap12 suffix, so the two calls above yield
        // NAMESoapBinding and NAMESoap12Binding.
        String suffix = "soap".equals(soap) ? "Soap" : "Soap12";
        sb.append("<wsdl:binding name=\"").append(name).append(suffix).append("Binding\" type=\"tns:").append(name).append("PortType\">")
                .append('<').append(soap).append(":binding style=\"document\" transport=\"http://schemas.xmlsoap.org/soap/http\"/>")
                .append("<wsdl:operation name=\"").append(name).append("\"><").append(soap).append(":operation soapAction=\"")
                .append(ns).append('/').append(name).append("\"/>")
                .append("<wsdl:input><").append(soap).append(":body use=\"literal\"/></wsdl:input>")
                .append("<wsdl:output><").append(soap).append(":body use=\"literal\"/></wsdl:output>")
                .append("</wsdl:operation></wsdl:binding>\n");
    }

    private static List<DynamicObject> rows(IDataModel model, String entryKey) {
        // The grid is copied once into a list that elements scans in full at every nesting level.
        return new ArrayList<>(model.getEntryEntity(entryKey));
    }

    /**
     * The parameter tree is stored flat: each row points at its parent's id through pid. One call
     * emits the children of pid in grid order and recurses into containers. For example, rows {id
     * 1, pid 0, "order", Object} and {id 2, pid 1, "no", String} give an order element with a
     * sequence holding no of type xsd:string.
     */
    private static void elements(StringBuilder sb, List<DynamicObject> rows, long pid, String nameKey, String typeKey) {
        for (DynamicObject row : rows) {
            // A row with a blank name is skipped, and so is its whole subtree, because no call
            // ever asks for its id as pid.
            if (row.getLong("pid") != pid || StringUtil.isEmpty(row.getString(nameKey))) {
                continue;
            }
            ParamTypeEnum type = ParamTypeEnum.getParamTypeByInputFlag(row.getString(typeKey));
            sb.append("<xsd:element name=\"").append(escape(row.getString(nameKey))).append("\" minOccurs=\"0\"");
            // Entries and Array become repeatable elements with complex content built from their
            // child rows, and the sequence is empty when there are none.
            if (type == ParamTypeEnum.ENTRIES || type == ParamTypeEnum.ARRAY) {
                sb.append(" maxOccurs=\"unbounded\"");
            }
            if (type == ParamTypeEnum.ENTRIES || type == ParamTypeEnum.ARRAY || type == ParamTypeEnum.OBJECT) {
                sb.append("><xsd:complexType><xsd:sequence>\n");
                elements(sb, rows, row.getLong("id"), nameKey, typeKey);
                sb.append("</xsd:sequence></xsd:complexType></xsd:element>\n");
            } else {
                sb.append(" type=\"").append(xsdType(type)).append("\"/>\n");
            }
        }
    }

    /**
     * STRING, OTHER (unknown type names) and container types that reach here fall to xsd:string.
     */
    private static String xsdType(ParamTypeEnum type) {
        switch (type) {
            case INTEGER:
                return "xsd:int";
            case LONG:
                return "xsd:long";
            case DECIMAL:
                return "xsd:decimal";
            case BOOLEAN:
                return "xsd:boolean";
            case DATE:
                return "xsd:date";
            case DATETIME:
                return "xsd:dateTime";
            default:
                return "xsd:string";
        }
    }

    private static String escape(String s) {
        // '&' is replaced first so the entities produced by the later replacements are not escaped
        // a second time. Apostrophes are left alone because every attribute in the output is
        // double-quoted.
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
