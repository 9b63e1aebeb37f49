/*
 * Every check reads from the same tree entry, "treeentryentity", and reports its result with
 * addErrorMessage on the entity being checked. The code and rule checks for the whole array run
 * before the per-entity loop. An error from them does not stop the loop, so one entity can collect
 * a code or rule error and also a default-row or value error.
 */
package kd.bd.mpdm.opplugin.prdsel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * Save validator for feature definitions. It checks the code format and duplicate rules on every
 * entity, then checks the single default row and unique values on every entity.
 */
public class FeatureDefinitionSaveVal extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // With a null or empty array, no check runs at all.
        if (dataEntities == null || dataEntities.length <= 0) {
            return;
        }

        // A bad code skips only that entity's rule duplicate checks. Its default-row and
        // uniqueness checks below still run.
        featureSaveValidate(dataEntities);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObjectCollection collection = dataEntity.getDataEntity().getDynamicObjectCollection("treeentryentity");
            ArrayList<Long> list = new ArrayList<>(10);
            // 校验同一层级的特征值最多只有一条设置为首选
            for (DynamicObject entryObj : collection) {
                // The loop stops at the second row marked default, so at most one error is added
                // and the entity's uniqueness check is skipped.
                boolean isDefault = entryObj.getBoolean("isdefaultvalue");
                if (isDefault) {
                    // The key is parsed to a long, but only the size of the list decides the
                    // result.
                    list.add(Long.parseLong(entryObj.getPkValue().toString()));
                }
                if (list.size() > 1) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("同一层级的特征值仅允许一行分录设置为首选。", "FeatureDefinitionSaveVal_0", "bd-mpdm-opplugin"));
                    break;
                }
            }

            // For example, with two default rows the break leaves the list at size 2, so only the
            // default-row message is added.
            if (list.size() <= 1 && !uniquenessVal(dataEntity)) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("特征值应该唯一(不区分大小写)。", "FeatureDefinitionSaveVal_1", "bd-mpdm-opplugin"));
            }
        }

    }

    /**
     * 特征定义保存时进行的编码规则校验
     *
     * @param dataEntities 元数据
     */
    private void featureSaveValidate(ExtendedDataEntity[] dataEntities) {
        // 1.特征编码规则：只能含有字母、数字、下划线和中划线，不能为纯数字或纯下划线
        String regex = "^(?![0-9]+$)(?![_]+$)[A-Za-z0-9_-]+$";
        // Examples: "ab_1" and "A-2" match. "123" fails the first lookahead, "___" fails the
        // second, and "a b" fails on the space.
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject dataEntity = dataEntities[i].getDataEntity();
            // 编码
            String number = dataEntity.getString("number");
            // 不能为纯数字或纯下划线
            if (!Pattern.matches(regex, number)) {
                addErrorMessage(dataEntities[i],
                        ResManager.loadKDString("“编码”只可以输入字母、阿拉伯数字+下划线“_”，且不能输入纯数字或纯下划线。",
                                "FeatureDefinitionSaveVal_2", "bd-mpdm-formplugin"));
                // A code that fails the pattern reports only the format message from this method.
                // Its rule entries are not checked.
                continue;
            }
            // 2.配置规则不能重复
            // 特征规则配置
            DynamicObjectCollection configEntryDOC = dataEntity.getDynamicObjectCollection("configentity");
            configEntryValidate(dataEntities[i], configEntryDOC,"featurerule");
            // 特征值配置
            DynamicObjectCollection treeEntryDOC = dataEntity.getDynamicObjectCollection("treeentryentity");
            // The same helper checks both entries. The field name selects the reference column and
            // the message text.
            configEntryValidate(dataEntities[i], treeEntryDOC,"entryconfigrule");
        }
    }

    /**
     * Rows with no rule reference are skipped. Each later row whose rule id was already seen adds
     * its own error with that row's seq and the rule's number. For example, rules X, Y, X at seq
     * 1, 2, 3 give one error, for row 3. Three X rows give errors for rows 2 and 3.
     */
    private void configEntryValidate(ExtendedDataEntity dataEntity, DynamicObjectCollection configEntryDOC,String fieldName) {
        if (configEntryDOC == null) {
            return;
        }
        // 顺序
        int ruleSeq;
        // 编码
        String ruleNumber;
        // 特征规则
        long featureRulePK;
        // 用于存储已有的特征规则
        Set<Long> ruleSet = new HashSet<>(4);
        for (DynamicObject configDO : configEntryDOC) {
            if (configDO == null) {
                continue;
            }
            DynamicObject featureRuleDO = configDO.getDynamicObject(fieldName);
            if (featureRuleDO == null) {
                continue;
            }
            // Duplicates are found by the rule's id, not by its number.
            featureRulePK = featureRuleDO.getLong("id");
            // 顺序
            ruleSeq = configDO.getInt("seq");
            // 编码
            ruleNumber = featureRuleDO.getString("number");

            // 规则重复校验
            if (ruleSet.contains(featureRulePK)) {
                // 特征规则节点
                if (StringUtils.equals("featurerule", fieldName)) {
                    // Only "featurerule" picks the config rule message. Any other field name gets
                    // the feature value message.
                    addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("配置规则第%1$s行中的配置规则%2$s重复，请修改。",
                                    "FeatureDefinitionSaveVal_3", "bd-mpdm-formplugin"),
                                    ruleSeq, ruleNumber));
                } else {
                    addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("特征值第%1$s行中的配置规则%2$s重复，请修改。",
                                    "FeatureDefinitionSaveVal_4", "bd-mpdm-formplugin"),
                                    ruleSeq, ruleNumber));
                }
            } else {
                ruleSet.add(featureRulePK);
            }
        }
    }

    /**
     * 特征值唯一性（不区分大小写）校验
     *
     * @param dataEntity 业务数据
     */
    private boolean uniquenessVal(ExtendedDataEntity dataEntity) {
        // Returns false at the first repeated entry value. When featuretype is "A", values are
        // lowercased first, so "Red" and "red" collide. Other types compare the raw values with
        // equals. Two rows with a null value also count as a repeat, because the set holds null.
        boolean flag = true;
        // 特征值分录
        DynamicObjectCollection collection = dataEntity.getDataEntity().getDynamicObjectCollection("treeentryentity");
        // 特征类型
        String featureType = dataEntity.getDataEntity().getString("featuretype");
        if (collection == null || collection.isEmpty()) {
            return flag;
        }
        Set<Object> valSet = new HashSet<>();
        for (DynamicObject e : collection) {
            Object entryVal = e.get("entryvalue");
            // 特征类型为文本特征时不区分大小写
            if (StringUtils.equals("A",featureType) && entryVal != null) {
                entryVal = entryVal.toString().toLowerCase();
            }
            if (valSet.contains(entryVal)) {
                flag = false;
                break;
            }
            valSet.add(entryVal);
        }
        return flag;
    }

}
