/*
 * Stand-in for the form platform: runs an operation on stored objects by id. delete removes them, but
 * refuses a row whose "enableField" is on and a basedata row that a basedata field of a stored row
 * still holds;
 * enable/disable set "enable" (or the forms file's "enableField"); submit, audit, unsubmit and unaudit set "billstatus"; other
 * operations (save and the like) store the objects as they are.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;

public final class OperationServiceHelper {
    private OperationServiceHelper() {
    }

    /** An operation on objects in hand: save stores them as they are; other operations run on their ids. */
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] objects, OperateOption option) {
        if (!"save".equals(operationKey)) {
            Object[] pks = new Object[objects.length];
            for (int i = 0; i < pks.length; i++) {
                pks[i] = objects[i].getPkValue();
            }
            return executeOperate(operationKey, entityNumber, pks, option);
        }
        Store.save(objects);
        OperationResult result = new OperationResult();
        for (DynamicObject obj : objects) {
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        return result;
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
        OperationResult result = new OperationResult();
        com.alibaba.fastjson.JSONObject def = kd.bos.host.FormsFile.get(entityNumber);
        if ("delete".equals(operationKey)) {
            String on = def == null ? null : def.getString("enableField");
            for (Object pk : pks) {
                DynamicObject[] row = on == null ? new DynamicObject[0] : Store.load(entityNumber, new Object[] {pk}, null);
                if (row.length > 0 && ("1".equals(String.valueOf(row[0].get(on))) || Boolean.TRUE.equals(row[0].get(on)))) {
                    result.addError("数据已启用，不能删除。");
                } else if (def != null && "basedata".equals(def.getString("kind")) && Store.referenced(entityNumber, pk)) {
                    result.addError("数据已被引用，不能删除。");
                } else {
                    Store.delete(entityNumber, new Object[] {pk});
                    result.getSuccessPkIds().add(pk);
                }
            }
            // a delete of some of the rows succeeds, with an error for each row refused
            result.setSuccess(pks.length == 0 || !result.getSuccessPkIds().isEmpty());
            return result;
        }
        DynamicObject[] objects = Store.load(entityNumber, pks, null);
        for (DynamicObject obj : objects) {
            String enableField = def == null || def.getString("enableField") == null ? "enable" : def.getString("enableField");
            String field = operationKey.endsWith("able") ? enableField : "billstatus";
            if (obj.containsProperty(field)) {
                switch (operationKey) {
                    case "enable":
                        obj.set(field, "1");
                        break;
                    case "disable":
                        obj.set(field, "0");
                        break;
                    case "submit":
                        obj.set(field, "B");
                        break;
                    case "audit":
                        obj.set(field, "C");
                        break;
                    case "unsubmit": case "unaudit":
                        obj.set(field, "A");
                        break;
                    default:
                        break;
                }
            }
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        Store.save(objects);
        return result;
    }
}
