/*
 * Describes a reference-type field for generated API documentation in three shapes: an indented
 * JSON fragment, a nested map for serialization, and argument rows. The field's key names an
 * object whose members are the values of getId() and getNumber(). The argument rows are key,
 * key.id and key.number, where id and number are alternative ways to assign the same field.
 * getKey, getId, getName and isMustInput come from the parent class.
 */
package kd.bos.form.plugin.open.doc.prop.field;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * The value of number is used as a JSON member name in toJsonString and getJsonObject, alongside
 * the member named by getId().
 */
public class BasedataPropDoc extends FieldBasePropDoc {
    private static final String BOS_FORM_BUSINESS = "bos-form-business";
    /**
     * 参数说明中“是否必录”的键名
     */
    private static final String MUSTINPUT = "mustInput";
    /*基础资料编码*/
    private String number;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public String toJsonString() {
        StringBuilder sbDetail = new StringBuilder();
        sbDetail.append("\t{");
        sbDetail.append("\r\n");

        // The id member comes first and ends with a comma, and the number member is last without
        // one, so the fragment is valid only in this order; both values are always empty strings.
        String idf = String.format("\t\t\"%s\":\"\",", getId());
        sbDetail.append(idf);
        sbDetail.append("\r\n");
        String numf = String.format("\t\t\"%s\":\"\"", getNumber());
        sbDetail.append(numf);
        sbDetail.append("\r\n");
        sbDetail.append("\t}");

        // Example: key "customer", id "id", number "number" gives a tab, "customer":, CRLF, then a
        // tab-indented { "id":"", "number":"" } block with CRLF line ends. There is no trailing
        // comma or newline, so callers join fragments themselves.
        String allf = String.format("\t\"%s\":\r\n%s", getKey(), sbDetail);
        StringBuilder sb = new StringBuilder();
        sb.append(allf);
        return sb.toString();
    }

    @Override
    @JsonIgnore
    public Map<String, Object> getJsonObject() {
        Map<String, Object> map = new HashMap<>();
        Map<String, Object> submap = new HashMap<>();
        submap.put(getId(), "");
        // If getId() and getNumber() return the same string, this put overwrites the first and the
        // inner map holds one entry.
        submap.put(getNumber(), "");
        map.put(getKey(), submap);
        return map;
    }

    @Override
    public String toArgsSting() {
        StringBuilder sb = new StringBuilder();
        // Columns are tab-separated. The must-input column shows yes or no only on the key row;
        // the id and number rows show the "choose one of id/number" text in that column instead.
        sb.append(String.format("%s\t\t\t\t%s\t\t%s", getKey(), isMustInput() ? ResManager.loadKDString("是","BasedataPropDoc_0", "bos-open-formplugin") : ResManager.loadKDString("否","BasedataPropDoc_1", "bos-open-formplugin"), getName()));
        sb.append("\r\n");
        sb.append(String.format("%s.id\t\t\t\t%s\t\t%s%s", getKey(), ResManager.loadKDString("与number 2选1","BasedataPropDoc_2", "bos-open-formplugin"), getName(), ResManager.loadKDString("按内码赋值","BasedataPropDoc_3", "bos-open-formplugin")));
        sb.append("\r\n");
        sb.append(String.format("%s.number\t\t\t%s\t\t%s%s", getKey(), ResManager.loadKDString("与id 2选1","BasedataPropDoc_4", "bos-open-formplugin"), getName(), ResManager.loadKDString("按编码赋值","BasedataPropDoc_5", "bos-open-formplugin")));
        // The three rows are joined by CRLF and there is no trailing line break.
        return sb.toString();
    }

    @Override
    public List<Map<String, Object>> getArgs() {
        List<Map<String, Object>> mapList = new ArrayList<>();

        Map<String, Object> args = new HashMap<>();
        args.put("key", getKey());
        args.put(MUSTINPUT, isMustInput());
        args.put("desc", getName());
        mapList.add(args);

        Map<String, Object> argsId = new HashMap<>();
        // Unlike toArgsSting, all three rows carry the same mustInput flag. getKey() and getName()
        // must be non-null here because concat is called on them.
        argsId.put("key", getKey().concat(".id"));
        argsId.put(MUSTINPUT, isMustInput());
        argsId.put("desc", getName().concat(ResManager.loadKDString("按内码赋值 与number 2选1","BasedataPropDoc_6", "bos-open-formplugin")));
        mapList.add(argsId);

        Map<String, Object> argsNumber = new HashMap<>();
        argsNumber.put("key", getKey().concat(".number"));
        argsNumber.put(MUSTINPUT, isMustInput());
        argsNumber.put("desc", getName().concat(ResManager.loadKDString("按编码赋值 与id 2选1","BasedataPropDoc_7", "bos-open-formplugin")));
        mapList.add(argsNumber);
        return mapList;
    }
}
