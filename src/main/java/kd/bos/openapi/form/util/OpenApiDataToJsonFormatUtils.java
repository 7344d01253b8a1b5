/*
 * Turns a flat collection of parameter rows, linked into a tree by "pid" with 0 marking a top row,
 * into nested ordered maps for JSON. getJsonFormatData and getResultData take caller-supplied
 * type, name and value columns and convert leaves through ParamTypeEnum. Arrays become either
 * lists of nameless items or a single object. transferToMap handles custom APIs with fixed body or
 * response columns and parses each example as JSON. Every child lookup rescans the whole
 * collection and matches the parent's primary key string against the row's pid string, so output
 * keeps collection order.
 */
package kd.bos.openapi.form.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.openapi.common.constant.DataType;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.form.util.enums.ParamTypeEnum;
import kd.bos.util.StringUtils;

/**
 * 将参数树数据转换为JSON结构
 */
public class OpenApiDataToJsonFormatUtils {
    private static final String PARAMNAME = "paramname";

    private static final String BODYENTRYENTITY = "bodyentryentity";

    private static final String RESPENTRYENTITY = "respentryentity";

    /**
     * Public, unlike the other key constants; in this class it names the column that response
     * parameter names are read from on the custom API path.
     */
    public static final String RESPPARAMNAME = "respparamname";

    /**
     * 将实体中参数进行格式化
     *
     * @param collection DynamicObjectCollection
     */
    public static String getJsonFormatData(DynamicObjectCollection collection, String typeKey, String nameKey, String valueKey) {
        //分类获取树的顶层数据
        // Top rows are moved out of a clone, so the caller's collection (the form's grid) stays whole.
        collection = (DynamicObjectCollection) collection.clone();
        Iterator<DynamicObject> iterator = collection.iterator();
        List<DynamicObject> tops = new ArrayList<DynamicObject>(10);
        while (iterator.hasNext()) {
            DynamicObject dynamicObject = iterator.next();
            if (0 == dynamicObject.getLong("pid")) {
                tops.add(dynamicObject);
                iterator.remove();
            }
        }

        // 通过递归的方法拼接出复杂多层嵌套关系的参数
        Map<String, Object> resultMap = packageJsonFormat(collection, tops, typeKey, nameKey, valueKey);
        // Output is pretty-printed, null map values are written rather than dropped, and dates use
        // a date format.
        return JSON.toJSONString(resultMap, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat);

    }

    /**
     * 要求：所有的集合对象必须有父节点，不属于任何节点的是脏数据
     * 获取某个顶层实体及其下级数据的JSON格式数据 ，使用迭代/递归方式，保留集合中的原始顺序
     *
     * @param dynamicObjects 集合对象
     * @param tops           顶层实体
     * @param typeKey        取参数类型key
     * @param nameKey        取数据名称key
     * @param valueKey       取数据值key
     * @return 顶层参数名称到数据的映射
     */
    private static Map<String, Object> packageJsonFormat(DynamicObjectCollection dynamicObjects, List<DynamicObject> tops,
                                                         String typeKey, String nameKey, String valueKey) {
        // 入参样式map
        Map<String, Object> responseMap = new LinkedHashMap<String, Object>(16);
        // 遍历所有的顶层实体
        for (DynamicObject top : tops) {
            // Top-level names and types are trimmed, while child names are used as stored. A
            // repeated name replaces the earlier value but keeps its first position in the
            // LinkedHashMap.
            String key = top.getString(nameKey).trim();
            String type = top.getString(typeKey).trim();
            ParamTypeEnum typeEnum = ParamTypeEnum.getParamTypeByInputFlag(type);
            // 顶层若是对象 / 数组 / 字典，多层处理
            if (typeEnum == ParamTypeEnum.ENTRIES || typeEnum == ParamTypeEnum.ARRAY || typeEnum == ParamTypeEnum.OBJECT) {
                // 若顶层是数组，特殊处理
                if (typeEnum == ParamTypeEnum.ARRAY || typeEnum == ParamTypeEnum.ENTRIES) {
                    List<Object> arrayFormatData = getArrayFormatData(dynamicObjects, typeKey, nameKey, valueKey, top);
                    responseMap.put(key, arrayFormatData);
                } else {
                    //递归拼接
                    responseMap.put(key, packageJsonFormat(dynamicObjects, top, typeKey, nameKey, valueKey));
                }
            } else {
                String value = top.getString(valueKey);
                // 示例值为 "-", ""，"{}"，则直接定义成默认值
                if (DataType.FLEX.type().equals(type)
                        && (StringUtil.isEmpty(value) || "-".equals(value) || "{}".equals(value))) {
                    responseMap.put(key, JSON.parse(DataType.FLEX.defaultStringValue()));
                    continue;
                }
                responseMap.put(key, typeEnum.getFinalValue(typeEnum, value));
            }
        }
        return responseMap;
    }

    /**
     * 拼接数组类型的数据
     *
     * @param dynamicObjects 所有JSON格式的对象
     * @param parent         父级DynamicObject
     * @param typeKey        参数类型Key
     * @param nameKey        参数名称key
     * @param valueKey       参数示例值key
     * @return 返回对象可能为 String / int / list /map
     */
    private static List<Object> getArrayFormatData(DynamicObjectCollection dynamicObjects, String typeKey, String nameKey, String valueKey, DynamicObject parent) {
        //数据集合
        List<Object> list = new ArrayList<>(1);
        // subFiledCount counts every direct child of the parent. filedCount counts only the
        // children with a blank name, which are the only ones turned into list items in the loop.
        int filedCount = 0;
        int subFiledCount = 0;
        for (DynamicObject response : dynamicObjects) {
            String type = response.getString(typeKey);
            String key = response.getString(nameKey);
            String value = response.getString(valueKey);
            ParamTypeEnum typeEnum = ParamTypeEnum.getParamTypeByInputFlag(type);
            // 查找他下面的子集
            if (parent.getPkValue().toString().equals(response.getString("pid"))) {
                subFiledCount += 1;
                if (StringUtils.isBlank(key)) {
                    filedCount += 1;
                    if (typeEnum == ParamTypeEnum.ENTRIES || typeEnum == ParamTypeEnum.ARRAY || typeEnum == ParamTypeEnum.OBJECT) {
                        if (typeEnum == ParamTypeEnum.OBJECT) {
                            // 继续遍历他的子集
                            Map<String, Object> data = new LinkedHashMap<String, Object>(16);
                            data.putAll(packageJsonFormat(dynamicObjects, response, typeKey, nameKey, valueKey));
                            list.add(data);
                            continue;
                        }
                        // 继续遍历他的子集
                        list.add(getArrayFormatData(dynamicObjects, typeKey, nameKey, valueKey, response));
                    } else {
                        list.add(typeEnum.getFinalValue(typeEnum, value));
                    }
                }

            }
        }
        // If every child is nameless, or there are no children (0 == 0), the result is a plain
        // array: two blank-named children give a two-item list. If even one child has a name (for
        // example 1 of 2), the items are dropped and the list holds a single map of all children,
        // with blank names kept as keys.
        if (filedCount == subFiledCount) {
            // 说明是数组
            return list;
        }
        list.clear();
        list.add(packageJsonFormat(dynamicObjects, parent, typeKey, nameKey, valueKey));
        // 说明是对象
        return list;
    }

    /**
     * 获取指父节点下的结构化JSON数据
     *
     * @param dynamicObjects 所有JSON格式的对象
     * @param object         父级DynamicObject
     * @return 对象
     */
    private static Map<String, Object> packageJsonFormat(DynamicObjectCollection dynamicObjects, DynamicObject object,
                                                         String typeKey, String nameKey, String valueKey) {
        // 对象的数据
        Map<String, Object> result = new LinkedHashMap<String, Object>(16);
        // Builds the map for one parent's direct children. OBJECT children recurse as maps, and
        // ARRAY or ENTRIES children go through getArrayFormatData. Leaves get the same FLEX
        // default and getFinalValue conversion as top rows.
        for (DynamicObject response : dynamicObjects) {
            String type = response.getString(typeKey);
            String key = response.getString(nameKey);
            String value = response.getString(valueKey);
            ParamTypeEnum typeEnum = ParamTypeEnum.getParamTypeByInputFlag(type);
            // 查找他下面的子集
            if (object.getPkValue().toString().equals(response.getString("pid"))) {
                //说明还有子集
                if (typeEnum == ParamTypeEnum.ENTRIES || typeEnum == ParamTypeEnum.ARRAY || typeEnum == ParamTypeEnum.OBJECT) {
                    if (typeEnum == ParamTypeEnum.OBJECT) {
                        //继续遍历他的子集
                        Map<String, Object> data = new LinkedHashMap<String, Object>(16);
                        data.putAll(packageJsonFormat(dynamicObjects, response, typeKey, nameKey, valueKey));
                        result.put(key, data);
                        continue;
                    }
                    //继续遍历他的子集
                    result.put(key, getArrayFormatData(dynamicObjects, typeKey, nameKey, valueKey, response));
                } else {
                    if (DataType.FLEX.type().equals(type)
                            && (StringUtil.isEmpty(value) || "-".equals(value) || "{}".equals(value))) {
                        result.put(key, JSON.parse(DataType.FLEX.defaultStringValue()));
                        continue;
                    }
                    result.put(key, typeEnum.getFinalValue(typeEnum, value));
                }
            }
        }
        return result;
    }

    /**
     * Builds the same tree as getJsonFormatData but returns the map without serializing it. Top
     * rows are moved out of a clone, so the caller's collection stays whole.
     */
    public static Map<String, Object> getResultData(DynamicObjectCollection collection, String typeKey, String nameKey, String valueKey) {
        //分类获取树的顶层数据
        collection = (DynamicObjectCollection) collection.clone();
        Iterator<DynamicObject> iterator = collection.iterator();
        List<DynamicObject> tops = new ArrayList<DynamicObject>(10);
        while (iterator.hasNext()) {
            DynamicObject dynamicObject = iterator.next();
            if (0 == dynamicObject.getLong("pid")) {
                tops.add(dynamicObject);
                iterator.remove();
            }
        }

        // 通过递归的方法拼接出复杂多层嵌套关系的参数
        Map<String, Object> resultMap = packageJsonFormat(collection, tops, typeKey, nameKey, valueKey);
        return resultMap;
    }

    public static Map<String, Object> transferToMap(DynamicObjectCollection collection, final String entryType) {
        Map<String, Object> resultMap = new LinkedHashMap<String, Object>(16);
        // The clone loses its top rows below, so the caller's collection stays whole.
        DynamicObjectCollection temp = (DynamicObjectCollection) collection.clone();
        Iterator<DynamicObject> iterator = temp.iterator();
        List<DynamicObject> tops = new ArrayList<DynamicObject>(10);
        while (iterator.hasNext()) {
            DynamicObject dynamicObject = iterator.next();
            if (0 == dynamicObject.getLong("pid")) {
                tops.add(dynamicObject);
                iterator.remove();
            }
        }

        // 通过递归的方法拼接出复杂多层嵌套关系的参数
        resultMap = packageCustomApiJsonFormat(temp, tops, entryType, resultMap);
        return resultMap;
    }

    /**
     * 拼接自定义API的入参/出参
     */
    private static Map<String, Object> packageCustomApiJsonFormat(DynamicObjectCollection dynamicObjects, List<DynamicObject> tops,
                                                                  String entryType, Map<String, Object> resultMap) {

        // Body entries read paramname, is_req_mul_value and example. Any other entry type reads
        // respparamname, is_resp_mul_value and respexample.
        boolean isBodyColl = BODYENTRYENTITY.equals(entryType);
        // Built after top rows were removed, so it holds only the pids of child rows. A row has
        // children exactly when its primary key string is in this set.
        Set<String> pidSet = getPIdSet(dynamicObjects);
        // 遍历所有的顶层实体
        for (DynamicObject top : tops) {
            String name = isBodyColl ? top.getString(PARAMNAME) : top.getString(RESPPARAMNAME);
            Boolean isMulValue = isBodyColl ? top.getBoolean("is_req_mul_value") : top.getBoolean("is_resp_mul_value");
            String example = isBodyColl ? top.getLocaleString("example").getDefaultItem() :
                    top.getLocaleString("respexample").getDefaultItem();
            example = example == null ? "" : example;
            if (pidSet.contains(top.getPkValue().toString())) {
                //说明还有子集
                Map<String, Object> childMap = new LinkedHashMap<String, Object>();
                getChildMap(dynamicObjects, top, entryType, pidSet, childMap);
                // 兼容数组 {} []; 非数组 []
                if (isMulValue || example.startsWith("[")) {
                    resultMap.put(name, Collections.singletonList(childMap));
                } else {
                    resultMap.put(name, childMap);
                }
            } else {
                // A leaf's example is parsed as JSON, so "12" becomes a number and "true" a
                // boolean; an example of exactly "-" is kept as that text.
                Object key = "-".equalsIgnoreCase(example) ? "-" : JSON.parse(example);
                resultMap.put(name, key);
            }
        }
        return resultMap;
    }

    /**
     * @param dynamicObjects 所有JSON格式的对象
     * @param parent         父级DynamicObject
     * @param pidSet         参数id集合
     */
    private static void getChildMap(DynamicObjectCollection dynamicObjects, DynamicObject parent, String entryType,
                                    Set<String> pidSet, Map<String, Object> resultMap) {
        // Recursive counterpart for non-top rows. It fills resultMap with the parent's direct
        // children, using the same column choice and list wrapping as the top level.
        boolean isBodyColl = BODYENTRYENTITY.equals(entryType);
        for (DynamicObject dy : dynamicObjects) {
            String pid = dy.getString("pid");
            Boolean isMulValue = isBodyColl ? dy.getBoolean("is_req_mul_value") : dy.getBoolean("is_resp_mul_value");
            String example = isBodyColl ? dy.getLocaleString("example").getDefaultItem() :
                    dy.getLocaleString("respexample").getDefaultItem();
            example = example == null ? "" : example;
            if (pid.equals(parent.getPkValue().toString())) {
                if (pidSet.contains(dy.getPkValue().toString())) {
                    Map<String, Object> map = new LinkedHashMap<String, Object>(16);
                    String name = isBodyColl ? dy.getString(PARAMNAME) : dy.getString(RESPPARAMNAME);
                    getChildMap(dynamicObjects, dy, entryType, pidSet, map);
                    // 兼容数组 {} []; 非数组 []
                    if (isMulValue || example.startsWith("[")) {
                        resultMap.put(name, Collections.singletonList(map));
                    } else {
                        resultMap.put(name, map);
                    }
                } else {
                    String name = isBodyColl ? dy.getString(PARAMNAME) : dy.getString(RESPPARAMNAME);
                    String keyStr = isBodyColl ? dy.getLocaleString("example").getDefaultItem() :
                            dy.getLocaleString("respexample").getDefaultItem();
                    keyStr = keyStr == null ? "" : keyStr;
                    // For multi-valued leaves the example becomes JSON array text. If it already
                    // contains both brackets, the quotes right outside them are removed, so a
                    // quoted [1,2] turns into [1,2]. Otherwise it is wrapped, so 1 becomes [1].
                    if (isMulValue) {
                        if (keyStr.contains("[") && keyStr.contains("]")) {
                            keyStr = keyStr.replace("\"[", "[").replace("]\"", "]");
                        } else {
                            keyStr = String.format("[%1s%2s", keyStr, "]");
                        }
                    }
                    // The dash test uses the raw example, not keyStr, so a "-" example stays "-"
                    // even for multi-valued rows.
                    Object key = "-".equalsIgnoreCase(example) ? "-" : JSON.parse(keyStr);
                    resultMap.put(name, key);
                }
            }
        }
    }

    /**
     * 获取父类Id集合
     */
    private static Set<String> getPIdSet(DynamicObjectCollection dynamicObjects) {
        // Collects every row's pid string, so the set names each id that is the parent of at least
        // one row in the collection.
        Set<String> set = new HashSet<String>();
        for (DynamicObject dy : dynamicObjects) {
            set.add(dy.getString("pid"));
        }
        return set;
    }

}
